/*
 * Shows the controllers of the current VPN connection profile as checkable two-line rows of
 * description and internal IP. Each getCount and getItem call reads them live from
 * UIApplicationStateInfo. selectedIndex decides which row getView checks; onItemClick moves it and
 * calls notifyDataSetChanged to redraw.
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
import com.cytalia.via.common.applicationmanager.UIApplicationStateInfo;
import com.cytalia.via.config.ControllerEntry;
import com.cytalia.via.ui.utils.AccessibilityUtils;

public class ServerListViewAdapter extends ArrayAdapter<ControllerEntry> implements AdapterView.OnItemClickListener {
	private int selectedIndex = -1;
	
	public ServerListViewAdapter(Context context, int resource) {
		super(context, resource);
		int sel = ViaApplication.getInstance().getViaData().selectedProfile;
		// A negative selected profile, such as -1, is clamped to 0 so the first row starts
		// checked; values of 0 or more are used unchanged.
		selectedIndex = sel < 0 ? 0 : sel; 
	}
	
	@Override
	public int getCount() {
		int count = UIApplicationStateInfo.getVPNConnectionProfile().controllers.size();	 	
        
		return count;
	}
	
	public int getSelectedIndex() {
		return selectedIndex;
	}    
	

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View row = convertView; // convertView could be from other row

		ControllerEntry controllerEntry = getItem(position);
		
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

		// Set in both branches because recycled rows keep their old check state.
		if (position == selectedIndex)
		{
			viewHolder.checkMarkTextView.setChecked(true);			
		}else
		{
			viewHolder.checkMarkTextView.setChecked(false);
		}			
		
		// The description follows the check state, so screen readers report which row is selected.
		String contentDescription = viewHolder.checkMarkTextView.isChecked() ?
				"Selected" :
				"Not Selected";
		viewHolder.checkMarkTextView.setContentDescription(contentDescription);					

		updateRow(viewHolder, controllerEntry);
		
		return row;
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// Redrawing all rows moves the check mark from the old selection to the clicked row.
		selectedIndex = position;
		AccessibilityUtils.sendAccessibilityAnnouncement("Selected", this.getContext());
		notifyDataSetChanged();
		
	}

	@Override
	public ControllerEntry getItem(int position) {
		return UIApplicationStateInfo.getVPNConnectionProfile().controllers.get(position);
	}
	
	@Override
	public long getItemId(int position) {
		
		// All rows share id 0.
		return 0;
	}
	
	private void updateRow(ViewHolder viewHolder, ControllerEntry controllerEntry)
	{
		// The first line shows the controller description and the second its internal IP.
		viewHolder.textView1.setText(controllerEntry.description);
		viewHolder.textView2.setText(controllerEntry.internalIp);		
	}
	
	private static class ViewHolder
	{
		TextView textView1;
		TextView textView2;
		CheckedTextView checkMarkTextView;
	}
	


}
