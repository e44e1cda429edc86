/*
 * Shows a list of network details: local IP, remote server IP, VPN-assigned IP, packet counts
 * below Android 10, and the last logon time when one is known. createNetworkInfo fixes which rows
 * exist, with empty values, once per view creation. updateNetworkInfo fills each row's value by
 * its id and redraws the list, at creation and on every update. Repeated updates are requested
 * only while the VPN status is CONNECTED.
 */
package com.cyletra.via.ui.fragments;

import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.cyletra.via.EnvironmentProvider;
import com.cyletra.via.R;
import com.cyletra.via.ViaHelper;
import com.cyletra.via.common.applicationmanager.UIApplicationStateInfo;
import com.cyletra.via.ui.utils.AccessibilityUtils;
import com.cyletra.via.ui.utils.CommonSDKUtils;
import com.cyletra.via.vpn.VpnState;

import java.util.ArrayList;

public class NetworkInfoFragment extends BaseFragment {
    /**
     * One list row: a display title, a value string rewritten on each update, and an id that
     * selects how the value is filled and also serves as the adapter item id.
     */
    private class NetworkInfoItem{
        private int mId;
        private String mTitle;
        private String mValue;

        public  NetworkInfoItem(String title, String value, int id){
            mTitle = title;
            mValue = value;
            mId = id;
        }

        public int getId(){return mId;}
    }

    private ArrayList<NetworkInfoItem> mNetInfo = null;

    private NetworkInfoListAdapter mNetInfoListAdapter = null;
    private ListView mNetInfoList = null;

    /**
     * Each row kind has its own id; the switch in updateNetworkInfo and getItemId both rely on the
     * ids being distinct.
     */
    private static final int ITEM_ID_LOCAL_IP = 3;
    private static final int ITEM_ID_ASSIGNED_IP = 4;
    private static final int ITEM_ID_SERVER_IP = 5;
    private static final int ITEM_ID_PACKET_COUNT = 6;
    private static final int ITEM_ID_LAST_LOGON_TIME = 7;


    /**
     * Rows appear in the order added: local IP, server IP, assigned IP, then the optional packet
     * and logon rows.
     */
    private void createNetworkInfo(){
        mNetInfo = new ArrayList<>();
        mNetInfo.add(new NetworkInfoItem("Local IP", "", ITEM_ID_LOCAL_IP));
        mNetInfo.add(new NetworkInfoItem("Remote Server IP", "", ITEM_ID_SERVER_IP));
        mNetInfo.add(new NetworkInfoItem("Assigned IP", "", ITEM_ID_ASSIGNED_IP));

        // Packet counters are only listed below Android 10
        if (android.os.Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
            mNetInfo.add(new NetworkInfoItem("VPN Packet Sent/Recv", "", ITEM_ID_PACKET_COUNT));
        }

        String logonTime = UIApplicationStateInfo.getLastLogonTime();

        // The logon time is checked only here, so if it is empty at view creation the row stays
        // absent until the view is created again, even after a later logon.
        if(!logonTime.isEmpty()){
            mNetInfo.add(new NetworkInfoItem("Last Logon time", "", ITEM_ID_LAST_LOGON_TIME));
        }

    }

