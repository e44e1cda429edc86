/*
 * Builds checkable two-line rows whose count and items come live from UIApplicationStateInfo on
 * every call, not from the ArrayAdapter's own storage. selectedIndex is the one shared state:
 * getView checks the row at that position, and onItemClick, once registered as the list's click
 * listener, moves it and triggers a redraw.
 */
package com.cytalia.via.ui.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckedTextView;
import android.widget.TextView;

import com.cytalia.via.R;
import com.cytalia.via.ViaApplication;
import com.cytalia.via.ViaData;
import com.cytalia.via.common.applicationmanager.UIApplicationStateInfo;
import com.cytalia.via.config.IkeSetting;
import com.cytalia.via.ui.utils.AccessibilityUtils;

/**
 * Lists the auth profiles of the current VPN connection profile as IkeSetting rows with a single-choice
 * check mark.
 */
public class AuthProfileListViewAdapter extends ArrayAdapter<IkeSetting> implements AdapterView.OnItemClickListener {
	/**
	 * -1 checks no row, since positions start at 0.
	 */
	private int selectedIndex = -1;
	
	public AuthProfileListViewAdapter(Context context, int resource) {
		super(context, resource);
		    ViaData data = ViaApplication.getInstance().getViaData();
			// The initial selection is ViaData's profile index for its selected profile.
			selectedIndex = data.getProfileIndex(data.selectedProfile);
	}
	
	@Override
	public int getCount() {
		int count = UIApplicationStateInfo.getVPNConnectionProfile().authProfiles.size();
		
		return count;
	}
	
	public int getSelectedIndex() {
		return selectedIndex;
	}    
	

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View row = convertView; // convertView could be from other row

		IkeSetting ikeSetting = getItem(position);
		
		ViewHolder viewHolder;
		if (row == null) {
			LayoutInflater inflater = 
					(LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			row = inflater.inflate(R.layout.two_line_list_view_item, null);
			viewHolder = new ViewHolder();
			viewHolder.textView1 = (TextView)row.findViewById(R.id.textView1);
			viewHolder.textView2 = (TextView)row.findViewById(R.id.textView2);
			viewHolder.checkMarkTextView = (CheckedTextView)row.findViewById(R.id.selectionCheckMarkTextView);
			row.setTag(viewHolder);
		} else {
			// reuse
			viewHolder = (ViewHolder)row.getTag();
		}

		// Both branches are needed because a recycled row keeps the check state of the row it last
		// showed.
		if (position == selectedIndex)
		{
			viewHolder.checkMarkTextView.setChecked(true);			
		}else
		{
			viewHolder.checkMarkTextView.setChecked(false);
		}			
			
		// The spoken description is derived from the check state just set, so screen readers hear
		// "Selected" only for the row at selectedIndex.
		String contentDescription = viewHolder.checkMarkTextView.isChecked() ?
				"Selected" :
				"Not Selected";
		viewHolder.checkMarkTextView.setContentDescription(contentDescription);					

		updateRow(viewHolder, ikeSetting);
		
		return row;
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// notifyDataSetChanged makes the list call getView again, so the old row loses its check
		// and the clicked one gains it.
		selectedIndex = position;
		AccessibilityUtils.sendAccessibilityAnnouncement("Selected", this.getContext());
		notifyDataSetChanged();
		
	}

	@Override
	public IkeSetting getItem(int position) {
		return UIApplicationStateInfo.getVPNConnectionProfile().authProfiles.get(position);
	}
	
	@Override
	public long getItemId(int position) {
		
		// Every row reports id 0, so ids cannot tell rows apart.
		return 0;
	}
	
	
	
	private void updateRow(ViewHolder viewHolder, IkeSetting ikeSetting)
	{
		// The first line shows the IKE setting's name and the second its label.
		viewHolder.textView1.setText(ikeSetting.name);
		viewHolder.textView2.setText(ikeSetting.label);		
	}
	
	private static class ViewHolder
	{
		TextView textView1;
		TextView textView2;
		CheckedTextView checkMarkTextView;
	}
	


}
