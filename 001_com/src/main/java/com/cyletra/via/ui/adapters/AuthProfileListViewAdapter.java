/*
 * Shows each auth profile of the current VPN connection profile as a two-line row with a check
 * mark, and tracks which one the user picked. getItem and getCount read the profile's authTypes
 * list on every call, so the rows follow that list and not the ArrayAdapter's own storage. The
 * starting selection comes from the connection state. A click moves it, sends an accessibility
 * announcement and redraws the rows, and callers read the result through getSelectedIndex.
 */
package com.cyletra.via.ui.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckedTextView;
import android.widget.TextView;

import com.cyletra.via.ConnectionState;
import com.cyletra.via.R;
import com.cyletra.via.ViaApplication;
import com.cyletra.via.common.applicationmanager.UIApplicationStateInfo;
import com.cyletra.via.config.AuthProfile;
import com.cyletra.via.ui.utils.AccessibilityUtils;

public class AuthProfileListViewAdapter extends ArrayAdapter<AuthProfile> implements AdapterView.OnItemClickListener {
    /**
     * Position of the checked row, kept only in memory and compared against each row position in
     * getView.
     */
    private int selectedIndex = -1;
    
    public AuthProfileListViewAdapter(Context context, int resId) {
        super(context, resId);
        final ConnectionState cs = ViaApplication.getInstance().getViaData();
        selectedIndex = cs.resolveProfileIndex(cs.profileIndex);
    }

    private void updateRow(ViewHolder holder, AuthProfile item) {
        holder.textView1.setText(item.name);
        holder.textView2.setText(item.description);
    }

    @Override
    public View getView(int pos, View convertView, ViewGroup parent) {
        AuthProfile item = getItem(pos);
        View v;
        ViewHolder holder;

        // A recycled row already carries its ViewHolder as its tag, so inflation and view lookups
        // happen only for new rows.
        if (convertView == null) {
            LayoutInflater vi = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            v = vi.inflate(R.layout.two_line_list_view_item, null);
            holder = new ViewHolder();
            holder.textView1 = (TextView) v.findViewById(R.id.textView1);
            holder.textView2 = (TextView) v.findViewById(R.id.textView2);
            holder.checkMarkTextView = (CheckedTextView) v.findViewById(R.id.selectionCheckMarkTextView);
            v.setTag(holder);
        } else {
        	v = convertView;
        	holder = (ViewHolder) v.getTag();
        } 
        
        // Both branches are needed because recycled rows keep their previous check state. After a
        // click on position 2, row 2 becomes checked and every other drawn row is cleared.
        if(pos == selectedIndex) {
        	holder.checkMarkTextView.setChecked(true);
        } else {
        	holder.checkMarkTextView.setChecked(false);
        }
        holder.checkMarkTextView.setContentDescription(holder.checkMarkTextView.isChecked() ? "Selected" : "Not Selected");
        updateRow(holder, item);

        return v;
    }
    

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// notifyDataSetChanged makes getView run again for the visible rows, which moves the check
		// mark to the clicked position.
		selectedIndex = position;
		AccessibilityUtils.sendAccessibilityAnnouncement("Selected", this.getContext());
		notifyDataSetChanged();
	}

    private class ViewHolder {
        TextView textView1 = null;
        TextView textView2 = null;
        CheckedTextView checkMarkTextView = null;
    }

    @Override
    public AuthProfile getItem(int position) {
    	return UIApplicationStateInfo.getVPNConnectionProfile().authTypes.get(position);
    }

    @Override
    public int getCount() {
    	return UIApplicationStateInfo.getVPNConnectionProfile().authTypes.size();
    }

    /**
     * Every row reports id 0, and selection relies on position rather than id.
     */
    @Override
    public long getItemId(int position) {
        return 0;
    }

	public int getSelectedIndex() {
		return selectedIndex;
	}
}
