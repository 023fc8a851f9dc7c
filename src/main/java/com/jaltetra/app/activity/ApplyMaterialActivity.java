/*
 * Shows the materials attached to one application as a list grouped under pinned section headers,
 * one per material type. onCreate reads the application id and the requested material ids from the
 * intent extras, sets up the adapter and empty view, then calls materialListRequest. The response
 * holds the full material records. formatMaterial groups the requested ids by each record's type,
 * the type keys are sorted as integers, and generateDataSet flattens them into header and item
 * rows. With nothing to show, a message appears in the empty view; on failure the empty view's
 * text becomes tappable and sends the request again.
 */
package com.jaltetra.app.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.android.volley.AuthFailureError;
import com.android.volley.ParseError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.jaltetra.app.R;
import com.jaltetra.app.base.BaseActivity;
import com.jaltetra.app.network.apply.Material;
import com.jaltetra.app.utils.ConstUtil;
import com.jaltetra.app.utils.GsonHandler;
import com.jaltetra.app.utils.HttpUtil;
import com.jaltetra.app.view.PinnedSectionListView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;

public class ApplyMaterialActivity extends BaseActivity {

    private ApplyMaterialAdapter mApplyMaterialAdapter;
    private PinnedSectionListView mApplyMaterialList;
    private View mEmptyView;

    /**
     * Application id read from the extras and appended to the request path "task/materials/".
     */
    private Long mApplyId;
    /**
     * Material ids requested for this application; these decide which rows appear and in what
     * order within each group.
     */
    private List<Long> mApplyMaterials;
    /**
     * Full material records from the response, searched both when grouping and when binding each
     * item row.
     */
    private List<Material> mOrgMaterials;

