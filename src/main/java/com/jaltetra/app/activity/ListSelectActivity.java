/*
 * Shows a titled list handed in by the caller and returns the tapped row to it as an activity
 * result. onCreate reads the "tag", "title" and "items" extras and binds the items to the inner
 * adapter. The adapter works out a label and an optional key for each item. A tap on a row packs
 * the tag, position, key and label into a SelectResult, sets RESULT_OK and closes the screen. The
 * tag is held in a field on the activity and read by the adapter's click handlers.
 */
package com.jaltetra.app.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.jaltetra.app.R;
import com.jaltetra.app.base.BaseActivity;
import com.jaltetra.app.model.SelectResult;
import com.jaltetra.app.model.search.FilterKey;
import com.jaltetra.app.view.ToolBarView;

import java.util.List;

public class ListSelectActivity extends BaseActivity {

    private ListView mSelectListView;
    private ListAdapter mSelectListAdapter;

    /**
     * Read from the "tag" extra and copied unchanged into every SelectResult this screen returns.
     */
    private int mTag;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_list_select);

        Bundle bundle = getIntent().getExtras();
        // Without extras none of the setup below runs: the title stays unset and the list view
        // gets no adapter.
        if (bundle != null) {
            mTag = bundle.getInt("tag");
            String title = bundle.getString("title", "");
            // The items must have been stored as a Serializable List; the adapter keeps and reads
            // this same list.
            List<?> items = (List<?>) bundle.getSerializable("items");

            ToolBarView toolBarView = (ToolBarView) findViewById(R.id.tool_bar_view);
            toolBarView.getTitle().setText(title);

            mSelectListView = (ListView) findViewById(R.id.lv_select_list_view);
            mSelectListAdapter = new ListAdapter(this, items);
            mSelectListView.setAdapter(mSelectListAdapter);
        }
    }

    public class ListAdapter extends BaseAdapter {

        private List<?> mItems;

        private Context mContext;

        public ListAdapter(Context context, List<?> items) {
            mContext = context;
            mItems = items;
        }

        @Override
        public int getCount() {
            return mItems.size();
        }

        @Override
        public Object getItem(int position) {
            return mItems.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            String name;
            final Integer key;

            // An item can take one of three shapes. A FilterKey supplies its name_zh label and its
            // key, a String[] supplies its first element as the label, and any other item is cast
            // to String. Only FilterKey rows carry a non-null key.
            final Object object = mItems.get(position);
            if (object instanceof FilterKey) {
                name = ((FilterKey) object).name_zh;
                key = ((FilterKey) object).key;
            } else if (object instanceof String[]) {
                name = ((String[]) object)[0];
                key = null;
            } else {
                name = (String) object;
                key = null;
            }

            ViewHolder viewHolder;
            // A new row is inflated only when there is no recycled view, and its TextView is
            // cached in a ViewHolder on the view's tag. A recycled row reuses that holder and
            // skips findViewById.
            if (convertView == null) {
                viewHolder = new ViewHolder();
                convertView = LayoutInflater.from(mContext).inflate(R.layout.view_string_list_item, null);
                viewHolder.name = (TextView) convertView.findViewById(R.id.tv_string_list_name);
                convertView.setTag(viewHolder);
            } else {
                viewHolder = (ViewHolder) convertView.getTag();
            }

            // The listener is set again on every bind because a recycled row now stands for a
            // different position, key and name. The old listener would send back the earlier row's
            // values.
            convertView.findViewById(R.id.ll_string_list_item).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    SelectResult selectResult = new SelectResult(mTag, position, key, name);
                    Intent intent = new Intent();
                    Bundle bundle = new Bundle();
                    bundle.putSerializable("selectResult", selectResult);
                    intent.putExtras(bundle);
                    // The caller receives the result under the "selectResult" extra, and finish()
                    // closes the list right after.
                    setResult(RESULT_OK, intent);
                    finish();
                }
            });

            viewHolder.name.setText(name);

            return convertView;
        }

        class ViewHolder {
            TextView name;
        }
    }
}
