/*
 * Shows a table of connection details: local IP, remote server IP, VPN-assigned IP, and where they
 * apply, VPN packet counts and the last logon time. createNetworkInfo builds the rows once with
 * empty values, and the adapter is bound to that list. updateNetworkInfo then rewrites each row's
 * value by its id and redraws, both at creation and on each updateFragmentFromBase. Continuous
 * refresh is requested only while the VPN status is CONNECTED.
 */
package com.cytalia.via.ui.fragments;

import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.cytalia.via.EnvironmentProvider;
import com.cytalia.via.R;
import com.cytalia.via.ViaHelper;
import com.cytalia.via.common.applicationmanager.UIApplicationStateInfo;
import com.cytalia.via.ui.utils.AccessibilityUtils;
import com.cytalia.via.ui.utils.CommonSDKUtils;
import com.cytalia.via.vpn.VpnState;

import java.util.ArrayList;

public class NetworkInfoFragment extends BaseFragment {
    /**
     * Row model: the title and id are fixed at construction, while the value is rewritten in place
     * by updateNetworkInfo through the static setValue.
     */
    private static class NetworkInfoItem {
        private String mTitle;
        private String mValue;
        private int    mId;

        public NetworkInfoItem(String title, String value, int id) {
            mTitle  = title;
            mValue  = value;
            mId     = id;
        }

        static int getId(NetworkInfoItem info) {
            return info.mId;
        }

        public int getId() {
            return mId;
        }

        static String getTitle(NetworkInfoItem info) {
            return info.mTitle;
        }

        static String getValue(NetworkInfoItem info) {
            return  info.mValue;
        }

        static void setValue(NetworkInfoItem info, String value) {
            info.mValue = value;
        }
    }

    private ListView                    mNetInfoList                = null;
    private ArrayList<NetworkInfoItem>  mNetInfo                    = null;
    private NetworkInfoListAdapter      mNetInfoListAdapter         = null;

    /**
     * These row ids let updateNetworkInfo pick each row's data source, and the adapter reports
     * them as item ids.
     */
    private static final int     ITEM_ID_LOCAL_IP           = 3;
    private static final int     ITEM_ID_ASSIGNED_IP        = 4;
    private static final int     ITEM_ID_SERVER_IP          = 5;
    private static final int     ITEM_ID_PACKET_COUNT       = 6;
    private static final int     ITEM_ID_LAST_LOGON_TIME    = 7;

    /**
     * Rows appear in insertion order, not id order: Local IP, Remote Server IP, Assigned IP, then
     * the optional rows.
     */
    private void createNetworkInfo() {
        mNetInfo    = new ArrayList<NetworkInfoItem>();
        mNetInfo.add(new NetworkInfoItem("Local IP", "", ITEM_ID_LOCAL_IP));
        mNetInfo.add(new NetworkInfoItem("Remote Server IP", "", ITEM_ID_SERVER_IP));
        mNetInfo.add(new NetworkInfoItem("Assigned IP", "", ITEM_ID_ASSIGNED_IP ));

        // The packet-count row is added only below Android 10 (API 29).
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
            mNetInfo.add(new NetworkInfoItem("VPN Packet Sent/Recv", "", ITEM_ID_PACKET_COUNT));
        }

