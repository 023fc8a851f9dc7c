/*
 * Turns a list of SchoolLite into list rows, each inflated once and then reused. getView finds a
 * row's four views once and stores them on the row in a ViewHolder tag. On every call it binds the
 * tap and long-press handlers to that position's school, loads the logo through Picasso with a
 * default image, and fills in the names and state. setItems swaps the whole list and asks the list
 * to redraw.
 */
package com.jaltetra.app.adapter;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.jaltetra.app.R;
import com.jaltetra.app.activity.SchoolDetailActivity;
import com.jaltetra.app.network.school.SchoolLite;
import com.squareup.picasso.Picasso;

import java.util.List;

/**
 * Rows of schools: logo, Chinese and English names and the state. A tap opens the school's detail
 * for result REQUEST_CODE_FAVORITE, so a list of favourites can reload when one changed; a long
 * press is handed to the OnFavoriteLongClickListener, when one is set.
 */
public class SchoolListAdapter extends BaseAdapter {

    /**
     * FavoriteListActivity reloads on a RESULT_OK for this code.
     */
    private static final int REQUEST_CODE_FAVORITE = 8888;

    private Context mContext;
    /**
     * Stays null until setItems is called. The caller's list is stored as given, so changes the
     * caller makes to it show only after setItems or notifyDataSetChanged.
     */
    private List<SchoolLite> mItems;
    private OnFavoriteLongClickListener mLongClickListener;

    /**
     * @param context the Activity showing the list; it starts the detail screen for result
     */
    public SchoolListAdapter(Context context) {
        mContext = context;
    }

    public void setItems(List<SchoolLite> items) {
        mItems = items;
        notifyDataSetChanged();
    }

    public void setOnFavoriteLongClickListener(OnFavoriteLongClickListener listener) {
        mLongClickListener = listener;
    }

    @Override
    public int getCount() {
        // A null list counts as zero rows, so no row is asked for before setItems.
        return mItems != null ? mItems.size() : 0;
    }

    @Override
    public Object getItem(int position) {
        return mItems.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The id is just the position, so it follows the row's place and not the school.
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        if (convertView == null) {
            holder = new ViewHolder();
            // With no parent given, the layout_* attributes on the item layout's root are ignored.
            convertView = LayoutInflater.from(mContext).inflate(R.layout.view_school_list_item, null);
            holder.logo = (ImageView) convertView.findViewById(R.id.iv_school_list_logo);
            holder.chs = (TextView) convertView.findViewById(R.id.tv_school_list_chs);
            holder.eng = (TextView) convertView.findViewById(R.id.tv_school_list_eng);
            holder.state = (TextView) convertView.findViewById(R.id.tv_school_list_state);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        final SchoolLite school = mItems.get(position);

        // Bound again on every call, so a recycled row acts on the school it now shows.
        convertView.findViewById(R.id.ll_school_list_item).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(mContext, SchoolDetailActivity.class);
                intent.putExtra("school_uid", school.uid);
                ((Activity) mContext).startActivityForResult(intent, REQUEST_CODE_FAVORITE);
            }
        });
        convertView.findViewById(R.id.ll_school_list_item).setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                if (mLongClickListener != null) {
                    mLongClickListener.onFavoriteItemLongClick(position);
                    // Returning true consumes the press, so a tap is not also reported when the
                    // long press ends.
                    return true;
                }
                return false;
            }
        });

        // A null or empty logo skips Picasso. Otherwise the default image shows while loading and
        // again if loading fails.
        if (!TextUtils.isEmpty(school.logo)) {
            Picasso.with(mContext).load(school.logo).placeholder(R.mipmap.default_logo)
                    .error(R.mipmap.default_logo).into(holder.logo);
        } else {
            holder.logo.setImageResource(R.mipmap.default_logo);
        }
        // A missing name blanks both texts, so a reused row does not keep the previous school's
        // names.
        holder.chs.setText(school.name != null ? school.name.zh_CN : "");
        holder.eng.setText(school.name != null ? school.name.en_US : "");
        if (school.state != null && school.state.name != null) {
            // The Chinese state name is preferred; for example, zh_CN "" with en_US "Ohio" shows
            // "Ohio".
            holder.state.setText(!TextUtils.isEmpty(school.state.name.zh_CN) ? school.state.name.zh_CN : school.state.name.en_US);
        } else {
            holder.state.setText("");
        }
        return convertView;
    }

    /**
     * Built once per inflated row and kept as its tag, so findViewById runs only on inflation.
     */
    class ViewHolder {
        ImageView logo;
        TextView chs;
        TextView eng;
        TextView state;
    }
}
