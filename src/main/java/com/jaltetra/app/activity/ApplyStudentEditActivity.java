/*
 * Lets the user create a new student record or edit an existing one, depending on whether a
 * StudentLite arrives in the launching intent under "studentLite". The text fields, the list
 * pickers, the date picker, the two-step state-then-city dialogs and the remark editor all write
 * into one shared StudentLite, mStudentPost. Save validates the form and sends either a POST to
 * task/createStudent or a PUT to task/saveStudent/{id}. Server calls go through Volley with this
 * activity as error listener, so onErrorResponse closes the progress dialog on any failure. A
 * successful save finishes with RESULT_OK, and an update also returns the server's StudentLite.
 */
package com.jaltetra.app.activity;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.StringRequest;
import com.fourmob.datetimepicker.date.DatePickerDialog;
import com.jaltetra.app.R;
import com.jaltetra.app.base.BaseFragmentActivity;
import com.jaltetra.app.dialog.ProgressDialog;
import com.jaltetra.app.dialog.PublicAlertDialog;
import com.jaltetra.app.dialog.PublicListDialog;
import com.jaltetra.app.model.SelectResult;
import com.jaltetra.app.model.search.FilterKey;
import com.jaltetra.app.network.apply.StudentLite;
import com.jaltetra.app.network.location.City;
import com.jaltetra.app.network.location.State;
import com.jaltetra.app.network.user.OrgMember;
import com.jaltetra.app.utils.ComUtil;
import com.jaltetra.app.utils.ConstUtil;
import com.jaltetra.app.utils.GsonHandler;
import com.jaltetra.app.utils.HttpUtil;
import com.jaltetra.app.utils.SpHandler;
import com.jaltetra.app.utils.StringUtil;
import com.jaltetra.app.view.ToolBarView;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as click, list-dialog and date listener for its own views and dialogs, so each callback
 * branches on a view id or a tag.
 */
