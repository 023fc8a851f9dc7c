/*
 * Shows a list of choices with an optional title and a cancel button, and reports the picked row
 * to one listener. The inner adapter holds the items passed to setItems and turns each one into
 * display text and an optional integer key. The item click handler reads both from the same
 * adapter position. A caller-set tag is returned with each pick, so one listener can serve several
 * dialogs.
 */
package com.jaltetra.app.dialog;

import android.app.Dialog;
import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.jaltetra.app.R;
import com.jaltetra.app.model.search.FilterKey;

import java.util.ArrayList;
import java.util.List;

/**
 * function : 通用列表选择框
 * Items are shown as ListSelectActivity shows them: a FilterKey by name_zh (its key is passed
 * back as data), a String[] by element 0, a String as it is (data null). Picking an item closes
 * the dialog and then calls the listener.
 */
public class PublicListDialog extends Dialog {

    private TextView mTitleText;
    private TextView mCancelBtn;
    /**
     * Created in the constructor before the list view is bound, so setItems may be called at any
     * time after construction.
     */
    private ListAdapter mAdapter;

    private int mTag;
    private OnItemSelectedListener mListener;

    public interface OnItemSelectedListener {
        /**
         * @param tag      setTag设置的值
         * @param position 在setItems列表中的位置
         * @param text     显示的文字
         * @param data     FilterKey的key，其他为null
         */
        void onItemSelected(int tag, int position, String text, Integer data);
    }

    public PublicListDialog(Context context) {
        super(context);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_public_list);
        if (getWindow() != null) {
            getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        }
        mTitleText = (TextView) findViewById(R.id.tv_dialog_list_title);
        mCancelBtn = (TextView) findViewById(R.id.tv_dialog_list_cancel);
        // Without a cancel listener the cancel button just closes the dialog.
        mCancelBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });

        mAdapter = new ListAdapter(context);
        ListView listView = (ListView) findViewById(R.id.lv_dialog_list);
        listView.setAdapter(mAdapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Dismissing first lets the listener open another dialog or screen without this
                // one on top. The adapter keeps its items, so the name and key are still read for
                // this position.
                dismiss();
                if (mListener != null) {
                    mListener.onItemSelected(mTag, position, mAdapter.getName(position), mAdapter.getKey(position));
                }
            }
        });
    }

    /**
     * 设置列表项：FilterKey、String[]或String
     */
    public void setItems(List<?> items) {
        mAdapter.setItems(items);
    }

    /**
     * 设置标题，未设置时不显示标题
     */
    public void setTitleText(String title) {
        mTitleText.setText(title);
        mTitleText.setVisibility(TextUtils.isEmpty(title) ? View.GONE : View.VISIBLE);
    }

    /**
     * 设置取消按钮的监听
     */
    public void setCancelListener(View.OnClickListener listener) {
        // Replaces the default close-on-click handler, so a listener set here must call dismiss()
        // itself if the dialog should close.
        mCancelBtn.setOnClickListener(listener);
    }

    /**
     * 设置标记，选择时原样传回
     */
    public void setTag(int tag) {
        mTag = tag;
    }

    public void setOnItemSelectedListener(OnItemSelectedListener listener) {
        mListener = listener;
    }

    private class ListAdapter extends BaseAdapter {

        /**
         * Starts empty, so getCount is 0 before setItems is called. The list passed in is kept by
         * reference, and later changes to it are not announced to the list view until setItems is
         * called again.
         */
        private List<?> mItems = new ArrayList<Object>();
        private LayoutInflater mInflater;

        ListAdapter(Context context) {
            mInflater = LayoutInflater.from(context);
        }

        void setItems(List<?> items) {
            // A null list becomes an empty one, so getCount never reads null.
            mItems = items != null ? items : new ArrayList<Object>();
            notifyDataSetChanged();
        }

        String getName(int position) {
            Object object = mItems.get(position);
            if (object instanceof FilterKey) {
                return ((FilterKey) object).name_zh;
            } else if (object instanceof String[]) {
                // For a String[] only element 0 is shown; the other elements are not read here.
                return ((String[]) object)[0];
            }
            return (String) object;
        }

        Integer getKey(int position) {
            Object object = mItems.get(position);
            // Example: a FilterKey with key 3 yields 3, while a String or String[] item yields
            // null.
            return object instanceof FilterKey ? ((FilterKey) object).key : null;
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
            // The position doubles as the row id, since items have no id of their own.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                convertView = mInflater.inflate(R.layout.dialog_public_list_item, parent, false);
            }
            ((TextView) convertView).setText(getName(position));
            return convertView;
        }
    }
}