    //按申请材料类型分组
    private HashMap<String, List<Long>> mMaterialTypeMap;
    /**
     * Type keys of mMaterialTypeMap, sorted in the response handler; they come from
     * keySet().toArray() as Objects and the adapter casts them back to String.
     */
    private List<?> mMaterialTypeArray;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_apply_material);
        // Without extras nothing is set up and no request is made, so the screen stays blank.
        Bundle bundle = getIntent().getExtras();
        if (bundle != null) {
            mApplyId = bundle.getLong("apply_id");
            // Unchecked cast; a missing extra leaves this null, which makes the response handler
            // show the "no materials" message.
            mApplyMaterials = (List<Long>) bundle.getSerializable("all_materials");
            mApplyMaterialList = (PinnedSectionListView) findViewById(R.id.lv_apply_material_list);
            mApplyMaterialList.setShadowVisible(false);
            mApplyMaterialAdapter = new ApplyMaterialAdapter(this);
            mApplyMaterialList.setAdapter(mApplyMaterialAdapter);
            mEmptyView = findViewById(R.id.empty_view);
            mApplyMaterialList.setEmptyView(mEmptyView);
            // Sent only after the adapter and empty view exist, because the response handler
            // writes into both.
            materialListRequest();
        }
    }

    /**
     * Non-empty text shows a plain message; null or empty text shows the failure state, which
     * keeps the layout's existing text and makes it tappable to retry.
     */
    private void showEmptyView(String text) {
        if (!TextUtils.isEmpty(text)) {
            mEmptyView.findViewById(R.id.empty_view_progress_bar).setVisibility(View.GONE);
            mEmptyView.findViewById(R.id.empty_view_text).setVisibility(View.VISIBLE);
            ((TextView) mEmptyView.findViewById(R.id.empty_view_text)).setText(text);
        } else {
            //加载失败
            mEmptyView.findViewById(R.id.empty_view_progress_bar).setVisibility(View.GONE);
            mEmptyView.findViewById(R.id.empty_view_text).setVisibility(View.VISIBLE);
            // A new listener is set on each failure; a tap brings back the progress bar and
            // repeats the request.
            mEmptyView.findViewById(R.id.empty_view_text).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    //重新获取数据
                    mEmptyView.findViewById(R.id.empty_view_progress_bar).setVisibility(View.VISIBLE);
                    mEmptyView.findViewById(R.id.empty_view_text).setVisibility(View.GONE);
                    materialListRequest();
                }
            });
        }
    }

    /**
     * Linear scan that returns the first record whose id equals material_id, or null when
     * material_id is null or nothing matches.
     */
    private Material getMaterialById(List<Material> lstMaterial, Long material_id) {
        for (Material material : lstMaterial) {
            if (material_id != null && material.id == material_id.longValue()) {
                return material;
            }
        }
        return null;
    }

    /**
     * Groups ids by their record's type as a string and keeps the input order inside each group,
     * e.g. ids [5,7,9] with types 2,1,2 give {"2":[5,9],"1":[7]}. A duplicate id is added twice,
     * and an id with no record leaves material null, so the exception that follows reaches the
     * catch in onResponse.
     */
    private HashMap<String, List<Long>> formatMaterial(List<Long> array, List<Material> lstMaterial) {
        HashMap<String, List<Long>> map = new HashMap<String, List<Long>>();
        List<Long> idArray;
        for (Long m_id : array) {
            Material material = getMaterialById(lstMaterial, m_id);
            if ((idArray = map.get(material.type.toString())) == null) {
                idArray = new ArrayList<Long>();
                idArray.add(m_id);
                map.put(material.type.toString(), idArray);
            } else {
                idArray.add(m_id);
            }
        }
        return map;
    }

    private void materialListRequest() {
        // GET request whose failures are passed to this activity's onErrorResponse and whose
        // headers come from getHeader.
        StringRequest request = new StringRequest(Request.Method.GET, HttpUtil.getUrl(ApplyMaterialActivity.this,
                "task/materials/" + mApplyId, null), new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                Log.v(TAG, "onResponse = " + response);
                try {
                    // The body must be a JSON array of material objects; anything else throws into
                    // the catch below.
                    JSONArray jsonArray = new JSONArray(response);
                    mOrgMaterials = GsonHandler.getInstance().parseJson2List(jsonArray, Material.class);
                    // Shows the "no materials" message when parsing gives null or no ids were
                    // requested.
                    if (mOrgMaterials != null && mApplyMaterials != null && mApplyMaterials.size() > 0) {
                        mMaterialTypeMap = formatMaterial(mApplyMaterials, mOrgMaterials);
                        // Arrays.asList gives a fixed-size list over the array, which
                        // Collections.sort can still reorder in place.
                        mMaterialTypeArray = Arrays.asList(mMaterialTypeMap.keySet().toArray());
                        // Compares keys as integers, so ["10","2","1"] sorts to ["1","2","10"]
                        // rather than string order; a non-numeric key throws
                        // NumberFormatException, which the catch handles.
                        final Comparator comparator = new Comparator() {
                            public int compare(Object str1, Object str2) {
                                if (Integer.parseInt((String) str1) > Integer.parseInt((String) str2)) {
                                    return 1;
                                } else if (Integer.parseInt((String) str1) == Integer.parseInt((String) str2)) {
                                    return 0;
                                } else if (Integer.parseInt((String) str1) < Integer.parseInt((String) str2)) {
                                    return -1;
                                }
                                return 0;
                            }
                        };
                        Collections.sort(mMaterialTypeArray, comparator);
                        mApplyMaterialAdapter.generateDataSet();
                    } else {
                        //无申请材料
                        showEmptyView("无申请材料");
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    // Any exception from parsing, grouping or sorting ends in the same failure
                    // state as a network error.
                    onErrorResponse(new ParseError(e));
                }
            }
        }, this) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                return getHeader();
            }
        };
        // When the request cannot be queued, the failure state appears at once instead of waiting
        // for a callback.
        if (!HttpUtil.addRequest(this, request)) {
            showEmptyView(null);
        }
    }

    @Override
    public void onErrorResponse(VolleyError error) {
        // Lets the base class handle the error first, then shows the retryable failure state.
        super.onErrorResponse(error);
        showEmptyView(null);
    }

    /**
     * Holds a flat list of header and item rows; only header rows are pinned by the list view.
     */
    class ApplyMaterialAdapter extends ArrayAdapter<Item> implements
            PinnedSectionListView.PinnedSectionListAdapter {

        private Context mContext = null;
        private LayoutInflater mInflater = null;

        public ApplyMaterialAdapter(Context context) {
            // Resource id 0 because getView inflates its own layouts instead of using
            // ArrayAdapter's.
            super(context, 0);
            mContext = context;
            mInflater = LayoutInflater.from(context);
        }

        /**
         * For each sorted type key, adds a header row and then one row per id in that group, e.g.
         * keys ["1","2"] with {"1":[7],"2":[5,9]} give header 1, 7, header 2, 5, 9.
         */
        public void generateDataSet() {
            for (Object type_id : mMaterialTypeArray) {
                Item section = new Item();
                section.type = Item.SECTION;
                section.type_id = (String) type_id;
                add(section);
                // The Object key still finds its entry because the map's keys are the same
                // strings.
                List<Long> materials = mMaterialTypeMap.get(type_id);
                for (Long m_id : materials) {
                    Item item = new Item();
                    item.type = Item.ITEM;
                    item.material_id = m_id;
                    add(item);
                }
            }
        }

        @Override
        public View getView(int position, View convertView, ViewGroup viewGroup) {
            final Item item = getItem(position);
            // A recycled convertView always has the layout matching this row, since
            // getItemViewType gives the row type.
            if (item.type == Item.SECTION) {
                ViewHolder holder;
                if (convertView == null) {
                    holder = new ViewHolder();
                    convertView = mInflater.inflate(R.layout.view_apply_material_section, null);
                    holder.materialType = (TextView) convertView.findViewById(R.id.tv_apply_material_type);
                    convertView.setTag(holder);
                } else {
                    holder = (ViewHolder) convertView.getTag();
                }
                // Header text is the material type name looked up by its key in
                // ConstUtil.materialDict().
                String materialTypeName = ConstUtil.materialDict().get(item.type_id);
                holder.materialType.setText(materialTypeName);
            } else {
                ViewHolder holder;
                if (convertView == null) {
                    holder = new ViewHolder();
                    convertView = mInflater.inflate(R.layout.view_apply_material_item, null);
                    holder.materialFileName = (TextView) convertView.findViewById(R.id.tv_apply_material_file_name);
                    convertView.setTag(holder);
                } else {
                    holder = (ViewHolder) convertView.getTag();
                }
                // The record is found again on every bind by the same linear scan used for
                // grouping.
                final Material material = getMaterialById(mOrgMaterials, item.material_id);
                holder.materialFileName.setText(material.name);
                // Reset on every bind so the click opens this row's material, not the one from a
                // recycled row; WebActivity gets its name as title, its path as url, and zoom
                // enabled.
                convertView.findViewById(R.id.tv_apply_material_file_name).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        Intent intent = new Intent(mContext, WebActivity.class);
                        intent.putExtra("title", material.name);
                        intent.putExtra("url", material.path);
                        intent.putExtra("zoom", true);
                        startActivity(intent);
                    }
                });
            }
            return convertView;
        }

        @Override
        public int getViewTypeCount() {
            // Two row layouts, matching the type values 0 and 1 below.
            return 2;
        }

        @Override
        public int getItemViewType(int position) {
            // Returns Item.type directly, so ITEM and SECTION must stay within 0 and
            // getViewTypeCount() - 1.
            return getItem(position).type;
        }

        @Override
        public boolean isItemViewTypePinned(int viewType) {
            return viewType == Item.SECTION;
        }

        /**
         * Shared by both layouts; only the field for the layout it was created with is filled.
         */
        class ViewHolder {
            TextView materialType;
            TextView materialFileName;
        }
    }

    /**
     * One adapter row: header rows use type_id, item rows use material_id.
     */
    class Item {
        public static final int ITEM = 0;
        public static final int SECTION = 1;
        public int type;
        public String type_id;
        public Long material_id;
    }
}
