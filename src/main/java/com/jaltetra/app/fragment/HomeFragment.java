/*
 * Builds the home page view. The search bar opens the search screen. The applications entry opens
 * the application list for a logged-in user and the login screen otherwise. Each category tile
 * opens the school list for its category. The categories are loaded from ConstUtil each time the
 * view is created, and the grid adapter and the tile click handler share them by position. A
 * stored boolean, apply_mark, controls the new-item dot on the applications entry; it is re-read
 * on every resume and cleared when the list is opened.
 */
package com.jaltetra.app.fragment;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.umeng.analytics.MobclickAgent;
import com.jaltetra.app.R;
import com.jaltetra.app.activity.ApplyListActivity;
import com.jaltetra.app.activity.LoginInnerActivity;
import com.jaltetra.app.activity.SchoolListActivity;
import com.jaltetra.app.activity.SearchActivity;
import com.jaltetra.app.base.BaseFragment;
import com.jaltetra.app.model.Category;
import com.jaltetra.app.utils.ComUtil;
import com.jaltetra.app.utils.ConstUtil;
import com.jaltetra.app.utils.SpHandler;

/**
 * The first page of MainActivity: a search bar, the applications entry with its badge, and the
 * school categories as tiles, each opening the school list of that category.
 */
public class HomeFragment extends BaseFragment implements View.OnClickListener {

    /**
     * MainActivity hands every result to MineFragment, which reloads its banner after a login.
     */
    private static final int REQUEST_CODE_LOGIN = 1001;

    /**
     * The dot over the applications entry. It is assigned in onCreateView, so initApplyMark needs
     * the view to exist first.
     */
    private View mApplyNew;
    /**
     * Shared by the adapter and the click handler; a grid position is an index into this array.
     */
    private Category[] mCategories;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.v(TAG, "onCreateView");
        View view = inflater.inflate(R.layout.fragment_home, container, false);

        view.findViewById(R.id.ll_home_search).setOnClickListener(this);
        view.findViewById(R.id.ll_home_apply).setOnClickListener(this);
        mApplyNew = view.findViewById(R.id.v_home_apply_new);

        // Loaded before the adapter is set, because getCount reads this array as soon as the grid
        // asks for rows.
        mCategories = ConstUtil.getCategory();
        GridView categoryGrid = (GridView) view.findViewById(R.id.gv_home_category);
        categoryGrid.setAdapter(new CategoryAdapter(getActivity()));
        categoryGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Intent intent = new Intent(getActivity(), SchoolListActivity.class);
                Bundle bundle = new Bundle();
                // The whole Category is passed as a Serializable extra named category.
                bundle.putSerializable("category", mCategories[position]);
                intent.putExtras(bundle);
                getActivity().startActivity(intent);
            }
        });

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // The mark is raised by MineFragment's check of the latest times; it may have changed
        // while another screen was shown.
        initApplyMark();
    }

    private void initApplyMark() {
        // Both branches set the visibility, so a dot left visible by an earlier resume is hidden
        // once the mark has been cleared elsewhere.
        if (SpHandler.getInstance(getActivity()).getBoolean("apply_mark"))
            mApplyNew.setVisibility(View.VISIBLE);
        else
            mApplyNew.setVisibility(View.GONE);
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.ll_home_search:
                MobclickAgent.onEvent(getActivity(), "search_home_click");
                getActivity().startActivity(new Intent(getActivity(), SearchActivity.class));
                break;
            case R.id.ll_home_apply:
                MobclickAgent.onEvent(getActivity(), "apply_click");
                // When the user is not logged in, the mark and the dot are left as they are and
                // only the login screen is opened.
                if (ComUtil.isLogin(getActivity())) {
                    getActivity().startActivity(new Intent(getActivity(), ApplyListActivity.class));
                    // Cleared once the applications are opened.
                    SpHandler.getInstance(getActivity()).putBoolean("apply_mark", false);
                    // Hiding the dot here keeps the view in step with the stored false without
                    // waiting for the next onResume.
                    mApplyNew.setVisibility(View.GONE);
                } else {
                    getActivity().startActivityForResult(new Intent(getActivity(), LoginInnerActivity.class), REQUEST_CODE_LOGIN);
                }
                break;
            default:
                break;
        }
    }

    /**
     * 学校分类适配器：背景图上显示中文名
     */
    public class CategoryAdapter extends BaseAdapter {
        private Context mContext;

        public CategoryAdapter(Context context) {
            mContext = context;
        }

        @Override
        public int getCount() {
            // Returns 0 while mCategories is null, so the grid can be bound before the array is
            // loaded.
            return mCategories != null ? mCategories.length : 0;
        }

        @Override
        public Object getItem(int position) {
            return mCategories[position];
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            // A new tile is inflated and its two views are cached in a ViewHolder tag. A recycled
            // tile reuses the cached views, so findViewById runs once per tile view.
            if (convertView == null) {
                holder = new ViewHolder();
                convertView = LayoutInflater.from(mContext).inflate(R.layout.view_home_category_item, parent, false);
                holder.background = (ImageView) convertView.findViewById(R.id.iv_home_category_bg);
                holder.title = (TextView) convertView.findViewById(R.id.tv_home_category_title);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            Category category = mCategories[position];
            // Each Category supplies its own background drawable and Chinese title.
            holder.background.setImageResource(category.getBackgroundId());
            holder.title.setText(category.getChineseTitle());
            return convertView;
        }

        class ViewHolder {
            ImageView background;
            TextView title;
        }
    }
}