public class ApplyStudentEditActivity extends BaseFragmentActivity implements
		View.OnClickListener, PublicListDialog.OnItemSelectedListener,
		DatePickerDialog.OnDateSetListener {

	/**
	 * Set once in onCreate; decides whether save builds a create or an update request.
	 */
	private static final int APPLY_STUDENT_MODE_ADD = 0;
	private static final int APPLY_STUDENT_MODE_EDIT = 1;
	
	/**
	 * Request codes for startActivityForResult; onActivityResult branches on them to tell remark
	 * text results from list selections.
	 */
	private static final int REQUEST_CODE_EDIT_TEXT = 1004;
	private static final int REQUEST_CODE_SELECT_LIST = 1005;

	private EditText mStudentNameEt;
	private EditText mStudentFirstNameEt;
	private EditText mStudentLastNameEt;
	private EditText mStudentPassportEt;
	private EditText mStudentEmailEt;
	private EditText mStudentTelEt;
	private EditText mStudentSkypeEt;
	private EditText mStudentWechatEt;
	private EditText mStudentCurSchoolEt;
	private EditText mStudentCurGradeEt;
	private EditText mStudentScoreEt;
	private TextView mStudentGenderTv;
	private TextView mStudentDobTv;
	private TextView mStudentDistrictTv;
	private TextView mStudentCreateTv;
	private TextView mStudentRemarkTv;
	private CheckBox mStudentTransferCb;

	/**
	 * Single model that every input writes into: in edit mode it is the deserialized object from
	 * the intent extras, in add mode a fresh one.
	 */
	private StudentLite mStudentPost;
	private int mMode;

	private ProgressDialog mDialog;
	/**
	 * Filled by memberListRequest and stays null until that response parses, which the creator
	 * picker checks before opening.
	 */
	private List<OrgMember> mOrgMemberList;
	/**
	 * Kept in the same order as the dialog items built from them, so the index given to
	 * onItemSelected picks the matching element.
	 */
	private List<State> mStateList;
	private List<City> mCityList;
	/**
	 * Holds the state chosen in the first dialog until a city is picked, because the city request
	 * is asynchronous and the state is stored on the model only together with the city.
	 */
	private State mPickedState;

	/**
	 * Set by the select-list, remark, date and district callbacks and read by onBackPressed to
	 * decide whether to ask before leaving; typing in the text fields does not set it.
	 */
	private boolean isEdited;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.setSupportSwipeBack(false);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_apply_student_edit);

		// A missing bundle or extra leaves this null, which selects add mode below.
		StudentLite mStudentLite = null;
		Bundle bundle = getIntent().getExtras();
		if (bundle != null) {
			mStudentLite = (StudentLite) bundle.getSerializable("studentLite");
		}

		((ToolBarView) findViewById(R.id.tool_bar_view)).getBack()
				.setOnClickListener(this);
		((ToolBarView) findViewById(R.id.tool_bar_view)).getOperator1()
				.setOnClickListener(this);
		findViewById(R.id.ll_student_gender).setOnClickListener(this);
		findViewById(R.id.ll_student_dob).setOnClickListener(this);
		findViewById(R.id.ll_student_district).setOnClickListener(this);
		findViewById(R.id.ll_student_create_member).setOnClickListener(this);
		findViewById(R.id.ll_student_remark).setOnClickListener(this);

		mStudentNameEt = (EditText) findViewById(R.id.et_student_name);
		mStudentFirstNameEt = (EditText) findViewById(R.id.et_student_first_name);
		mStudentLastNameEt = (EditText) findViewById(R.id.et_student_last_name);
		mStudentPassportEt = (EditText) findViewById(R.id.et_student_passport);
		mStudentEmailEt = (EditText) findViewById(R.id.et_student_email);
		mStudentTelEt = (EditText) findViewById(R.id.et_student_tel);
		mStudentSkypeEt = (EditText) findViewById(R.id.et_student_skype);
		mStudentWechatEt = (EditText) findViewById(R.id.et_student_wechat);
		mStudentCurSchoolEt = (EditText) findViewById(R.id.et_student_current_school);
		mStudentCurGradeEt = (EditText) findViewById(R.id.et_student_current_grade);
		mStudentScoreEt = (EditText) findViewById(R.id.et_student_score);
		mStudentGenderTv = (TextView) findViewById(R.id.tv_student_gender);
		mStudentDobTv = (TextView) findViewById(R.id.tv_student_dob);
		mStudentDistrictTv = (TextView) findViewById(R.id.tv_student_district);
		mStudentCreateTv = (TextView) findViewById(R.id.tv_student_create_member);
		mStudentRemarkTv = (TextView) findViewById(R.id.tv_student_remark);
		mStudentTransferCb = (CheckBox) findViewById(R.id.cb_student_transfer);

		mDialog = new ProgressDialog(this);

		if (mStudentLite != null) {
			mMode = APPLY_STUDENT_MODE_EDIT;
			mStudentPost = mStudentLite;
			((ToolBarView) findViewById(R.id.tool_bar_view)).getTitle()
					.setText("编辑学生");

			// The extra-fields group is shown only when editing, matching that only the update
			// request sends passport, contact, school, grade and score.
			findViewById(R.id.ll_student_edit_layout).setVisibility(View.VISIBLE);

			mStudentNameEt.setText(mStudentPost.chinese_name);
			mStudentFirstNameEt.setText(mStudentPost.first_name);
			mStudentLastNameEt.setText(mStudentPost.last_name);
			mStudentPassportEt.setText(mStudentPost.passport);
			mStudentEmailEt.setText(mStudentPost.email);
			mStudentTelEt.setText(mStudentPost.phone);
			mStudentSkypeEt.setText(mStudentPost.skype);
			mStudentWechatEt.setText(mStudentPost.wechat);
			mStudentCurSchoolEt.setText(mStudentPost.current_school);
			mStudentCurGradeEt.setText(mStudentPost.current_grade);
			mStudentScoreEt.setText(mStudentPost.language_score);
			// Gender is stored as an int and the map is keyed by its string form, so gender 1
			// looks up key "1"; a code with no entry gives null and leaves the label empty, which
			// save then rejects.
			mStudentGenderTv.setText(ConstUtil.genderMap().get(mStudentPost.gender + ""));
			mStudentDobTv.setText(mStudentPost.dob);
			mStudentRemarkTv.setText(!TextUtils.isEmpty(mStudentPost.remark) ? mStudentPost.remark
					: "例如：中介机构信息等");

			// Either name may be empty, so the joined text can carry a lone leading or trailing
			// space; name is assumed non-null whenever its state or city is set.
			String stateName = "";
			if (mStudentPost.state_province != null
					&& !TextUtils.isEmpty(mStudentPost.state_province.name.zh_CN)) {
				stateName = mStudentPost.state_province.name.zh_CN;
			}

			String cityName = "";
			if (mStudentPost.city != null
					&& !TextUtils.isEmpty(mStudentPost.city.name.zh_CN)) {
				cityName = mStudentPost.city.name.zh_CN;
			}

			mStudentDistrictTv.setText(stateName + " " + cityName);
			// The model keeps the flag as an int; only 1 shows as checked.
			mStudentTransferCb.setChecked(mStudentPost.transfer_student == 1);
		} else {
			mMode = APPLY_STUDENT_MODE_ADD;
			mStudentPost = new StudentLite();
			// New students default their creator to the member id stored in shared preferences;
			// the creator label is filled in later, when the member list arrives.
			mStudentPost.create_member = SpHandler.getInstance(this).getLong("user_org_member_id");
			((ToolBarView) findViewById(R.id.tool_bar_view)).getTitle()
					.setText("添加学生");

			findViewById(R.id.ll_student_edit_layout).setVisibility(View.GONE);
		}

		// Runs last because its response looks up mStudentPost.create_member, which both branches
		// have set by now. It shows no progress dialog, so the form stays usable while it loads.
		memberListRequest();
	}

	/**
	 * Dispatches on view id: back, save, and the picker rows for gender, birth date, district,
	 * creator and remark.
	 */
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.iv_back:
			onBackPressed();
			break;

		case R.id.iv_operator1:
			// Checks run in order and the first failure shows a toast and stops, so nothing is
			// sent. Gender and birth date are checked through their labels, while the district is
			// checked on the model because it is set only after both a state and a city are
			// chosen.
			if (TextUtils.isEmpty(mStudentNameEt.getText().toString().trim())) {
				Toast.makeText(ApplyStudentEditActivity.this, "中文姓名不能为空",
						Toast.LENGTH_SHORT).show();
			} else if (TextUtils.isEmpty(mStudentFirstNameEt.getText().toString()
					.trim())) {
				Toast.makeText(ApplyStudentEditActivity.this, "拼音名不能为空",
						Toast.LENGTH_SHORT).show();
			} else if (TextUtils.isEmpty(mStudentLastNameEt.getText().toString()
					.trim())) {
				Toast.makeText(ApplyStudentEditActivity.this, "拼音姓不能为空",
						Toast.LENGTH_SHORT).show();
			} else if (TextUtils.isEmpty(mStudentGenderTv.getText().toString()
					.trim())) {
				Toast.makeText(ApplyStudentEditActivity.this, "性别不能为空",
						Toast.LENGTH_SHORT).show();
			} else if (TextUtils.isEmpty(mStudentDobTv.getText().toString()
					.trim())) {
				Toast.makeText(ApplyStudentEditActivity.this, "生日不能为空",
						Toast.LENGTH_SHORT).show();
			} else if (mStudentPost.state_province == null
					|| mStudentPost.city == null) {
				Toast.makeText(ApplyStudentEditActivity.this, "地区不能为空",
						Toast.LENGTH_SHORT).show();
			} else {
				// Only the fields common to both modes are copied here; the add request sends no
				// passport, contact or school fields.
				mStudentPost.chinese_name = mStudentNameEt.getText().toString()
						.trim();
				mStudentPost.first_name = mStudentFirstNameEt.getText()
						.toString().trim();
				mStudentPost.last_name = mStudentLastNameEt.getText()
						.toString().trim();
				mStudentPost.transfer_student = mStudentTransferCb.isChecked() ? 1 : 0;

				if (mMode == APPLY_STUDENT_MODE_ADD) {
					studentCreateRequest(mStudentPost);
				} else {
					// Phone and email are optional but, when present, must pass the StringUtil
					// format checks before any further field is copied or sent.
					String phone = mStudentTelEt.getText().toString().trim();
					if (!TextUtils.isEmpty(phone)
							&& !StringUtil.isMobileNumber(phone)) {
						Toast.makeText(ApplyStudentEditActivity.this,
								"手机号格式错误，请检查", Toast.LENGTH_SHORT).show();
					} else {
						String email = mStudentEmailEt.getText().toString()
								.trim();
						if (!TextUtils.isEmpty(email)
								&& !StringUtil.isEmail(email)) {
							Toast.makeText(ApplyStudentEditActivity.this,
									"邮箱格式错误，请检查", Toast.LENGTH_SHORT).show();
						} else {
							mStudentPost.passport = mStudentPassportEt
									.getText().toString().trim();
							mStudentPost.email = mStudentEmailEt.getText()
									.toString().trim();
							mStudentPost.phone = mStudentTelEt.getText()
									.toString().trim();
							mStudentPost.skype = mStudentSkypeEt.getText()
									.toString().trim();
							mStudentPost.wechat = mStudentWechatEt.getText()
									.toString().trim();
							mStudentPost.current_school = mStudentCurSchoolEt
									.getText().toString().trim();
							mStudentPost.current_grade = mStudentCurGradeEt
									.getText().toString().trim();
							mStudentPost.language_score = mStudentScoreEt
									.getText().toString().trim();
							// The id comes from the object passed in at start, so it is the id of
							// the student being edited.
							studentUpdateRequest(mStudentPost, mStudentPost.id);
						}
					}
				}
			}
			break;

		case R.id.ll_student_gender:
			// The map's values become the items; the chosen value is mapped back to its key in
			// onActivityResult.
			showListSelect(v.getId(), "性别", Arrays.asList(ConstUtil.genderMap().values().toArray()));
			break;

		case R.id.ll_student_dob:
			// The picker opens on today's date, not on the stored birth date.
			Calendar calendar = Calendar.getInstance();
			DatePickerDialog datePickerDialog = DatePickerDialog.newInstance(
					ApplyStudentEditActivity.this, calendar.get(Calendar.YEAR),
					calendar.get(Calendar.MONTH),
					calendar.get(Calendar.DAY_OF_MONTH), false);
			datePickerDialog.show(getSupportFragmentManager(), null);
			break;

		case R.id.ll_student_district:
			// Starts the state-then-city flow: states load and show in a dialog with tag 0, and
			// picking one loads its cities into a dialog with tag 1. The id 5 is passed as given.
			stateRequest(5);
			break;

		case R.id.ll_student_create_member:
			// the member list is loaded asynchronously and may not be available yet
			if (mOrgMemberList == null) {
				break;
			}
			// Each member becomes a FilterKey whose key is the member id, read back as
			// selectResult.key when the selection returns.
			List<FilterKey> memberList = new ArrayList<>();
			for (OrgMember member : mOrgMemberList) {
				FilterKey filterKey = new FilterKey(member.id.intValue(), member.name, member.name);
				memberList.add(filterKey);
			}
			showListSelect(v.getId(), "销售人员", memberList);
			break;

		case R.id.ll_student_remark: {
			// TextEditActivity gets the current remark and returns the edited text as
			// edit_text_result.
			Intent intent = new Intent(ApplyStudentEditActivity.this, TextEditActivity.class);
			intent.putExtra("title", "备注信息");
			intent.putExtra("text", mStudentPost.remark);
			intent.putExtra("tip", "提示：填写中介机构信息等备注信息！");
			startActivityForResult(intent, REQUEST_CODE_EDIT_TEXT);
			break;
		}

		default:
			break;
		}
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Cancelled results are ignored; a RESULT_OK result is expected to carry data with the
		// extras read below.
		if (resultCode == RESULT_OK) {
			switch (requestCode) {
			case REQUEST_CODE_SELECT_LIST:
				SelectResult selectResult = (SelectResult) data.getExtras().getSerializable("selectResult");
				Log.v(TAG, selectResult.tag + " " + selectResult.index + " " + selectResult.key + " " + selectResult.vaule);
				// The tag echoes the view id passed to showListSelect and tells which row the
				// choice belongs to.
				switch (selectResult.tag) {
				case R.id.ll_student_gender:
					mStudentGenderTv.setText(selectResult.vaule);
					// The label shows the value, and the model gets the key found by a reverse
					// lookup in the same map, parsed as an int.
					mStudentPost.gender = Integer.parseInt(ComUtil.getKeyByValue(selectResult.vaule, ConstUtil.genderMap()));
					break;
				case R.id.ll_student_create_member:
					// The label changes only if the id matches a loaded member; mOrgMemberList is
					// non-null here because the creator picker opens only once it is loaded.
					mStudentPost.create_member = selectResult.key.longValue();
					OrgMember member = getMemberById(mOrgMemberList, mStudentPost.create_member);
					if (member != null) {
						mStudentCreateTv.setText(member.name);
					} 
					break;
				}
				// Any list result marks the form edited, even if the same value was chosen again.
				isEdited = true;
				break;
				
			case REQUEST_CODE_EDIT_TEXT:
				mStudentPost.remark = data.getStringExtra("edit_text_result");
				mStudentRemarkTv.setText(!TextUtils.isEmpty(mStudentPost.remark) ? mStudentPost.remark
						: "例如：中介机构信息等");
				isEdited = true;
				break;

			default:
				break;
			}
		}
	}
	
	@Override
	public void onBackPressed() {
		// Unsaved changes bring up a dialog: confirming finishes without a result, cancelling just
		// closes the dialog and stays on the form.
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
	 * Builds the birth date as year, month and day joined by hyphens. The picker month is
	 * zero-based, hence month+1, and no part is zero-padded, so month index 2 and day 7 end in
	 * "-3-7".
	 */
	@Override
	public void onDateSet(DatePickerDialog datePickerDialog, int year,
			int month, int day) {
		Log.v(TAG, "year:" + year + " month:" + month + " day:" + day);
		
		StringBuilder builder = new StringBuilder();
		builder.append(year).append("-").append(month+1).append("-").append(day);
		
		mStudentDobTv.setText(builder.toString());
		// Label and model get the same string, so the save check on the label and the value sent
		// agree.
		mStudentPost.dob = builder.toString();
		isEdited = true;
	}

	/**
	 * Receives picks from the two district dialogs: tag 0 is a state and tag 1 a city, matching
	 * the tags passed to showListDialog.
	 */
	@Override
	public void onItemSelected(int tag, int index, String value, Integer id) {
		switch (tag) {
		case 0: {
			// Picking a state only fetches its cities; the state, the city and the district text
			// change together once a city is picked.
			mPickedState = mStateList.get(index);
			// id is the FilterKey key of the picked state and is used as the state id in the city
			// URL.
			cityRequest(id);
			break;
		}
		case 1: {
			// mPickedState is set by the tag 0 branch, which runs before any city dialog can be
			// shown, since only that branch calls cityRequest.
			mStudentPost.state_province = mPickedState;
			mStudentPost.city = mCityList.get(index);
			mStudentDistrictTv
					.setText(mStudentPost.state_province.name.zh_CN + " "
							+ mStudentPost.city.name.zh_CN);
			break;
		}
		}
		// Reached for either tag, so picking a state without then picking a city still marks the
		// form edited.
		isEdited = true;
	}

	/**
	 * Launches ListSelectActivity only for a non-empty list; items must be a Serializable list,
	 * which holds for the ArrayList and Arrays.asList lists passed here. The tag travels in the
	 * extras and comes back in SelectResult.
	 */
	private void showListSelect(int tag, String title, List<?> items) {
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
	
	/**
	 * Shows an in-place list dialog with this activity as listener; a null or empty list shows
	 * nothing, so an empty state or city response ends the flow quietly.
	 */
	private void showListDialog(int tag, List<?> items) {
		if (items != null && items.size() > 0) {
			PublicListDialog listDialog = new PublicListDialog(this);
			listDialog.setTag(tag);
			listDialog.setItems(items);
			listDialog.setOnItemSelectedListener(this);
			listDialog.show();
		}
	}

	/**
	 * Linear search returning the first member whose id equals id, or null when none matches or id
	 * is null; ids are compared as long values, not by Long identity.
	 */
	private OrgMember getMemberById(List<OrgMember> memberList, Long id) {
		OrgMember member = null;
		for (OrgMember m : memberList) {
			if (m.id != null && id != null) {
				if (m.id.longValue() == id.longValue()) {
					member = m;
					break;
				}
			}
		}
		return member;
	}
	
	/**
	 * Fetches a country's states as a JSON array and shows them in a dialog with tag 0. The
	 * progress dialog is shown only when addRequest returns true, and the listener dismisses it.
	 */
	private void stateRequest(int country_id) {
		StringRequest stringRequest = new StringRequest(Request.Method.GET,
				HttpUtil.getUrl(this, "location/" + country_id + "/state", null),
				new Response.Listener<String>() {

					@Override
					public void onResponse(String response) {
						Log.v(TAG, "onResponse = " + response);
						mDialog.dismiss();
						try {
							JSONArray jsonArray = new JSONArray(response);
							// Stored before the dialog is shown so onItemSelected can index into
							// it.
							mStateList = GsonHandler.getInstance()
									.parseJson2List(jsonArray, State.class);
							if (mStateList != null && mStateList.size() > 0) {
								List<FilterKey> stateList = new ArrayList<FilterKey>();
								for (State state : mStateList) {
									FilterKey stateKey = new FilterKey(state.id,
											state.name.zh_CN, state.name.en_US);
									stateList.add(stateKey);
								}

								showListDialog(0, stateList);
							}
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				}, this);

		if (HttpUtil.addRequest(this, stringRequest)) {
			mDialog.show();
		}
	}

	/**
	 * Works like stateRequest but for the cities of one state, shown with tag 1; mCityList is
	 * replaced on each call, so indexes match the latest dialog.
	 */
	private void cityRequest(int state_id) {
		StringRequest stringRequest = new StringRequest(Request.Method.GET,
				HttpUtil.getUrl(this, "location/" + state_id + "/city", null),
				new Response.Listener<String>() {

					@Override
					public void onResponse(String response) {
						Log.v(TAG, "onResponse = " + response);
						mDialog.dismiss();
						try {
							JSONArray jsonArray = new JSONArray(response);
							mCityList = GsonHandler.getInstance()
									.parseJson2List(jsonArray, City.class);
							if (mCityList != null && mCityList.size() > 0) {
								List<FilterKey> cityList = new ArrayList<FilterKey>();
								for (City city : mCityList) {
									FilterKey cityKey = new FilterKey(
											city.id, city.name.zh_CN,
											city.name.en_US);
									cityList.add(cityKey);
								}

								showListDialog(1, cityList);
							}
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				}, this);

		if (HttpUtil.addRequest(this, stringRequest)) {
			mDialog.show();
		}
	}
	
	/**
	 * Loads the member list with the base class's headers from getHeader(), which the location
	 * requests do not send; it never touches the progress dialog.
	 */
	private void memberListRequest() {
		StringRequest stringRequest = new StringRequest(Request.Method.GET,
				HttpUtil.getUrl(this, "member/query", null),
				new Response.Listener<String>() {

					@Override
					public void onResponse(String response) {
						Log.v(TAG, "onResponse = " + response);
						try {
							JSONArray jsonArray = new JSONArray(response);
							mOrgMemberList = GsonHandler.getInstance()
									.parseJson2List(jsonArray, OrgMember.class);
							// Fills the creator label as soon as the list arrives, for the preset
							// id in add mode and the stored id in edit mode.
							if (mOrgMemberList != null) {
								OrgMember member = getMemberById(mOrgMemberList,
										mStudentPost.create_member);
								if (member != null) {
									mStudentCreateTv.setText(member.name);
								}
							}
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				}, this) {
			@Override
			public Map<String, String> getHeaders() throws AuthFailureError {
				return getHeader();
			}
		};

		HttpUtil.addRequest(this, stringRequest);
	}

	/**
	 * Builds the create body: scalar fields at top level, plus state_province and city objects,
	 * each with a nested name object holding zh_CN and en_US. Ids are sent as strings through +
	 * "". Needs state_province and city to be non-null, which the save validation checks first.
	 */
	private void studentCreateRequest(StudentLite studentCreateLite) {
		Map<String, String> params = new HashMap<String, String>();
		params.put("chinese_name", studentCreateLite.chinese_name);
		params.put("first_name", studentCreateLite.first_name);
		params.put("last_name", studentCreateLite.last_name);
		params.put("gender", String.valueOf(studentCreateLite.gender));
		params.put("dob", studentCreateLite.dob);
		params.put("transfer_student", String.valueOf(studentCreateLite.transfer_student));
		params.put("create_member", String.valueOf(studentCreateLite.create_member));
		params.put("remark", studentCreateLite.remark);
		
		Map<String, String> stateProvinceMap = new HashMap<String, String>();
		stateProvinceMap.put("id", studentCreateLite.state_province.id + "");
		stateProvinceMap.put("country_id", studentCreateLite.state_province.country_id + "");
		JSONObject stateProvinceObj = new JSONObject(stateProvinceMap);
		
		Map<String, String> stateNameMap = new HashMap<String, String>();
		stateNameMap.put("zh_CN", studentCreateLite.state_province.name.zh_CN);
		stateNameMap.put("en_US", studentCreateLite.state_province.name.en_US);
		JSONObject stateNameObj = new JSONObject(stateNameMap);
		
		Map<String, String> cityMap = new HashMap<String, String>();
		cityMap.put("id", studentCreateLite.city.id + "");
		cityMap.put("state_province_id", studentCreateLite.city.state_province_id + "");
		JSONObject cityObj = new JSONObject(cityMap);
		
		Map<String, String> cityNameMap = new HashMap<String, String>();
		cityNameMap.put("zh_CN", studentCreateLite.city.name.zh_CN);
		cityNameMap.put("en_US", studentCreateLite.city.name.en_US);
		JSONObject cityNameObj = new JSONObject(cityNameMap);
		
		// The nested objects are put after the map copy because the maps hold only flat string
		// entries.
		JSONObject jsonObject = new JSONObject(params);
		try {
			stateProvinceObj.put("name", stateNameObj);
			cityObj.put("name", cityNameObj);
			jsonObject.put("state_province", stateProvinceObj);
			jsonObject.put("city", cityObj);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		Log.v(TAG, "body = " + jsonObject.toString());

		JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(Request.Method.POST,
				HttpUtil.getUrl(this, "task/createStudent", null), jsonObject,
				new Response.Listener<JSONObject>() {
					@Override
					public void onResponse(JSONObject response) {
						Log.v(TAG, "onResponse = " + response.toString());
						mDialog.dismiss();
						try {
							StudentLite student = GsonHandler.getInstance().parseJson2Obj(response.toString(), StudentLite.class);
							if (student != null) {
								// Any response that parses into a StudentLite counts as success;
								// the caller gets RESULT_OK with no data.
								setResult(RESULT_OK);
								finish();
							}
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				}, this) {
			@Override
			public Map<String, String> getHeaders() throws AuthFailureError {
				return getHeader();
			}
		};

		if (HttpUtil.addRequest(this, jsonObjectRequest)) {
			mDialog.show();
		}
	}

	/**
	 * Builds the same body as the create request plus passport, contact, school, grade and score,
	 * and sends it as a PUT to the student's id.
	 */
	private void studentUpdateRequest(StudentLite studentUpdateLite,
			Long studentId) {
		Map<String, String> params = new HashMap<String, String>();
		params.put("chinese_name", studentUpdateLite.chinese_name);
		params.put("first_name", studentUpdateLite.first_name);
		params.put("last_name", studentUpdateLite.last_name);
		params.put("gender", String.valueOf(studentUpdateLite.gender));
		params.put("dob", studentUpdateLite.dob);
		params.put("passport", studentUpdateLite.passport);
		params.put("email", studentUpdateLite.email);
		params.put("phone", studentUpdateLite.phone);
		params.put("skype", studentUpdateLite.skype);
		params.put("wechat", studentUpdateLite.wechat);
		params.put("current_school", studentUpdateLite.current_school);
		params.put("current_grade", studentUpdateLite.current_grade);
		params.put("language_score", studentUpdateLite.language_score);
		params.put("transfer_student", String.valueOf(studentUpdateLite.transfer_student));
		params.put("create_member", String.valueOf(studentUpdateLite.create_member));
		params.put("remark", studentUpdateLite.remark);
		
		Map<String, String> stateProvinceMap = new HashMap<String, String>();
		stateProvinceMap.put("id", studentUpdateLite.state_province.id + "");
		stateProvinceMap.put("country_id", studentUpdateLite.state_province.country_id + "");
		JSONObject stateProvinceObj = new JSONObject(stateProvinceMap);
		
		Map<String, String> stateNameMap = new HashMap<String, String>();
		stateNameMap.put("zh_CN", studentUpdateLite.state_province.name.zh_CN);
		stateNameMap.put("en_US", studentUpdateLite.state_province.name.en_US);
		JSONObject stateNameObj = new JSONObject(stateNameMap);
		
		Map<String, String> cityMap = new HashMap<String, String>();
		cityMap.put("id", studentUpdateLite.city.id + "");
		cityMap.put("state_province_id", studentUpdateLite.city.state_province_id + "");
		JSONObject cityObj = new JSONObject(cityMap);
		
		Map<String, String> cityNameMap = new HashMap<String, String>();
		cityNameMap.put("zh_CN", studentUpdateLite.city.name.zh_CN);
		cityNameMap.put("en_US", studentUpdateLite.city.name.en_US);
		JSONObject cityNameObj = new JSONObject(cityNameMap);
		
		JSONObject jsonObject = new JSONObject(params);
		try {
			stateProvinceObj.put("name", stateNameObj);
			cityObj.put("name", cityNameObj);
			jsonObject.put("state_province", stateProvinceObj);
			jsonObject.put("city", cityObj);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		Log.v(TAG, "body = " + jsonObject.toString());

		JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(Request.Method.PUT,
				HttpUtil.getUrl(this, "task/saveStudent/" + studentId, null),
				jsonObject, new Response.Listener<JSONObject>() {
					@Override
					public void onResponse(JSONObject response) {
						Log.v(TAG, "onResponse = " + response.toString());
						mDialog.dismiss();
						try {
							StudentLite student = GsonHandler.getInstance().parseJson2Obj(response.toString(), StudentLite.class);
							if (student != null) {
								// The saved student comes back under the same studentLite key this
								// activity reads on start, so the caller can refresh from it.
								Intent intent = new Intent();
								Bundle bundle = new Bundle();
								bundle.putSerializable("studentLite", student);
								intent.putExtras(bundle);
								setResult(RESULT_OK, intent);
								finish();
							}
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				}, this) {
			@Override
			public Map<String, String> getHeaders() throws AuthFailureError {
				return getHeader();
			}
		};

		if (HttpUtil.addRequest(this, jsonObjectRequest)) {
			mDialog.show();
		}
	}

	/**
	 * Every request here passes this activity as error listener, so any failure closes the
	 * progress dialog after the base handling.
	 */
	@Override
	public void onErrorResponse(VolleyError error) {
		super.onErrorResponse(error);
		mDialog.dismiss();
	}

}
