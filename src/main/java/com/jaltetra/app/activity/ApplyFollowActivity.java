/*
 * Shows the followers of one apply record and lets the user add or remove them, starting from the
 * follower and organisation member lists passed in the intent. onCreate copies the followers and
 * drops any internal follower whose member id is not in the member list, then fetches the role
 * list. The adapter is filled only once roles arrive, because rows look roles up in that list.
 * Adding goes through a picker dialog and ApplyFollowEditActivity, whose result starts a PUT.
 * Deleting starts from a long press and a confirm dialog. Each PUT sends the whole follower list,
 * and the local cache changes only after the server answers with the quoted success string.
 */
package com.jaltetra.app.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.AuthFailureError;
import com.android.volley.ParseError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.jaltetra.app.R;
import com.jaltetra.app.base.BaseActivity;
import com.jaltetra.app.dialog.ProgressDialog;
import com.jaltetra.app.dialog.PublicAlertDialog;
import com.jaltetra.app.dialog.PublicListDialog;
import com.jaltetra.app.network.ErrResponse;
import com.jaltetra.app.network.apply.ApplyFollow;
import com.jaltetra.app.network.user.OrgMember;
import com.jaltetra.app.network.user.OrgRole;
import com.jaltetra.app.utils.GsonHandler;
import com.jaltetra.app.utils.HttpUtil;
import com.jaltetra.app.view.ToolBarView;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The activity itself is passed as the error listener of every request, so the onErrorResponse
 * override below handles network and parse failures for the role fetch and for both PUTs.
 */
public class ApplyFollowActivity extends BaseActivity implements View.OnClickListener{

    private ToolBarView mToolBar;

    private ListView mApplyFollowList;
    private View mEmptyView;
    private ApplyFollowAdapter mApplyFollowAdapter;

    /**
     * Read from the intent extras; it forms the path of every PUT, task/related/<id>.
     */
    private Long mApplyId;

    private ProgressDialog mDialog;

    /**
     * The follower list as received. It is only read, to seed and filter the cache at startup.
     */
    private List<ApplyFollow> mApplyFollows;
    /**
     * Working list that mirrors what the server holds. Every add or delete body is built from it,
     * and it changes only after a confirmed PUT.
     */
    private List<ApplyFollow> mApplyFollowsCache;
    private List<OrgMember> mOrgMembers;
    /**
     * Null until the role request succeeds. Rows resolve role names from it, so the adapter is
     * filled only after it is set.
     */
    private List<OrgRole> mOrgRoles;

