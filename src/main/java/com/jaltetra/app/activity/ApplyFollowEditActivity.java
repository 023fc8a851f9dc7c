/*
 * Lets the user define one new follower and returns it to the caller as an ApplyFollow. The
 * follower is either an organization member picked from role-filtered lists or an outside contact
 * typed in by hand. onCreate reads the mode flag, the cached follower list, the members and the
 * roles from the intent extras, and shows only the matching inner or outer section. Role and
 * member picks go through showListSelect to a list screen and come back in onActivityResult, which
 * writes them into mApplyFollow and marks the screen edited. Save validates the input, rejects a
 * follower already in the cache and finishes with RESULT_OK.
 */
package com.jaltetra.app.activity;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.jaltetra.app.R;
import com.jaltetra.app.base.BaseActivity;
import com.jaltetra.app.dialog.PublicAlertDialog;
import com.jaltetra.app.model.SelectResult;
import com.jaltetra.app.model.search.FilterKey;
import com.jaltetra.app.network.apply.ApplyFollow;
import com.jaltetra.app.network.user.OrgMember;
import com.jaltetra.app.network.user.OrgRole;
import com.jaltetra.app.utils.StringUtil;
import com.jaltetra.app.view.ToolBarView;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class ApplyFollowEditActivity extends BaseActivity implements View.OnClickListener {

    /**
     * One request code serves every list pick; the tag in the returned SelectResult tells which
     * field is being filled.
     */
    private static final int REQUEST_CODE_SELECT_LIST = 1005;

    /**
     * True selects the inner organization-member form and false the outer contact form; it comes
     * from the "isAddOrgMember" extra and never changes afterwards.
     */
    private boolean isAddOrgMember;
    /**
     * Set after any list selection returns; onBackPressed uses it to decide whether to show the
     * discard prompt.
     */
    private boolean isEdited;

    /**
     * Followers the caller already holds, used only for the duplicate check on save.
     */
    private List<ApplyFollow> mApplyFollowsCache;

    private ApplyFollow mApplyFollow;

    private List<OrgMember> mOrgMembers;
    private List<OrgRole> mOrgRoles;

    /**
     * Role id picked in the inner form, used to filter the member list; it stays null until a role
     * is chosen.
     */
    private Integer mCurrentRoleKey;

    // inner
    private TextView mFollowInnerRoleTv;
    private TextView mFollowInnerNameTv;

    // outer
    private TextView mFollowOuterRoleTv;
    private EditText mFollowOuterNameEt;
    private EditText mFollowOuterTelEt;
    private EditText mFollowOuterEmailEt;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.setSupportSwipeBack(false);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_apply_follow_edit);

        // If the intent has no extras, no views or click listeners are set up and every field
        // stays null.
        Bundle bundle = getIntent().getExtras();
        if (bundle != null) {
            isAddOrgMember = bundle.getBoolean("isAddOrgMember");
            mApplyFollowsCache = (List<ApplyFollow>) bundle.getSerializable("followListCache");

            mOrgMembers = (List<OrgMember>) bundle.getSerializable("orgMemberlist");
            mOrgRoles = (List<OrgRole>) bundle.getSerializable("orgRolelist");

            mApplyFollow = new ApplyFollow();

            ((ToolBarView) findViewById(R.id.tool_bar_view)).getBack().setOnClickListener(this);
            ((ToolBarView) findViewById(R.id.tool_bar_view)).getOperator1().setOnClickListener(this);

            // Only one form's views are looked up, so the other form's fields stay null; onClick
            // and onActivityResult branch on the same flag or tag before using them.
            if (isAddOrgMember) {
                mFollowInnerRoleTv = (TextView) findViewById(R.id.tv_apply_follow_inner_role);
                mFollowInnerNameTv = (TextView) findViewById(R.id.tv_apply_follow_inner_name);

                findViewById(R.id.ll_apply_follow_inner_role).setOnClickListener(this);
                findViewById(R.id.ll_apply_follow_inner_name).setOnClickListener(this);

                findViewById(R.id.ll_apply_follow_inner).setVisibility(View.VISIBLE);
                findViewById(R.id.ll_apply_follow_outer).setVisibility(View.GONE);

            } else {
                mFollowOuterRoleTv = (TextView) findViewById(R.id.tv_apply_follow_outer_role);
                mFollowOuterNameEt = (EditText) findViewById(R.id.et_apply_follow_outer_name);
                mFollowOuterTelEt = (EditText) findViewById(R.id.et_apply_follow_outer_tel);
                mFollowOuterEmailEt = (EditText) findViewById(R.id.et_apply_follow_outer_email);

                findViewById(R.id.ll_apply_follow_outer_role).setOnClickListener(this);

                findViewById(R.id.ll_apply_follow_inner).setVisibility(View.GONE);
                findViewById(R.id.ll_apply_follow_outer).setVisibility(View.VISIBLE);
            }
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.iv_back:
                onBackPressed();
                break;
            case R.id.iv_operator1:
                // The inner form only needs a chosen name, because member and role come from list
                // picks. The outer form checks role, then name, then requires a phone or an email,
                // and validates the format of whichever is filled. For example, an empty phone
                // with a filled email passes only if StringUtil.isEmail accepts it.
                if (isAddOrgMember) {
                    if (TextUtils.isEmpty(mFollowInnerNameTv.getText().toString().trim())) {
                        Toast.makeText(this, "姓名不能为空", Toast.LENGTH_SHORT).show();
                        return;
                    }
                } else {
                    if (TextUtils.isEmpty(mFollowOuterRoleTv.getText().toString().trim())) {
                        Toast.makeText(this, "角色不能为空", Toast.LENGTH_SHORT).show();
                        return;
                    }

                    if (TextUtils.isEmpty(mFollowOuterNameEt.getText().toString().trim())) {
                        Toast.makeText(this, "姓名不能为空", Toast.LENGTH_SHORT).show();
                        return;
                    }

                    String tel = mFollowOuterTelEt.getText().toString().trim();
                    String email = mFollowOuterEmailEt.getText().toString().trim();

                    if (TextUtils.isEmpty(tel) && TextUtils.isEmpty(email)) {
                        Toast.makeText(this, "手机和邮箱必填一项", Toast.LENGTH_SHORT).show();
                        return;
                    }

                    if (!TextUtils.isEmpty(tel) && !StringUtil.isMobileNumber(tel)) {
                        Toast.makeText(this, "手机号格式错误，请检查", Toast.LENGTH_SHORT).show();
                        return;
                    }

                    if (!TextUtils.isEmpty(email) && !StringUtil.isEmail(email)) {
                        Toast.makeText(this, "邮箱格式错误，请检查", Toast.LENGTH_SHORT).show();
                        return;
                    }

                    // The outer text fields are copied into the follower only after every check
                    // has passed.
                    mApplyFollow.name = mFollowOuterNameEt.getText().toString().trim();
                    mApplyFollow.tel = tel;
                    mApplyFollow.email = email;
                }

                // 是否已经存在
                boolean isExist = false;
                // Each cached item is compared on one key: the member id if both sides have one,
                // otherwise the phone if both are non-empty, otherwise the email. So a cached
                // member 7 matches a new member 7, and when both sides have members their phones
                // are never compared.
                for (ApplyFollow item : mApplyFollowsCache) {
                    if (item.member != null && mApplyFollow.member != null) {
                        if (item.member == mApplyFollow.member.longValue()) {
                            isExist = true;
                            break;
                        }
                    } else if (!TextUtils.isEmpty(item.tel) && !TextUtils.isEmpty(mApplyFollow.tel)) {
                        if (item.tel.equals(mApplyFollow.tel)) {
                            isExist = true;
                            break;
                        }
                    } else if (!TextUtils.isEmpty(item.email) && !TextUtils.isEmpty(mApplyFollow.email)) {
                        if (item.email.equals(mApplyFollow.email)) {
                            isExist = true;
                            break;
                        }
                    }
                }

                if (isExist) {
                    Toast.makeText(this, "关注人已经存在", Toast.LENGTH_SHORT).show();
                    return;
                }

                // The caller receives the new follower under "applyFollow"; the cache list is not
                // changed here.
                Intent data = new Intent();
                Bundle bundle = new Bundle();
                bundle.putSerializable("applyFollow", mApplyFollow);
                data.putExtras(bundle);

                setResult(RESULT_OK, data);
                finish();

                break;

            case R.id.ll_apply_follow_inner_role:
                // Inner roles are those in group 1 and outer roles those in group 2 (see
                // getRoles).
                showListSelect(v.getId(), "角色", getRoles(mOrgRoles, true));
                break;

            case R.id.ll_apply_follow_inner_name:
                // Members are listed per role, so a role must be chosen before the name row can
                // open.
                if (mCurrentRoleKey == null) {
                    Toast.makeText(this, "请选择角色", Toast.LENGTH_SHORT).show();
                } else {
                    showListSelect(v.getId(), "姓名", getMembersByRole(mOrgMembers, mCurrentRoleKey.longValue()));
                }
                break;

            case R.id.ll_apply_follow_outer_role:
                showListSelect(v.getId(), "角色", getRoles(mOrgRoles, false));
                break;
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A cancelled pick leaves all fields and isEdited unchanged.
        if (resultCode != RESULT_OK) return; // 不正常

        switch (requestCode) {
            case REQUEST_CODE_SELECT_LIST:
                SelectResult result = (SelectResult) data.getExtras().getSerializable("selectResult");

                Log.v(TAG, result.tag + " " + result.index + " " + result.key + " " + result.vaule);
                // The tag is the view id of the clicked row, as sent by showListSelect, and tells
                // which field the pick belongs to.
                switch (result.tag) {
                    case R.id.ll_apply_follow_inner_role:
                        // Keys travel as ints in FilterKey and are widened back to long for
                        // ApplyFollow.
                        mCurrentRoleKey = result.key;

                        mFollowInnerRoleTv.setText(result.vaule);
                        // Clearing the name makes save fail until a member is picked under the new
                        // role.
                        mFollowInnerNameTv.setText("");
                        break;

                    case R.id.ll_apply_follow_inner_name:
                        mFollowInnerNameTv.setText(result.vaule);
                        mApplyFollow.member = result.key.longValue();
                        break;

                    case R.id.ll_apply_follow_outer_role:
                        mFollowOuterRoleTv.setText(result.vaule);
                        mApplyFollow.role = result.key.longValue();
                        break;
                }

                isEdited = true;
                break;
        }
    }

    @Override
    public void onBackPressed() {
        // With no edits the screen just finishes. With edits, OK in the dialog finishes and cancel
        // keeps the screen open. Neither path sets a result.
        if (isEdited) {
            final PublicAlertDialog dialog = new PublicAlertDialog(this);
            dialog.setTitleText("温馨提示");
            dialog.setContentText("是否要放弃已编辑的信息？");
            dialog.setOkListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog.dismiss();
                    finish();
                }
            });
            dialog.setCancelListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog.dismiss();
                }
            });
            dialog.show();

        } else {
            finish();
        }

    }

    /**
     * Each entry's key is the role id narrowed to int, and both text fields hold the role name;
     * roles in groups other than 1 and 2 never appear.
     */
    private List<FilterKey> getRoles(List<OrgRole> roles, boolean is_org) {
        List<FilterKey> result = new ArrayList<>();
        for (OrgRole role : roles) {
            if (is_org && role.group == 1) {
                result.add(new FilterKey(role.id.intValue(), role.name, role.name));
            }

            if (!is_org && role.group == 2) {
                result.add(new FilterKey(role.id.intValue(), role.name, role.name));
            }
        }
        return result;
    }

    /**
     * A member is added at most once, because the labeled continue moves to the next member on the
     * first match. For example, roles [3,5,5] with role_id 5 give one entry. A null role_id gives
     * an empty list.
     */
    private List<FilterKey> getMembersByRole(List<OrgMember> members, Long role_id) {
        List<FilterKey> result = new ArrayList<>();
        nextMember:
        for (OrgMember member : members) {
            for (Long role : member.roles) {
                if (role_id != null && role == role_id.longValue()) {
                    result.add(new FilterKey(member.id.intValue(), member.name, member.name));
                    continue nextMember;
                }
            }
        }
        return result;
    }

    private void showListSelect(int tag, String title, List<?> items) {
        // A null or empty list opens nothing and shows no message, so clicking a role row or a
        // name row with nothing to list does nothing.
        if (items != null && items.size() > 0) {
            Intent intent = new Intent(this, ListSelectActivity.class);

            Bundle bundle = new Bundle();

            bundle.putInt("tag", tag);
            bundle.putString("title", title);
            bundle.putSerializable("items", (Serializable) items);

            intent.putExtras(bundle);

            startActivityForResult(intent, REQUEST_CODE_SELECT_LIST);
        }
    }

}