    private void updateNetworkInfo(){

        // Returns early if called before createNetworkInfo has built the list.
        if(mNetInfo == null)
            return;

        for(NetworkInfoItem item: mNetInfo){
            switch (item.mId){
                case ITEM_ID_LOCAL_IP:
                    item.mValue = EnvironmentProvider.getLocalIpAddress();
                    break;

                case ITEM_ID_SERVER_IP:
                    item.mValue = UIApplicationStateInfo.getCurrentRemoteServerAddress();
                    break;

                case ITEM_ID_ASSIGNED_IP:
                    item.mValue = UIApplicationStateInfo.getVPNAssignedIP();
                    break;

                case ITEM_ID_PACKET_COUNT:
                    // Each count starts from the extra values held in UIApplicationStateInfo and
                    // adds fields 2 and 10 of the interface statistics array, parsed by
                    // ViaHelper.parseInt with 0 passed as its default. For example, extras of 5
                    // received and 3 sent plus statistics of 100 and 40 give "43/105", sent first.
                    int receivedCount = UIApplicationStateInfo.getVpnPacketsReceivedExtra();
                    int sentCount = UIApplicationStateInfo.getVpnPacketsTransmittedExtra();

                    String [] netStatisctics = (EnvironmentProvider.getNetStatistics(UIApplicationStateInfo.getVPNInterfaceName()));

                    // With no statistics the row keeps its previous value, which is empty until a
                    // successful read.
                    if(netStatisctics != null){
                        int rxBytes = ViaHelper.parseInt(netStatisctics[2], 0);
                        int txBytes = ViaHelper.parseInt(netStatisctics[10], 0);

                        receivedCount += rxBytes;
                        sentCount += txBytes;

                        item.mValue = String.valueOf(sentCount) + "/" + String.valueOf(receivedCount);
                    }
                    break;

                case ITEM_ID_LAST_LOGON_TIME:
                    item.mValue = UIApplicationStateInfo.getLastLogonTime();
                    break;
            }
        }

        // The list is redrawn once, after all values are set.
        mNetInfoListAdapter.notifyDataSetChanged();
    }

    @Override
    protected void onCreateViewFromBase(View view, Bundle savedInstanceState) {
        mNetInfoList = view.findViewById(R.id.netInfoListView);

        // The rows must exist before the adapter is built on them, and the adapter must be set
        // before updateNetworkInfo notifies it.
        createNetworkInfo();
        mNetInfoListAdapter = new NetworkInfoListAdapter(mNetInfo);
        mNetInfoList.setAdapter(mNetInfoListAdapter);

        updateNetworkInfo();
    }

    @Override
    protected void decorateViewFromBase(View view) {
        view.setBackgroundColor(ContextCompat.getColor(view.getContext(), R.color.white));
    }

    @Override
    protected int getFragmentLayoutID() {
        if(CommonSDKUtils.isTablet(getContext())) {
            return R.layout.layout_fragment_network_info_tablet;
        }
        else{
            return R.layout.layout_fragment_network_info;
        }
    }

    @Override
    public String getTitle() {
        return "Network Info";
    }

    @Override
    public boolean needsContinuousRefresh() {
        return (VpnState.CONNECTED == UIApplicationStateInfo.getVPNStatus());
    }

    @Override
    protected void updateFragmentFromBase() {
        updateNetworkInfo();
    }

    class NetworkInfoListAdapter extends BaseAdapter{
        private ArrayList<NetworkInfoItem> mNetworkInfo;

        public NetworkInfoListAdapter(ArrayList<NetworkInfoItem> networkInfo){
            mNetworkInfo = networkInfo;
        }

        private class ViewHolder{
            TextView title;
            TextView value;
        }

        @Override
        public int getCount() {
            return mNetworkInfo.size();
        }

        @Override
        public Object getItem(int position) {
            return mNetworkInfo.get(position);
        }

        @Override
        public long getItemId(int position) {
            // Uses the row's kind id rather than its position.
            return mNetworkInfo.get(position).getId();
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder vh;
            // Inflates a row and caches its two text views in the tag only when no reusable view
            // is given.
            if(convertView == null){
                convertView = getActivity().getLayoutInflater().inflate(R.layout.layout_listitem_network_info, parent, false);

                vh = new ViewHolder();
                vh.title = (TextView)convertView.findViewById(R.id.netInfoTitle);
                vh.value = (TextView)convertView.findViewById((R.id.netInfoValue));

                convertView.setTag(vh);
            }
            else{
                vh = (ViewHolder)convertView.getTag();
            }

            vh.title.setText(mNetworkInfo.get(position).mTitle);
            vh.value.setText(mNetworkInfo.get(position).mValue);

            AccessibilityUtils.disableDoubleTapToActivate(convertView);

            return convertView;
        }
    }
}
