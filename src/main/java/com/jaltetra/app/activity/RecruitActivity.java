/*
 * Lists admission details for the authorized agencies passed in the launching Intent under
 * "authorized". Each agency's header stays pinned at the top while its rows scroll. onCreate reads
 * the agencies into mAuthorized and only then builds RecruitAdapter, whose constructor flattens
 * them into one sequence of Item objects: a section for each agency, followed by one row per
 * recruit entry. getView binds each Item to one of two layouts according to its type, and tapping
 * a section header opens AgencyHomeActivity for that agency.
 */
package com.jaltetra.app.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.squareup.picasso.Picasso;
import com.jaltetra.app.R;
import com.jaltetra.app.base.BaseActivity;
import com.jaltetra.app.network.school.recruit.Agency;
import com.jaltetra.app.network.school.recruit.RecruitInfo;
import com.jaltetra.app.utils.SpHandler;
import com.jaltetra.app.utils.StringUtil;
import com.jaltetra.app.view.PinnedSectionListView;

import java.util.List;

public class RecruitActivity extends BaseActivity {

    // 列表属性
    private PinnedSectionListView mRecruitList;             // 招生信息列表
    /**
     * Must be assigned before RecruitAdapter is built, because its constructor reads this list. A
     * null list yields an empty screen.
     */
    private List<Agency> mAuthorized;                       // 已授权代理机构列表

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_recruit);

        Bundle bundle = getIntent().getExtras();
        if (bundle != null) {
            mAuthorized = (List<Agency>) bundle.getSerializable("authorized");

            mRecruitList = (PinnedSectionListView) findViewById(R.id.lv_recruit_info_list);
            // The pinned header is drawn without a shadow.
            mRecruitList.setShadowVisible(false);

            mRecruitList.setAdapter(new RecruitAdapter(this));
        }
    }

    /**
     * 招生信息列表适配器
     */
    class RecruitAdapter extends ArrayAdapter<Item> implements PinnedSectionListView.PinnedSectionListAdapter {

        private Context mContext = null;
        private LayoutInflater mInflater = null;

        public RecruitAdapter(Context context) {
            // Resource id 0 is passed because getView inflates its own layouts and never uses
            // ArrayAdapter's default row.
            super(context, 0);
            mContext = context;
            mInflater = LayoutInflater.from(context);
            generateDataSet();
        }

        /**
         * Flattens the agencies in order. For example, two agencies, the first with three recruit
         * entries and the second with no admission, give five entries, with sections at positions
         * 0 and 4. A section's update time is null when its agency has no admission, and getView
         * then hides the time.
         */
        public void generateDataSet() {
            if (mAuthorized != null) {
                for (Agency agency : mAuthorized) {
                    Item sectionItem = new Item();
                    sectionItem.type = Item.SECTION;
                    sectionItem.agencyId = agency.organization.id;
                    sectionItem.agencyLogo = agency.organization.logo;
                    sectionItem.agencyName = agency.organization.name;
                    sectionItem.updateTime = agency.admission != null ? agency.admission.update_time : null;
                    add(sectionItem);

                    // An agency without admission data or a recruit list still gets its section
                    // header, just no rows under it.
                    if (agency.admission != null && agency.admission.all_recruit != null) {
                        for (RecruitInfo info : agency.admission.all_recruit) {
                            Item item = new Item();
                            item.type = Item.ITEM;
                            item.seasonName = info.season;
                            item.recruitQuota = info.quota;
                            item.recruitRequirement = info.requirement;
                            item.recruitFee = info.fee;
                            add(item);
                        }
                    }
                }
            }
        }

        @Override
        public View getView(int position, View convertView, ViewGroup viewGroup) {
            final Item item = getItem(position);
            // The list hands back only views of the same view type, because getItemViewType
            // returns item.type. So a convertView here already carries a holder filled for this
            // layout.
            if (item.type == Item.SECTION) {
                if (convertView == null) {
                    ViewHolder holder = new ViewHolder();
                    convertView = mInflater.inflate(R.layout.view_recruit_info_section, null);
                    holder.agencyLogo = (ImageView) convertView.findViewById(R.id.tv_recruit_info_agency_logo);
                    holder.agencyName = (TextView) convertView.findViewById(R.id.tv_recruit_info_agency_name);
                    holder.updateTime = (TextView) convertView.findViewById(R.id.tv_recruit_info_update_time);
                    convertView.setTag(holder);
                }

                ViewHolder holder = (ViewHolder) convertView.getTag();
                // The logo loads asynchronously and shows the default logo until it arrives.
                Picasso.with(RecruitActivity.this).load(item.agencyLogo).placeholder(R.mipmap.default_logo).into(holder.agencyLogo);
                holder.agencyName.setText(item.agencyName);
                if (item.updateTime != null) {
                    holder.updateTime.setVisibility(View.VISIBLE);
                    // The timestamp is formatted by StringUtil.getFullDate, and the update label
                    // is appended after it.
                    holder.updateTime.setText(StringUtil.getFullDate(item.updateTime) + "更新");
                } else {
                    holder.updateTime.setVisibility(View.GONE);
                }

                // The listener is set again on every bind and captures the current item, so a
                // recycled header opens the agency it now shows and not the one it was first
                // created for.
                convertView.findViewById(R.id.tv_recruit_info_section).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        Intent intent = new Intent(RecruitActivity.this, AgencyHomeActivity.class);
                        intent.putExtra("org_id", item.agencyId);
                        startActivity(intent);
                    }
                });
            } else {
                if (convertView == null) {
                    ViewHolder holder = new ViewHolder();
                    convertView = mInflater.inflate(R.layout.view_recruit_info_item, null);
                    holder.seasonName = (TextView) convertView.findViewById(R.id.tv_recruit_info_season);
                    holder.recruitQuota = (TextView) convertView.findViewById(R.id.tv_recruit_info_quota);
                    holder.recruitRequirement = (TextView) convertView.findViewById(R.id.tv_recruit_info_requirement);
                    holder.recruitFee = (TextView) convertView.findViewById(R.id.tv_recruit_info_fee);
                    convertView.setTag(holder);
                }

                ViewHolder holder = (ViewHolder) convertView.getTag();
                // A missing season hides its label entirely. An empty quota, requirement or fee
                // instead shows a placeholder text.
                if (item.seasonName == null) {
                    holder.seasonName.setVisibility(View.GONE);
                } else {
                    holder.seasonName.setVisibility(View.VISIBLE);
                    holder.seasonName.setText(item.seasonName);
                }
                holder.recruitQuota.setText(!TextUtils.isEmpty(item.recruitQuota) ? item.recruitQuota : "暂无");
                holder.recruitRequirement.setText(!TextUtils.isEmpty(item.recruitRequirement) ? item.recruitRequirement : "暂无");
                holder.recruitFee.setText(!TextUtils.isEmpty(item.recruitFee) ? item.recruitFee : "暂无");

                /* user_role 为 1 时隐藏费用 */
                if (SpHandler.getInstance(mContext).getInteger("user_role") == 1) {
                    convertView.findViewById(R.id.tv_recruit_info_fee_title).setVisibility(View.GONE);
                    convertView.findViewById(R.id.tv_recruit_info_fee).setVisibility(View.GONE);
                }
            }
            return convertView;
        }

        @Override
        public int getViewTypeCount() {
            // Matches the two Item types; each type value returned by getItemViewType has to fall
            // between 0 and this count minus one for view recycling to work.
            return 2;
        }

        @Override
        public int getItemViewType(int position) {
            return getItem(position).type;
        }

        @Override
        public boolean isItemViewTypePinned(int viewType) {
            // Only agency headers are pinned.
            return viewType == Item.SECTION;
        }

        /**
         * One holder class serves both layouts. A header fills only the logo, name and update time
         * fields, and a recruit row fills only the season, quota, requirement and fee fields.
         */
        class ViewHolder {
            public ImageView agencyLogo;        // 代理机构图标
            public TextView agencyName;         // 代理机构名称
            public TextView updateTime;         // 更新时间
            public TextView seasonName;         // 招生季
            public TextView recruitQuota;       // 招生名额
            public TextView recruitRequirement; // 招生要求
            public TextView recruitFee;         // 招生费用
        }
    }

    /**
     * Data model for a form list
     */
    class Item {
        /**
         * These values serve directly as list view types, so they must stay distinct and below
         * getViewTypeCount.
         */
        public static final int ITEM = 0;
        public static final int SECTION = 1;

        /**
         * ITEM or SECTION, and this decides which group of fields below is filled: agency data and
         * update time for a section, season, quota, requirement and fee for a row.
         */
        public int type;
        public Long agencyId;           // 代理机构ID
        public String agencyLogo;       // 代理机构图标
        public String agencyName;       // 代理机构名称
        public Long updateTime;         // 更新时间
        public String seasonName;       // 招生季
        public String recruitQuota;     // 招生名额
        public String recruitRequirement;    // 入学要求
        public String recruitFee;       // 招生费用
    }
}
