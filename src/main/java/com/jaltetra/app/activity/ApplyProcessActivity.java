/*
 * Shows an application's processing track as a list of stages, each followed by its log entries,
 * with stage headers pinned while scrolling. onCreate reads the stage list and a cancelled flag
 * from the intent extras, then creates the adapter. The adapter builds its rows in its
 * constructor, so both fields must be set before it exists. Each stage header is drawn as passed,
 * current or pending, and the current stage is marked as terminated when the cancelled flag is 1.
 */
package com.jaltetra.app.activity;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.jaltetra.app.R;
import com.jaltetra.app.base.BaseActivity;
import com.jaltetra.app.network.apply.TrackLog;
import com.jaltetra.app.network.apply.TrackPoint;
import com.jaltetra.app.utils.ComUtil;
import com.jaltetra.app.utils.StringUtil;
import com.jaltetra.app.view.PinnedSectionListView;

import java.util.List;

public class ApplyProcessActivity extends BaseActivity {

    private PinnedSectionListView mApplyProcessList;
    /**
     * Stages from the "all_log" extra, each with an optional list of log entries in tracking.
     */
    private List<TrackPoint> mAllPoints;
    /**
     * 1 marks the application as cancelled; getInt returns 0 when the extra is missing.
     */
    private int mCancelled;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_apply_process);

        Bundle bundle = getIntent().getExtras();
        // Without extras no adapter is set and the list stays empty.
        if (bundle != null) {
            mAllPoints = (List<TrackPoint>) bundle.getSerializable("all_log");
            mCancelled = bundle.getInt("cancelled");
            mApplyProcessList = (PinnedSectionListView) findViewById(R.id.lv_apply_process_list);
            mApplyProcessList.setShadowVisible(false);
            // Created after both fields above are set, because the adapter's constructor reads
            // mAllPoints.
            mApplyProcessList.setAdapter(new ProcessAdapter(this));
        }
    }

    class ProcessAdapter extends ArrayAdapter<Item> implements PinnedSectionListView.PinnedSectionListAdapter {

        private LayoutInflater mInflater = null;

        public ProcessAdapter(Context context) {
            super(context, 0);
            mInflater = LayoutInflater.from(context);
            // Rows are built once here and never rebuilt.
            generateDataSet();
        }

        /**
         * Flattens stages into rows: stage A with two logs and stage B with none give A, log, log,
         * B. A null stage list gives no rows, and a null tracking list gives only the header.
         */
        public void generateDataSet() {
            if (mAllPoints != null) {
                for (TrackPoint point : mAllPoints) {
                    Item section = new Item();
                    section.type = Item.SECTION;
                    section.point = point;
                    add(section);
                    if (point.tracking != null) {
                        for (TrackLog log : point.tracking) {
                            Item item = new Item();
                            item.type = Item.ITEM;
                            item.log = log;
                            add(item);
                        }
                    }
                }
            }
        }

        @Override
        public View getView(int position, View convertView, ViewGroup viewGroup) {
            final Item item = getItem(position);
            if (item.type == Item.SECTION) {
                ViewHolder holder;
                if (convertView == null) {
                    holder = new ViewHolder();
                    convertView = mInflater.inflate(R.layout.view_apply_process_section, null);
                    holder.pointIcon = (ImageView) convertView.findViewById(R.id.iv_apply_process_point_icon);
                    holder.pointName = (TextView) convertView.findViewById(R.id.tv_apply_process_point_name);
                    holder.pointTime = (TextView) convertView.findViewById(R.id.tv_apply_process_time);
                    convertView.setTag(holder);
                } else {
                    holder = (ViewHolder) convertView.getTag();
                }
                // Passed is checked first, so a stage with both passed and current set to 1 is
                // drawn as done, showing its recorded hours.
                if (item.point.passed == 1) {
                    holder.pointIcon.setImageResource(R.mipmap.icon_apply_done);
                    holder.pointName.setText(item.point.name);
                    holder.pointName.setTextColor(getResources().getColor(R.color.text_primary_color));
                    holder.pointTime.setText("耗时" + item.point.spending + "小时");
                } else if (item.point.current == 1) {
                    holder.pointIcon.setImageResource(R.mipmap.icon_apply_doing);
                    if (mCancelled == 1) {
                        holder.pointName.setText(item.point.name + "[终止]");
                        holder.pointName.setTextColor(getResources().getColor(R.color.red_color));
                    } else {
                        holder.pointName.setText(item.point.name);
                        holder.pointName.setTextColor(getResources().getColor(R.color.green_color));
                    }
                    holder.pointTime.setText("耗时" + ComUtil.timeFromReference(item.point.create) + "小时");
                } else {
                    holder.pointIcon.setImageResource(R.mipmap.icon_apply_undo);
                    holder.pointName.setText(item.point.name);
                    holder.pointName.setTextColor(getResources().getColor(R.color.text_secondary_color));
                    holder.pointTime.setText("预计" + item.point.reference + "小时");
                }
            } else {
                ViewHolder holder;
                if (convertView == null) {
                    holder = new ViewHolder();
                    convertView = mInflater.inflate(R.layout.view_apply_process_log_item, null);
                    holder.logTime = (TextView) convertView.findViewById(R.id.tv_apply_process_update_time);
                    holder.logContent = (TextView) convertView.findViewById(R.id.tv_apply_process_log_content);
                    convertView.setTag(holder);
                } else {
                    holder = (ViewHolder) convertView.getTag();
                }
                holder.logTime.setText(StringUtil.getFullDateTime(item.log.time));
                // Content that already contains the user name is shown as is; otherwise it is
                // prefixed, e.g. user X with "approved" shows "[X] approved". Empty content shows
                // "无" through the second branch.
                if (!TextUtils.isEmpty(item.log.content) && item.log.content.contains(item.log.user_name)) {
                    holder.logContent.setText(!TextUtils.isEmpty(item.log.content) ? item.log.content : "无");
                } else {
                    holder.logContent.setText(!TextUtils.isEmpty(item.log.content) ? "[" + item.log.user_name + "] " + item.log.content : "无");
                }
            }
            return convertView;
        }

        @Override
        public int getViewTypeCount() {
            // Header and log rows use different layouts.
            return 2;
        }

        @Override
        public int getItemViewType(int position) {
            // Returns Item.type directly, so ITEM and SECTION must stay 0 and 1.
            return getItem(position).type;
        }

        @Override
        public boolean isItemViewTypePinned(int viewType) {
            // Only stage headers stay pinned at the top.
            return viewType == Item.SECTION;
        }

        /**
         * Shared by both layouts; only the views of the layout it was created with are filled.
         */
        class ViewHolder {
            public TextView logTime;
            public TextView logContent;
            public ImageView pointIcon;
            public TextView pointName;
            public TextView pointTime;
        }
    }

    /**
     * One adapter row: headers carry point, log rows carry log.
     */
    class Item {
        public static final int ITEM = 0;
        public static final int SECTION = 1;
        public int type;
        public TrackPoint point;
        public TrackLog log;
    }
}
