/*
 * Searches schools by keyword as the user types and returns the school picked from the results to
 * the caller. Each non-empty edit posts the keyword and the stored organisation id to the
 * "school/name" endpoint, and the parsed list is handed to FastListAdapter. Only the newest
 * request is kept in mRequest, so each keystroke cancels the one before it. The first result
 * decides mShowEnglish, which every row then reads. Tapping a row opens ApplyEditActivity with
 * that school and the StudentLite from the launching intent, and an OK result from it is passed
 * straight back to this screen's caller.
 */
package com.jaltetra.app.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.jaltetra.app.R;
import com.jaltetra.app.base.BaseActivity;
import com.jaltetra.app.network.apply.StudentLite;
import com.jaltetra.app.network.school.SchoolFast;
import com.jaltetra.app.utils.ComUtil;
import com.jaltetra.app.utils.GsonHandler;
import com.jaltetra.app.utils.HttpUtil;
import com.jaltetra.app.utils.SpHandler;
import com.jaltetra.app.utils.StringUtil;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class SearchSelectActivity extends BaseActivity implements View.OnClickListener,
	TextView.OnEditorActionListener {

	/**
	 * Tags the ApplyEditActivity launch so onActivityResult can tell its result apart and forward
	 * it.
	 */
	private final static int REQUEST_CODE_SEARCH = 1008;

	private EditText mSearchEt;
	private TextView mSearchCancel;

	private ListView mFastList;
	private FastListAdapter mFastAdapter;

	/**
	 * Set again on each non-empty response from the first result and read by getView for every
	 * row, so all rows show names in the same language, falling back to the other name when that
	 * one is empty.
	 */
	private boolean mShowEnglish = true;

	/**
	 * Read from the intent extras. When it is absent, tapping a row does nothing.
	 */
	private StudentLite mStudentLite;

	/**
	 * Holds the latest request so a newer keystroke or a cleared field can cancel it; Volley does
	 * not deliver a response for a canceled request, so a slow older reply cannot overwrite newer
	 * results.
	 */
	private StringRequest mRequest;

	private TextWatcher mTextWatcher = new TextWatcher() {
		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			Log.v(TAG, "beforeTextChanged:" + s.toString());
		}

		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {
			Log.v(TAG, "onTextChanged:" + s.toString());
			String key = s.toString();
			// Every keystroke with text sends a request: typing "abc" sends three, and each new
			// one cancels the one before it.
			if (!TextUtils.isEmpty(key)) {
				// request keyword
				requestSchoolFast(key);
			} else {
				// An empty field cancels the request in flight and clears the list without sending
				// a request.
				if (mRequest != null)
					mRequest.cancel();
				// An empty list rather than null, although getCount treats both as zero rows.
				List<SchoolFast> items = new LinkedList<SchoolFast>();
				mFastAdapter.setItems(items);
			}
		}

		@Override
		public void afterTextChanged(Editable s) {
			Log.v(TAG, "afterTextChanged:" + s.toString());
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// close swipe back feature
		setSupportSwipeBack(false);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_search_select);
		Bundle bundle = getIntent().getExtras();
		if (bundle != null) {
			mStudentLite = (StudentLite) bundle.getSerializable("studentLite");
		}

		mSearchEt = (EditText) findViewById(R.id.et_search);
		mSearchEt.setHint("学校名");
		mSearchEt.setOnEditorActionListener(this);
		mSearchEt.addTextChangedListener(mTextWatcher);
		mSearchCancel = (TextView) findViewById(R.id.tv_cancel);
		mSearchCancel.setOnClickListener(this);
		mFastList = (ListView) findViewById(R.id.lv_school_list_fast);
		mFastAdapter = new FastListAdapter(this);
		mFastList.setAdapter(mFastAdapter);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.tv_cancel:
				finish();
				break;
		}
	}

	@Override
	public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
		if (actionId == EditorInfo.IME_ACTION_SEARCH) {
			// Only hides the keyboard, because results already follow each text change; returning
			// false leaves the editor's default handling in place.
			ComUtil.hideSoftKeyboard(this, mSearchEt);
		}

		return false;
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// A confirmed pick in ApplyEditActivity is passed on with its data unchanged and this
		// screen closes; a canceled one leaves the search open.
		if (resultCode == RESULT_OK) {
			switch (requestCode) {
				case REQUEST_CODE_SEARCH:
					setResult(RESULT_OK, data);
					finish();
					break;
			}
		}
	}

	/**
	 * Request School List(by keyword).
	 */
	private void requestSchoolFast(final String key) {
		if (mRequest != null && !mRequest.isCanceled()) {
			mRequest.cancel();
			mRequest = null;
		}
		mRequest = new StringRequest(Request.Method.POST, HttpUtil.getUrl(this, "school/name", null),
			new Response.Listener<String>() {
				@Override
				public void onResponse(String response) {
					Log.v(TAG, "onResponse = " + response);
					try {
						JSONArray jsonArray = new JSONArray(response);
						List<SchoolFast> items = GsonHandler.getInstance().parseJson2List(jsonArray, SchoolFast.class);
						// An empty response empties the results.
						if (items != null && items.size() > 0) {
							// The first item picks the language: English if its en_name contains
							// the key, else Chinese if its zh_name does, else whatever
							// StringUtil.isChinese says about the key. For key "Uni" with first
							// en_name "University of X", English is shown.
							SchoolFast fast = items.get(0);
							if (fast.en_name != null && fast.en_name.contains(key)) {
								// show english name
								mShowEnglish = true;
							} else if (fast.zh_name != null && fast.zh_name.contains(key)) {
								// show chinese name
								mShowEnglish = false;
							} else if (StringUtil.isChinese(key)) {
								mShowEnglish = false;
							} else {
								mShowEnglish = true;
							}
						}
						// A null or empty parse keeps the previous mShowEnglish and shows zero
						// rows.
						mFastAdapter.setItems(items);
					} catch (Exception e) {
						// A malformed response is only printed, and the list keeps what it showed
						// before.
						e.printStackTrace();
					}
				}
			}, new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				// Failures are only logged; the list keeps its current rows.
				Log.v(TAG, "fast fail");
			}
		}) {
			@Override
			public Map<String, String> getHeaders() throws AuthFailureError {
				return getHeader();
			}

			@Override
			public byte[] getBody() throws AuthFailureError {
				// Read from shared preferences each time the body is built, and sent as text: an
				// org id of 42 gives {"keyword":"abc","org":"42"}.
				long orgId = SpHandler.getInstance(SearchSelectActivity.this).getLong("user_org_id");
				Map<String, String> map = new HashMap<String, String>();
				map.put("keyword", key);
				map.put("org", "" + orgId);
				JSONObject jsonObject = new JSONObject(map);
				Log.v(TAG, "body = " + jsonObject.toString());
				// getBytes() uses the platform default charset, which on Android is UTF-8.
				return jsonObject.toString().getBytes();
			}
		};
		HttpUtil.addRequest(this, mRequest);
	}

	public class FastListAdapter extends BaseAdapter {

		private Context mContext;
		private List<SchoolFast> mItems;

		public FastListAdapter(Context context) {
			mContext = context;
		}

		public void setItems(List<SchoolFast> items) {
			this.mItems = items;
			notifyDataSetChanged();
		}

		@Override
		public int getCount() {
			return mItems != null ? mItems.size() : 0;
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
		public View getView(int position, View convertView, ViewGroup parent) {
			final SchoolFast fast = mItems.get(position);
			ViewHolder holder;
			if (convertView == null) {
				holder = new ViewHolder();
				convertView = LayoutInflater.from(mContext).inflate(R.layout.view_string_list_item, null);
				holder.title = (TextView) convertView.findViewById(R.id.tv_string_list_name);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			// Reattached on every bind because a recycled row may last have shown another
			// position; the captured fast makes the tap open this row's own school.
			convertView.findViewById(R.id.ll_string_list_item).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (mStudentLite != null) {
						Intent intent = new Intent(mContext, ApplyEditActivity.class);
						Bundle bundle = new Bundle();
						bundle.putSerializable("schoolFast", fast);
						bundle.putSerializable("studentLite", mStudentLite);
						intent.putExtras(bundle);
						startActivityForResult(intent, REQUEST_CODE_SEARCH);
					}
				}
			});
			if (mShowEnglish) {
				// If the preferred name is empty, the other language's name is shown instead.
				holder.title.setText(!TextUtils.isEmpty(fast.en_name) ? fast.en_name : fast.zh_name);
			} else {
				holder.title.setText(!TextUtils.isEmpty(fast.zh_name) ? fast.zh_name : fast.en_name);
			}
			return convertView;
		}

		class ViewHolder {
			TextView title;
		}
	}
}