        // This is checked once, when the rows are built; a logon time that becomes non-empty later
        // adds no row until the view is created again.
        if (!UIApplicationStateInfo.getLastLogonTime().isEmpty()) {
            mNetInfo.add(new NetworkInfoItem("Last Logon time", "", ITEM_ID_LAST_LOGON_TIME));
        }
    }

    private void updateNetworkInfo() {
        // Returns early when createNetworkInfo has not yet built the list.
        if (mNetInfo == null) {
            return;
        }

        for(NetworkInfoItem item : mNetInfo) {
            switch (NetworkInfoItem.getId(item)) {
                case ITEM_ID_LOCAL_IP: {
                    NetworkInfoItem.setValue(item, EnvironmentProvider.getLocalIpAddress());
                }
                    break;

                case ITEM_ID_ASSIGNED_IP: {
                    NetworkInfoItem.setValue(item, UIApplicationStateInfo.getVPNAssignedIP());
                }
                break;

                case ITEM_ID_SERVER_IP: {
                    NetworkInfoItem.setValue(item, UIApplicationStateInfo.getCurrentRemoteServerAddress());
                }
                break;

                case ITEM_ID_PACKET_COUNT: {
                    // The count starts from the extra counters and adds the interface statistics.
                    // For example, extras of 5 received and 7 sent with statistics of 100 received
                    // and 200 sent give the text "207/105", sent first to match the row title.
                    int rcvdSoFar = UIApplicationStateInfo.getVpnPacketsReceivedExtra();
                    int sentSoFar = UIApplicationStateInfo.getVpnPacketsTransmittedExtra();

                    String netStatistics[] = EnvironmentProvider.getNetStatistics(UIApplicationStateInfo.getVPNInterfaceName());
                    // When no statistics come back the row keeps its previous value, which is
                    // empty until a read succeeds.
                    if(netStatistics != null) {
                        // fields 2 and 10 of the interface statistics hold the received and transmitted packet counts
                        rcvdSoFar += ViaHelper.parseInt(netStatistics[2], 0);
                        sentSoFar += ViaHelper.parseInt(netStatistics[10], 0);
                        NetworkInfoItem.setValue(item, String.valueOf(sentSoFar) + "/" + String.valueOf(rcvdSoFar));
                    }
                }
                break;

                case ITEM_ID_LAST_LOGON_TIME: {
                    NetworkInfoItem.setValue(item, UIApplicationStateInfo.getLastLogonTime());
                }
                break;
            }
        }

        // mNetInfoListAdapter must exist here; onCreateViewFromBase creates it before making its
        // own first call.
        mNetInfoListAdapter.notifyDataSetChanged();
    }

    @Override
    protected int getFragmentLayoutID() {
        if (CommonSDKUtils.isTablet(getContext())) {
            return R.layout.layout_fragment_network_info_tablet;
        }
        else {
            return R.layout.layout_fragment_network_info;
        }
    }

    @Override
    protected void decorateViewFromBase(View view) {
        view.setBackgroundColor(ContextCompat.getColor(view.getContext(), R.color.white));
    }

    @Override
    public boolean needsContinuousRefresh() {
        // The result follows the live VPN status, so continuous refresh stops as soon as the
        // status is anything other than CONNECTED.
        return VpnState.CONNECTED == UIApplicationStateInfo.getVPNStatus();
    }

    @Override
    protected void onCreateViewFromBase(View view, Bundle savedInstanceState) {
        mNetInfoList        = (ListView)  view.findViewById(R.id.netInfoListView);
        // Order matters here: the list must exist before the adapter wraps it, and the adapter
        // must exist before updateNetworkInfo notifies it.
        createNetworkInfo();
        mNetInfoListAdapter = new NetworkInfoListAdapter(mNetInfo);
        mNetInfoList.setAdapter(mNetInfoListAdapter);
        updateNetworkInfo();
    }

    @Override
    protected void updateFragmentFromBase() {
        updateNetworkInfo();
    }

    @Override
    public String getTitle() {
        return "Network Info";
    }

    class NetworkInfoListAdapter extends BaseAdapter {
        private ArrayList<NetworkInfoItem> mNetworkInfo = null;

        public NetworkInfoListAdapter(ArrayList<NetworkInfoItem> items) {
            mNetworkInfo    = items;
        }

        @Override
        public int getCount() {
            return mNetworkInfo.size();
        }

        @Override
        public Object getItem(int i) {
            return mNetworkInfo.get(i);
        }

        @Override
        public long getItemId(int i) {
            // Row ids are the ITEM_ID constants, so an id stays tied to what the row shows
            // whatever its position.
            return NetworkInfoItem.getId(mNetworkInfo.get(i));
        }

        @Override
        public View getView(int position, View convertView, ViewGroup viewGroup) {
            ViewHolder holder;
            if (convertView == null) {
                convertView = getActivity().getLayoutInflater().inflate(R.layout.layout_listitem_network_info, viewGroup, false);

                holder = new ViewHolder();
                holder.title    = (TextView) convertView.findViewById(R.id.netInfoTitle);
                holder.value    = (TextView) convertView.findViewById(R.id.netInfoValue);

                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            holder.title.setText(NetworkInfoItem.getTitle(mNetworkInfo.get(position)));
            holder.value.setText(NetworkInfoItem.getValue(mNetworkInfo.get(position)));

            AccessibilityUtils.disableDoubleTapToActivate(convertView);
            return convertView;
        }

        private class ViewHolder {
            TextView title;
            TextView value;
        }

    }
}