    /**
     * Pairs the edit screen launched from the picker dialog with its result in onActivityResult.
     */
    private static final int REQUEST_CODE_EDIT = 1003;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_apply_follow);

        // Without extras nothing below runs, so no views are bound and no request is sent.
        Bundle extras = getIntent().getExtras();
        if(extras != null){
            mApplyId = extras.getLong("apply_id");
            mApplyFollows = (List<ApplyFollow>) extras.getSerializable("all_follows");
            mOrgMembers = (List<OrgMember>) extras.getSerializable("orgMemberlist");

            // 覆盖关注人列表，应用于构建postBody
            mApplyFollowsCache = new LinkedList<>();
            // Working on a copy lets the loop below walk mApplyFollows while removing entries from
            // the cache, without modifying the list being iterated.
            mApplyFollowsCache.addAll(mApplyFollows);
            //移除在机构成员列表中找不到的内部关注人
            for (ApplyFollow mApplyFollow : mApplyFollows) {
                // Only followers with a positive member id are looked up. Those with a null or
                // non-positive member are kept unchecked.
                if (mApplyFollow.member != null && mApplyFollow.member > 0) {
                    OrgMember mOrgMember = getMemberById(mOrgMembers, mApplyFollow.member);
                    if(mOrgMember == null){
                        mApplyFollowsCache.remove(mApplyFollow);
                    }
                }
            }
            mToolBar = (ToolBarView) findViewById(R.id.tool_bar_view);
            mToolBar.getOperator1().setOnClickListener(this);
            mApplyFollowList = (ListView) findViewById(R.id.lv_apply_follow_list);
            mEmptyView = findViewById(R.id.empty_view);
            // The empty view stands in whenever the adapter has no rows. It therefore carries the
            // loading state as well as the hint or retry text set by showEmptyView.
            mApplyFollowList.setEmptyView(mEmptyView);

            mApplyFollowAdapter = new ApplyFollowAdapter(this);
            mApplyFollowList.setAdapter(mApplyFollowAdapter);

            mDialog = new ProgressDialog(this);

            // No row is built until this answers, so the list stays empty while roles load.
            roleListRequest();
        }
    }

    @Override
    public void onClick(View v) {
        // Only the toolbar's first operator is registered with this listener, and it opens the
        // internal/external picker.
        switch (v.getId()){
            case R.id.iv_operator1:
                showSelectDialog();
                break;
            default:
                break;
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A cancelled edit changes nothing. On RESULT_OK the returned follower is sent to the
        // server at once and joins the list only when the PUT succeeds.
        if(resultCode == RESULT_OK) {
            switch (requestCode) {
                case REQUEST_CODE_EDIT:
                    // The edit screen is expected to finish with an intent whose extras hold
                    // applyFollow.
                    Bundle extras = data.getExtras();
                    ApplyFollow mApplyFollow = (ApplyFollow)extras.getSerializable("applyFollow");
                    addFollowRequest(mApplyFollow);
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Non-empty text shows that message. Null or empty shows the text view with a click that swaps
     * it back to the progress bar and sends the role request again.
     */
    private void showEmptyView(String text) {
        if (!TextUtils.isEmpty(text)) {
            mEmptyView.findViewById(R.id.empty_view_progress_bar).setVisibility(View.GONE);
            mEmptyView.findViewById(R.id.empty_view_text).setVisibility(View.VISIBLE);
            ((TextView) mEmptyView.findViewById(R.id.empty_view_text)).setText(text);
        } else {
            mEmptyView.findViewById(R.id.empty_view_progress_bar).setVisibility(View.GONE);
            mEmptyView.findViewById(R.id.empty_view_text).setVisibility(View.VISIBLE);
            ((TextView) mEmptyView.findViewById(R.id.empty_view_text)).setText("加载失败，点击重试");
            mEmptyView.findViewById(R.id.empty_view_text).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    mEmptyView.findViewById(R.id.empty_view_progress_bar).setVisibility(View.VISIBLE);
                    mEmptyView.findViewById(R.id.empty_view_text).setVisibility(View.GONE);
                    roleListRequest();
                }
            });
        }
    }

    /**
     * Both choices open the same edit screen with the cache, members and roles. Only
     * isAddOrgMember differs: true for position 0 (internal) and false for position 1 (external).
     */
    private void showSelectDialog(){
        final PublicListDialog dialog = new PublicListDialog(this);
        dialog.setItems(Arrays.asList("内部成员","外部成员"));
        dialog.setTitleText("添加关注人");
        dialog.setCancelListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        dialog.setOnItemSelectedListener(new PublicListDialog.OnItemSelectedListener() {
            @Override
            public void onItemSelected(int tag, int position, String item, Integer data) {
                Intent mIntent = new Intent(ApplyFollowActivity.this,ApplyFollowEditActivity.class);
                Bundle bundle = new Bundle();
                bundle.putSerializable("followListCache", (Serializable) mApplyFollowsCache);
                bundle.putSerializable("orgMemberlist", (Serializable) mOrgMembers);
                bundle.putSerializable("orgRolelist", (Serializable) mOrgRoles);
                // Any other position leaves isAddOrgMember unset in the bundle.
                switch (position){
                    case 0:
                        bundle.putBoolean("isAddOrgMember",true);
                        break;
                    case 1:
                        bundle.putBoolean("isAddOrgMember",false);
                        break;
                    default:
                        break;
                }
                mIntent.putExtras(bundle);
                startActivityForResult(mIntent, REQUEST_CODE_EDIT);
            }
        });
        dialog.show();
    }

    /**
     * Deletion starts only after OK. Cancel just closes the dialog and leaves the list untouched.
     */
    private void showDeleteDialog(Context mContext, final ApplyFollow follow){
        final PublicAlertDialog dialog = new PublicAlertDialog(mContext);
        dialog.setTitleText("温馨提示");
        dialog.setContentText("是否要删除这个关注人？");
        dialog.setOkListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                deleteFollowRequest(follow);
            }
        });
        dialog.setCancelListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        dialog.show();
    }

    /**
     * Linear search that compares long values, so two distinct Long objects holding the same
     * number match. A null id on either side never matches, and null is returned when nothing is
     * found.
     */
    private OrgMember getMemberById(List<OrgMember> mOrgMembersList, Long id){
        OrgMember mOrgMember = null;
        Iterator<OrgMember> iterator = mOrgMembersList.iterator();
        while (iterator.hasNext()){
            OrgMember orgMember = iterator.next();
            if(orgMember.id != null && id != null && orgMember.id.longValue() == id.longValue()){
                mOrgMember = orgMember;
                break;
            }
        }
        return mOrgMember;
    }

    /**
     * Same search as getMemberById over the given role list. The list must be non-null, since it
     * is iterated directly.
     */
    private OrgRole getRoleById(List<OrgRole> mOrgRolesList, Long id){
        OrgRole mOrgRole = null;
        Iterator<OrgRole> iterator = mOrgRolesList.iterator();
        while (iterator.hasNext()){
            OrgRole orgRole = iterator.next();
            if(orgRole.id != null && id != null && orgRole.id.longValue() == id.longValue()){
                mOrgRole = orgRole;
                break;
            }
        }
        return mOrgRole;
    }

    /**
     * Builds a comma-joined label from a member's role ids. Id 1 is labelled 管理员 without a lookup;
     * other ids are resolved through mOrgRoles and skipped when unknown. For example, roles [1, 7]
     * with role 7 named X give 管理员，X, and an empty list gives an empty string.
     */
    private String getRoleName(List<Long> roles){
        String roleName = "";
        for (int i=0;i<roles.size();i++){
            Long roleId = roles.get(i);
            // The entry at index 0 sets the label with no separator, and every later entry appends
            // with a full-width comma.
            if(i == 0){
                if(roleId != null && roleId == 1){
                    roleName = "管理员";
                }else{
                    OrgRole mOrgRole = getRoleById(mOrgRoles,roleId);
                    if(mOrgRole != null){
                        roleName = mOrgRole.name;
                    }
                }
            }else{
                if(roleId != null && roleId == 1){
                    roleName = roleName + "，管理员";
                }else{
                    OrgRole mOrgRole = getRoleById(mOrgRoles,roleId);
                    if(mOrgRole != null){
                        roleName = roleName + "，" + mOrgRole.name;
                    }
                }
            }
        }

        return roleName;
    }

    /**
     * Splits followers by kind. is_org keeps those with a positive member id; otherwise only
     * followers whose member is null are kept. A follower whose member is zero or negative falls
     * in neither list and gets no row.
     */
    private List<ApplyFollow> getFollows(List<ApplyFollow> mList, boolean is_org){
        List<ApplyFollow> mResultList = new LinkedList<>();
        for(ApplyFollow mApplyFollow : mList){
            if(is_org){
                if(mApplyFollow.member != null && mApplyFollow.member > 0){
                    mResultList.add(mApplyFollow);
                }
            }else{
                if(mApplyFollow.member == null){
                    mResultList.add(mApplyFollow);
                }
            }
        }
        return mResultList;
    }

    /**
     * Flattens the two follower groups into one list of header and follower rows. getView maps
     * each Item back to the inner or outer list by its section and row.
     */
    class ApplyFollowAdapter extends BaseAdapter {

        private Context mContext = null;
        private List<Item> mItems = null;
        private List<ApplyFollow> mInnerFollow, mOuterFollow;

        public ApplyFollowAdapter(Context mContext){
            super();
            this.mContext = mContext;
            this.mItems = new ArrayList<>();
        }

        /**
         * Rows are laid out as header 0, inner rows, header 1, outer rows, and both headers are
         * added while any follower remains. For example, 2 inner and 1 outer follower give 5 rows:
         * [S0, I0, I1, S1, O0]; no follower gives no rows, so the empty hint shows. Item.row
         * indexes the lists captured here, so this must run again after every cache change.
         */
        public void setData(){
            // Clearing before the empty check means a fully deleted list drops to zero rows, which
            // lets the ListView show its empty view.
            mItems.clear();
            if(mApplyFollowsCache.isEmpty()){
                notifyDataSetChanged();
                return;
            }
            mItems.add(new Item(Item.APPLY_FOLLOW_SECTION,0,0));
            mInnerFollow = getFollows(mApplyFollowsCache, true);
            for(int position = 0; position < mInnerFollow.size(); position++){
                mItems.add(new Item(Item.APPLY_FOLLOW_ITEM,0,position));
            }

            mItems.add(new Item(Item.APPLY_FOLLOW_SECTION,1,0));
            mOuterFollow = getFollows(mApplyFollowsCache, false);
            for(int position = 0; position < mOuterFollow.size(); position++){
                mItems.add(new Item(Item.APPLY_FOLLOW_ITEM,1,position));
            }

            notifyDataSetChanged();
        }

        @Override
        public int getCount() {
            return mItems.size();
        }

        @Override
        public Object getItem(int position) {
            // The position itself is returned in place of a data object, and nothing in this class
            // reads getItem.
            return position;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            // Each call inflates a fresh layout matching the row type and replaces convertView, so
            // a header layout is never given follower data.
            Item mItem = mItems.get(position);
            if(mItem.type == Item.APPLY_FOLLOW_SECTION){
                convertView = LayoutInflater.from(mContext).inflate(R.layout.view_apply_follow_section, null);
                if(mItem.section == 0){
                    ((TextView)convertView.findViewById(R.id.tv_apply_follow_section)).setText("内部成员");
                }else{
                    ((TextView)convertView.findViewById(R.id.tv_apply_follow_section)).setText("外部成员");
                }
            }

            if(mItem.type == Item.APPLY_FOLLOW_ITEM){
                convertView = LayoutInflater.from(mContext).inflate(R.layout.view_apply_follow_item, null);
                TextView followName = (TextView)convertView.findViewById(R.id.tv_apply_follow_name);
                TextView followRole = (TextView)convertView.findViewById(R.id.tv_apply_follow_role);
                TextView followContact = (TextView)convertView.findViewById(R.id.tv_apply_follow_contact);
                ApplyFollow mApplyFollow;
                // Inner rows show the member's own name, roles and email from the member list. If
                // the member is not found, the texts stay as inflated.
                if(mItem.section == 0){
                    mApplyFollow = mInnerFollow.get(mItem.row);
                    OrgMember mOrgMember = getMemberById(mOrgMembers,mApplyFollow.member);
                    if(mOrgMember != null){
                        followName.setText(mOrgMember.name);
                        followRole.setText(getRoleName(mOrgMember.roles));
                        followContact.setText(mOrgMember.email);
                    }
                }else{
                    // Outer rows use the follower's own fields: one role looked up by id, and the
                    // phone number when present, otherwise the email.
                    mApplyFollow = mOuterFollow.get(mItem.row);
                    followName.setText(mApplyFollow.name);
                    OrgRole mOrgRole = getRoleById(mOrgRoles, mApplyFollow.role);
                    followRole.setText(mOrgRole != null ? mOrgRole.name : "");
                    followContact.setText(!TextUtils.isEmpty(mApplyFollow.tel) ? mApplyFollow.tel : mApplyFollow.email);
                }

                // Returning false leaves the long press unconsumed after the delete dialog opens.
                convertView.findViewById(R.id.ll_apply_student_detail_list_item).setOnLongClickListener(new View.OnLongClickListener() {
                    @Override
                    public boolean onLongClick(View v) {
                        showDeleteDialog(mContext,mApplyFollow);
                        return false;
                    }
                });
            }

            return convertView;
        }

        /**
         * Row descriptor. type picks header or follower, section is 0 for inner and 1 for outer,
         * and row indexes the matching follower list (0 for headers).
         */
        class Item {
            public int type;
            public int section;
            public int row;

            public static final int APPLY_FOLLOW_SECTION = 0;
            public static final int APPLY_FOLLOW_ITEM = 1;

            public Item(int type,int section,int row){
                this.type = type;
                this.section = section;
                this.row = row;
            }

        }

    }

    /**
     * GET of the organisation roles. Success with followers fills the adapter; success with none
     * shows the add hint. A failure, including a body that is not a JSON array, ends in
     * onErrorResponse and the retry text.
     */
    private void roleListRequest() {

        StringRequest request = new StringRequest(Request.Method.GET,
                HttpUtil.getUrl(this, "role", null),
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(final String response) {
                        Log.v(TAG, "onResponse = " + response);
                        try {
                            JSONArray array = new JSONArray(response);
                            mOrgRoles = GsonHandler.getInstance().parseJson2List(array, OrgRole.class);
                            if(mOrgRoles != null && mApplyFollowsCache != null && mApplyFollowsCache.size() > 0){
                                mApplyFollowAdapter.setData();
                            }else{
                                showEmptyView("无关注人，点击右上角“＋”号添加");
                            }
                        }catch (Exception e){
                            e.printStackTrace();
                            // Parse failures go through the same path as network errors, so the
                            // retry text appears in either case.
                            onErrorResponse(new ParseError(e));
                        }
                    }
                }, this){
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                // All three requests take their headers from getHeader.
                return getHeader();
            }
        };

        // When the request cannot be queued, the retry text shows at once instead of waiting for a
        // response.
        if(!HttpUtil.addRequest(this, request)){
            showEmptyView(null);
        }
    }

    /**
     * The PUT body lists every follower, not just the new one. It is built from a copy, so the
     * cache stays unchanged until the server confirms.
     */
    private void addFollowRequest(final ApplyFollow follow){

        List<ApplyFollow> tempApplyFollows = new ArrayList<>();
        tempApplyFollows.addAll(mApplyFollowsCache);
        tempApplyFollows.add(follow);
        final JSONObject relateObj = new JSONObject();
        try {
            JSONArray mArray = new JSONArray();
            for (ApplyFollow mApplyFollow : tempApplyFollows) {
                Map<String, Object> followMap = new HashMap<>();
                // Internal followers are sent by member id alone. External ones carry role and
                // name, plus tel and email only when non-empty; an outer follower with an empty
                // tel therefore sends role, name and email.
                if(mApplyFollow.member != null && mApplyFollow.member > 0){
                    followMap.put("member", mApplyFollow.member);
                }else{
                    followMap.put("role", mApplyFollow.role);
                    followMap.put("name", mApplyFollow.name);
                    if(!TextUtils.isEmpty(mApplyFollow.tel)){
                        followMap.put("tel", mApplyFollow.tel);
                    }
                    if(!TextUtils.isEmpty(mApplyFollow.email)){
                        followMap.put("email", mApplyFollow.email);
                    }
                }
                JSONObject mObject = new JSONObject(followMap);
                mArray.put(mObject);
            }
            relateObj.put("related_user",mArray);
        }catch (JSONException e) {
            e.printStackTrace();
        }
        Log.v(TAG,"body = "+relateObj.toString());

        StringRequest request = new StringRequest(Request.Method.PUT,
                HttpUtil.getUrl(this, "task/related/" + mApplyId.toString(), null),
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(final String response) {
                        Log.v(TAG, "onResponse = " + response);
                        mDialog.dismiss();

                        // The body is compared with the JSON string literal "success", quotes
                        // included. Any other successful body only dismisses the dialog and
                        // changes nothing.
                        if(response.equals("\"success\"")){
                            mApplyFollowsCache.add(follow);
                            mApplyFollowAdapter.setData();
                            // RESULT_OK tells the caller the followers changed, and it stays set
                            // for the rest of the activity.
                            setResult(Activity.RESULT_OK);
                        }
                    }
                }, this){
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                return getHeader();
            }

            @Override
            public byte[] getBody() throws AuthFailureError {
                // The JSON text is sent as the raw request body, encoded in the platform's default
                // charset.
                return relateObj.toString().getBytes();
            }
        };

        // The progress dialog shows only if the request was queued. It is dismissed in the
        // listener or in onErrorResponse.
        if(HttpUtil.addRequest(this, request)) {
            mDialog.show();
        }
    }

    /**
     * Mirrors addFollowRequest. The body is the cache without this follower, and the cache loses
     * it only after the server confirms.
     */
    private void deleteFollowRequest(final ApplyFollow follow){

        List<ApplyFollow> tempApplyFollows = new ArrayList<>();
        tempApplyFollows.addAll(mApplyFollowsCache);
        tempApplyFollows.remove(follow);

        final JSONObject relateObj = new JSONObject();
        try {
            JSONArray mArray = new JSONArray();
            for (ApplyFollow mApplyFollow : tempApplyFollows) {
                Map<String, Object> followMap = new HashMap<>();
                if(mApplyFollow.member != null && mApplyFollow.member > 0){
                    followMap.put("member", mApplyFollow.member);
                }else{
                    followMap.put("role", mApplyFollow.role);
                    followMap.put("name", mApplyFollow.name);
                    if(!TextUtils.isEmpty(mApplyFollow.tel)){
                        followMap.put("tel", mApplyFollow.tel);
                    }
                    if(!TextUtils.isEmpty(mApplyFollow.email)){
                        followMap.put("email", mApplyFollow.email);
                    }
                }
                JSONObject mObject = new JSONObject(followMap);
                mArray.put(mObject);
            }
            relateObj.put("related_user",mArray);
        }catch (JSONException e) {
            e.printStackTrace();
        }
        Log.v(TAG,"body = "+relateObj.toString());

        StringRequest request = new StringRequest(Request.Method.PUT,
                HttpUtil.getUrl(this, "task/related/" + mApplyId.toString(), null),
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(final String response) {
                        Log.v(TAG, "onResponse = " + response);
                        mDialog.dismiss();

                        if(response.equals("\"success\"")){
                            mApplyFollowsCache.remove(follow);
                            mApplyFollowAdapter.setData();
                            setResult(Activity.RESULT_OK);

                            // setData has already cleared the rows. This replaces any loading or
                            // retry text in the empty view with the add hint.
                            if(mApplyFollowsCache.size() == 0){
                                showEmptyView("无关注人，点击右上角“＋”号添加");
                            }
                        }
                    }
                }, this){
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                return getHeader();
            }

            @Override
            public byte[] getBody() throws AuthFailureError {
                return relateObj.toString().getBytes();
            }
        };

        if(HttpUtil.addRequest(this, request)) {
            mDialog.show();
        }
    }

    /**
     * Besides the base handling, this switches the empty view to the retry text and hides the
     * progress dialog. The retry text is visible only while the list has no rows.
     */
    @Override
    public void onErrorResponse(VolleyError error) {
        super.onErrorResponse(error);
        showEmptyView(null);
        mDialog.dismiss();
    }

    @Override
    public void handleErrorResponse(ErrResponse errResponse) {
        if(errResponse.message != null && errResponse.message.contains("Organization member is not allowed to added as outer member")){
            Toast.makeText(this, "此账号为机构内成员，不能添加为外部成员",Toast.LENGTH_LONG).show();
        }else if(errResponse.message != null && errResponse.message.contains("You have no privilege to access task")){
            Toast.makeText(this, "你已被移除关注人列表，无权进行此操作",Toast.LENGTH_LONG).show();
        }else{
            super.handleErrorResponse(errResponse);
        }
    }
}
