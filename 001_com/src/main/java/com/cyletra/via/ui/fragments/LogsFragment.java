/*
 * Lists connection log entries from UIApplicationStateInfo, coloured by status, with buttons to
 * send and to clear the logs. The adapter keeps the same list object the fragment holds in mLogs,
 * so clearing mLogs and notifying the adapter empties the visible list. Sending starts a progress
 * spinner that only updateFragmentFromBase stops. needsContinuousRefresh always returns true, so
 * the list is redrawn and the spinner stopped on each repeated update.
 */
package com.cyletra.via.ui.fragments;

import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import app.dialog.model.Status;
import app.dialog.model.StatusMessage;

import com.cyletra.via.Logger;
import com.cyletra.via.R;
import com.cyletra.via.common.applicationmanager.ApplicationManager;
import com.cyletra.via.common.applicationmanager.UIApplicationStateInfo;
import com.cyletra.via.ui.customcontrols.ActivityIndicatorView;
import com.cyletra.via.ui.customcontrols.ActivityIndicatorViewSwitcher;
import com.cyletra.via.ui.utils.AccessibilityUtils;
import com.cyletra.via.ui.utils.CommonSDKUtils;

import java.util.ArrayList;

public class LogsFragment extends BaseFragment {
    private ListView mLogsListView = null;
    private Button mSendLogsBtn = null;
    private Button mClearLogsBtn = null;
    private ArrayList<StatusMessage> mLogs = null;

    private LogsListAdapter mLogsListAdapter = null;
    private ActivityIndicatorViewSwitcher mSendLogsViewSwitcher;

    @Override
    protected void onCreateViewFromBase(View view, Bundle savedInstanceState) {
        mSendLogsViewSwitcher = (ActivityIndicatorViewSwitcher) view.findViewById(R.id.sendLogsViewSwitcher);
        mSendLogsBtn = view.findViewById(R.id.sendLogs);
        mSendLogsBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The spinner stays up until the next call to updateFragmentFromBase, which stops
                // it unconditionally.
                mSendLogsViewSwitcher.startProgressActivity(ActivityIndicatorView.Style.Medium);
                // The request is recorded as a connection log entry before the logs are sent.
                ApplicationManager.getInstance().addConnectionLog(Status.None, "User requested logs generation");
                Logger.sendLogs(v.getContext());
            }
        });

        mClearLogsBtn = view.findViewById(R.id.clearLogs);
        mClearLogsBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                AccessibilityUtils.sendAccessibilityAnnouncement("Logs cleared",getContext());

                // mLogs is assigned further down in this method, before any click can arrive; it
                // is the adapter's own list, so the notify that follows redraws an empty list.
                mLogs.clear();
                mLogsListAdapter.notifyDataSetChanged();
            }
        });


        // The list is read once per view creation; later redraws show whatever this same list
        // object holds at that time.
        mLogs = UIApplicationStateInfo.getConnectionLogs();

        mLogsListAdapter = new LogsListAdapter(mLogs);

        mLogsListView = view.findViewById(R.id.logsListView);
        mLogsListView.setAdapter(mLogsListAdapter);

    }

    @Override
    protected void updateFragmentFromBase() {

        // Each update stops any running send spinner, whether or not the send has finished.
        mSendLogsViewSwitcher.stopProgressActivity();
        mLogsListAdapter.notifyDataSetChanged();
    }

    @Override
    public boolean needsContinuousRefresh() {
        return true;
    }

    @Override
    protected void decorateViewFromBase(View view) {
        view.setBackgroundColor(ContextCompat.getColor(view.getContext(), R.color.white));
    }

    @Override
    protected int getFragmentLayoutID() {
        if(CommonSDKUtils.isTablet(getContext())) {
            return R.layout.layout_fragment_logs_tablet;
        }
        else{
            return R.layout.layout_fragment_logs;
        }
    }

    @Override
    public String getTitle() {
        return "Logs";
    }


    /**
     * Adapts the fragment's log list to rows, reusing inflated views through a ViewHolder stored
     * in each row's tag.
     */
    class LogsListAdapter extends BaseAdapter {
        private ArrayList<StatusMessage> mLogsList;

        public LogsListAdapter(ArrayList<StatusMessage> logsList){
            mLogsList = logsList;
        }

        private class ViewHolder {
            TextView timeStamp, textValue;
        }

        @Override
        public int getCount() {
            return mLogsList.size();
        }

        @Override
        public Object getItem(int position) {
            return mLogsList.get(position);
        }

        @Override
        public long getItemId(int position) {
            // Every row reports -1, so item ids cannot tell entries apart.
            return -1;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            // A null convertView means no row is available for reuse, so one is inflated and its
            // two text views are cached in the tag; otherwise the cached holder is reused.
            if(convertView == null){
                convertView = getActivity().getLayoutInflater().inflate(R.layout.layout_list_item_logs, parent, false);

                holder = new ViewHolder();
                holder.timeStamp = (TextView)convertView.findViewById(R.id.logsTimeStamp);
                holder.textValue = (TextView)convertView.findViewById((R.id.logsInfo));

                convertView.setTag(holder);
            }
            else{
                holder = (ViewHolder)convertView.getTag();
            }

            holder.timeStamp.setText(mLogsList.get(position).getTimestamp());
            holder.textValue.setText(mLogsList.get(position).getMessage());

            // Error entries are drawn red and all other statuses black; both branches set the
            // colour because a reused row may still carry the colour of its previous entry.
            switch (mLogsList.get(position).getStatus()){
                case Error:
                    holder.timeStamp.setTextColor(Color.RED);
                    holder.textValue.setTextColor(Color.RED);
                    break;

                default:
                    holder.timeStamp.setTextColor(Color.BLACK);
                    holder.textValue.setTextColor(Color.BLACK);
                    break;
            }

            // Applied to every row, reused or new.
            AccessibilityUtils.disableDoubleTapToActivate(convertView);

            return convertView;
        }
    }
}
