/*
 * Displays the connection log list with one button that starts sending the logs and one that
 * empties the list on screen. onCreateViewFromBase wires both buttons and binds LogsListAdapter to
 * the list from UIApplicationStateInfo. The adapter keeps that same list object, so changes to
 * mLogs show up after notifyDataSetChanged. Each updateFragmentFromBase call stops the
 * send-progress indicator and redraws the rows, and needsContinuousRefresh always returns true.
 */
package com.cytalia.via.ui.fragments;

import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.cytalia.via.Logger;
import com.cytalia.via.R;
import com.cytalia.via.common.applicationmanager.ApplicationManager;
import com.cytalia.via.common.applicationmanager.UIApplicationStateInfo;
import com.cytalia.via.ui.customcontrols.ActivityIndicatorView;
import com.cytalia.via.ui.customcontrols.ActivityIndicatorViewSwitcher;
import com.cytalia.via.ui.utils.AccessibilityUtils;
import com.cytalia.via.ui.utils.CommonSDKUtils;

import model.LogEntry;
import model.Status;

import java.util.ArrayList;

public class LogsFragment extends BaseFragment {

    private ListView                        mLogsListView   = null;
    private Button                          mSendLogsBtn    = null;
    private Button                          mClearLogsBtn   = null;
    /**
     * This is the same list object the adapter reads, so clearing it empties the rows without
     * building a new adapter.
     */
    private ArrayList<LogEntry>             mLogs           = null;
    private LogsListAdapter                 mLogsListAdapter= null;

    private ActivityIndicatorViewSwitcher   mSendLogsViewSwitcher;

    @Override
    protected int getFragmentLayoutID() {
        // The tablet layout is chosen when CommonSDKUtils reports a tablet; otherwise the phone
        // layout is used.
        if (CommonSDKUtils.isTablet(getContext())) {
            return R.layout.layout_fragment_logs_tablet;
        }
        else {
            return R.layout.layout_fragment_logs;
        }
    }

    @Override
    protected void decorateViewFromBase(View view) {
        view.setBackgroundColor(ContextCompat.getColor(view.getContext(), R.color.white));
    }

    @Override
    protected void onCreateViewFromBase(View view, Bundle savedInstanceState) {
        mSendLogsViewSwitcher    = (ActivityIndicatorViewSwitcher) view.findViewById(R.id.sendLogsViewSwitcher);
        mSendLogsBtn        = (Button) view.findViewById(R.id.sendLogs);
        // The progress indicator started in this listener is stopped in updateFragmentFromBase.
        mSendLogsBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mSendLogsViewSwitcher.startProgressActivity(ActivityIndicatorView.Style.Medium);
                // The request is added as a Status.None entry, which getView draws in black like
                // any non-Error row.
                ApplicationManager.getInstance().addConnectionLog(Status.None, "User requested logs generation");
                Logger.sendLogs(view.getContext());
            }
        });

        mClearLogsBtn        = (Button) view.findViewById(R.id.clearLogs);
        mClearLogsBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                AccessibilityUtils.sendAccessibilityAnnouncement("Logs cleared", getContext());
                // mLogs and mLogsListAdapter are assigned further down in this method, before any
                // click can be handled.
                mLogs.clear();
                mLogsListAdapter.notifyDataSetChanged();
            }
        });

        mLogs               = UIApplicationStateInfo.getConnectionLogs();
        mLogsListAdapter    = new LogsListAdapter(mLogs);
        mLogsListView       = (ListView) view.findViewById(R.id.logsListView);
        mLogsListView.setAdapter(mLogsListAdapter);
    }

    @Override
    protected void updateFragmentFromBase() {
        // The indicator is stopped on every refresh, whether or not a send is running, so it
        // relies on onCreateViewFromBase having set mSendLogsViewSwitcher.
        mSendLogsViewSwitcher.stopProgressActivity();
        mLogsListAdapter.notifyDataSetChanged();
    }

    @Override
    public boolean needsContinuousRefresh() {
        return true;
    }

    @Override
    public String getTitle() {
        return "Logs";
    }

    class LogsListAdapter extends BaseAdapter {
        private ArrayList<LogEntry> mLogsList;

        public LogsListAdapter(ArrayList<LogEntry> logs) {
            mLogsList   = logs;
        }

        @Override
        public int getCount() {
            return mLogsList.size();
        }

        @Override
        public Object getItem(int i) {
            return mLogsList.get(i);
        }

        @Override
        public long getItemId(int i) {
            // Every row reports -1, so the list has no per-row ids.
            return -1;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup viewGroup) {
            ViewHolder holder;
            // A new row is inflated and its TextViews are cached in a tag only when no recycled
            // view is offered; recycled rows reuse the cached holder.
            if (convertView == null) {
                convertView = getActivity().getLayoutInflater().inflate(R.layout.layout_list_item_logs, viewGroup, false);

                holder = new ViewHolder();
                holder.timeStamp    = (TextView) convertView.findViewById(R.id.logsTimeStamp);
                holder.textValue    = (TextView) convertView.findViewById(R.id.logsInfo);

                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            holder.timeStamp.setText(mLogsList.get(position).getTimestamp());
            holder.textValue.setText(mLogsList.get(position).getMessage());

            // Both colors are set in every branch because a recycled row may still carry the red
            // of an earlier Error entry. The colors are opaque ARGB: 0xFFFF0000 red for Error, and
            // 0xFF000000 black for Success, None and any other status.
            switch(mLogsList.get(position).getStatus()) {
                case Error: {
                    holder.timeStamp.setTextColor(0xFFFF0000);
                    holder.textValue.setTextColor(0xFFFF0000);
                }
                break;
                case Success:
                case None:
                default: {
                    holder.timeStamp.setTextColor(0xFF000000);
                    holder.textValue.setTextColor(0xFF000000);
                }
                break;
            }

            AccessibilityUtils.disableDoubleTapToActivate(convertView);
            return convertView;
        }

        private class ViewHolder {
            TextView timeStamp;
            TextView textValue;
        }
    }
}
