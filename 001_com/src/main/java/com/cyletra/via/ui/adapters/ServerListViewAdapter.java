/*
 * Shows the LogMessage entries in the current VPN connection profile's eapSettings list as
 * two-line rows, level above message, with a check mark on the selected row. getItem and getCount
 * read that list on every call. The selection starts at the connection state's profileIndex, moves
 * on click, and is read back through getSelectedIndex.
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

import com.cyletra.via.R;
import com.cyletra.via.ViaApplication;
import com.cyletra.via.common.applicationmanager.UIApplicationStateInfo;
import com.cyletra.via.config.LogMessage;
import com.cyletra.via.ui.utils.AccessibilityUtils;

public class ServerListViewAdapter extends ArrayAdapter<LogMessage> implements AdapterView.OnItemClickListener {
	
	private int selectedIndex = -1;
	
    public ServerListViewAdapter(Context context, int resId) {
        super(context, resId);
        int sIndex = ViaApplication.getInstance().getViaData().profileIndex;
        // A negative index falls back to the first row, so a profileIndex of -1 gives 0 and 3
        // stays 3. An index past the end leaves no row checked.
        selectedIndex = sIndex < 0 ? 0 : sIndex;
    }

    private void updateRow(ViewHolder holder, LogMessage item) {
        holder.textView1.setText(item.level);
        holder.textView2.setText(item.message);
    }

    @Override
    public View getView(int pos, View convertView, ViewGroup parent) {
        LogMessage item = getItem(pos);
        View v;
        ViewHolder holder;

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
        
        // Recycled rows keep their old check state, so each row is set explicitly. The content
        // description follows the check so that screen readers report the same state.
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
		// Redrawing through notifyDataSetChanged moves the check mark to the clicked row.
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
    public LogMessage getItem(int position) {
    	return UIApplicationStateInfo.getVPNConnectionProfile().eapSettings.get(position);
    }

    @Override
    public int getCount() {
    	return UIApplicationStateInfo.getVPNConnectionProfile().eapSettings.size();
    }

    @Override
    public long getItemId(int position) {
        // Every row reports id 0, and selection works by position.
        return 0;
    }

	public int getSelectedIndex() {
		return selectedIndex;
	}
}
