/*
 * Handles school search input in two ways: each change to the text queries a quick name lookup and
 * lists the matches, and the keyboard search action opens a full result list. Only the latest
 * lookup is kept in mRequest, and earlier ones are cancelled so stale answers do not replace newer
 * ones. Tapping a match opens that school's detail page. When the full result screen returns
 * RESULT_OK, this screen closes as well.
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
import android.widget.Toast;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.umeng.analytics.MobclickAgent;
import com.jaltetra.app.R;
import com.jaltetra.app.base.BaseActivity;
import com.jaltetra.app.network.school.SchoolFast;
import com.jaltetra.app.utils.ComUtil;
import com.jaltetra.app.utils.GsonHandler;
import com.jaltetra.app.utils.HttpUtil;
import com.jaltetra.app.utils.StringUtil;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class SearchActivity extends BaseActivity implements View.OnClickListener, TextView.OnEditorActionListener {

	/**
	 * Identifies the SchoolListActivity launch in onActivityResult.
	 */
	private static final int REQUEST_CODE_SEARCH = 1008;

	private EditText mSearchEt;
	private TextView mSearchCancel;

	private ListView mFastList;
	private FastListAdapter mFastAdapter;

	/**
	 * Picks which name each row shows. It is set from the latest lookup response and read by the
	 * adapter when binding.
	 */
	private boolean mShowEnglish = true;
	/**
	 * The most recent quick lookup, kept so the next keystroke or a cleared field can cancel it.
	 */
	private StringRequest mRequest;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		setSupportSwipeBack(false);
		super.onCreate(savedInstanceState);
		TAG = this.getClass().getSimpleName();
		setContentView(R.layout.activity_search);
		mSearchEt = (EditText) findViewById(R.id.et_search);
		mSearchEt.setHint(R.string.search_hint);
		mSearchEt.setOnEditorActionListener(this);
		mSearchEt.addTextChangedListener(mTextWatcher);

		mSearchCancel = (TextView) findViewById(R.id.tv_cancel);
		mSearchCancel.setOnClickListener(this);
		
		mFastList = (ListView) findViewById(R.id.lv_school_list_fast);
		mFastAdapter = new FastListAdapter(this);
		mFastList.setAdapter(mFastAdapter);
	}

	@Override
	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.tv_cancel:
			finish();
			break;
		default:
			break;
		}
	}

    @Override
	public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
		if (actionId == EditorInfo.IME_ACTION_SEARCH) {
			startSearch();
		}
		// Returning false lets the editor's default action handling still run after the search
		// starts.
		return false;
	}

    @Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Results other than RESULT_OK, or other request codes, leave this screen open.
		if (resultCode == RESULT_OK) {
			switch (requestCode) {
			case REQUEST_CODE_SEARCH://从搜索结果页面返回关闭搜索页面
				finish();
				break;
			default:
				break;
			}
		}
	}

	/**
	 * 学校快速搜索列表适配器
	 */
	public class FastListAdapter extends BaseAdapter{

		private List<SchoolFast> mItems;
		private Context mContext;

		public FastListAdapter(Context context){
			mContext = context;
		}

		/**
		 * Stores the given list, which may be null; getCount then reports zero rows.
		 */
		public void setItems(List<SchoolFast> items){
			mItems = items;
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
			final ViewHolder viewHolder;
			final SchoolFast fast = mItems.get(position);

			if (convertView == null) {
				viewHolder = new ViewHolder();
				convertView = LayoutInflater.from(mContext).inflate(R.layout.view_string_list_item, null);
				viewHolder.title = (TextView) convertView.findViewById(R.id.tv_string_list_name);
				convertView.setTag(viewHolder);
			} else {
				viewHolder = (ViewHolder) convertView.getTag();
			}

			// The listener is set again on every bind so a recycled row opens the school it
			// currently shows, not the one it was first created for.
			convertView.findViewById(R.id.ll_string_list_item).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					Intent intent = new Intent(mContext, SchoolDetailActivity.class);
					intent.putExtra("school_uid", fast.id);
					mContext.startActivity(intent);
				}
			});

			// Falls back to the other language whenever the preferred name is empty.
			if(mShowEnglish){
				viewHolder.title.setText(!TextUtils.isEmpty(fast.en_name) ? fast.en_name : fast.zh_name);
			}else{
				viewHolder.title.setText(!TextUtils.isEmpty(fast.zh_name) ? fast.zh_name : fast.en_name);
			}
			return convertView;
		}

		class ViewHolder{
			TextView title;
		}
	}

	private TextWatcher mTextWatcher = new TextWatcher()
	{
		@Override
		public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {
			Log.v(TAG, "beforeTextChanged:" + charSequence.toString());
		}
		@Override
		public void onTextChanged(CharSequence charSequence, int start, int before, int count) {
			Log.v(TAG, "onTextChanged:" + charSequence.toString());
			String key = charSequence.toString();
			// Every non-empty change sends a request. Clearing the field cancels the request in
			// flight and shows an empty list instead.
			if(!TextUtils.isEmpty(key)){
				requestSchoolFast(key);
			}else{
				if (mRequest != null)
					mRequest.cancel();
				List<SchoolFast> items = new LinkedList<SchoolFast>();
				mFastAdapter.setItems(items);
			}
		}
		@Override
		public void afterTextChanged(Editable editable) {
			Log.v(TAG, "afterTextChanged:" + editable.toString());
		}
	};

	/**
	 * 启动搜索结果页面
	 */
	private void startSearch() {
		MobclickAgent.onEvent(this, "search_view_click");
		ComUtil.hideSoftKeyboard(SearchActivity.this, mSearchEt);
		// The keyword is trimmed, so input of only spaces counts as empty and shows the toast.
		String keyword = mSearchEt.getText().toString().trim();
		if (!TextUtils.isEmpty(keyword)) {
			Intent intent = new Intent(this, SchoolListActivity.class);
			intent.putExtra("keyword", keyword);
			// Started for a result so that a RESULT_OK return also closes this screen.
			startActivityForResult(intent, REQUEST_CODE_SEARCH);
		} else {
			Toast.makeText(this, "请输入你要搜索都关键字", Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * 请求快速搜索
     */
	private void requestSchoolFast(final String key){
		// Cancelling the pending lookup means Volley does not deliver its response, so results for
		// an older prefix cannot overwrite newer ones.
		if (mRequest != null && !mRequest.isCanceled()) {
			mRequest.cancel();
			mRequest = null;
		}
		mRequest = new StringRequest(Request.Method.POST, HttpUtil.getUrl(this, "school/name", null), new Response.Listener<String>() {
			@Override
			public void onResponse(String response) {
				Log.v(TAG, "onResponse = " + response);
				try {
					JSONArray jArr = new JSONArray(response);
					List<SchoolFast> items = GsonHandler.getInstance().parseJson2List(jArr, SchoolFast.class);
					// An empty result empties the list; the first school decides the language.
					if (items != null && items.size() > 0) {
						SchoolFast fast = items.get(0);
						//根据搜索的匹配情况判断显示哪种语言，即搜索的语言和返回搜索结果的语言相同
						if(fast.en_name != null && fast.en_name.contains(key)){
							mShowEnglish = true;
						}else if(fast.zh_name != null && fast.zh_name.contains(key)){
							mShowEnglish = false;
						}else{
							if(StringUtil.isChinese(key)){
								mShowEnglish = false;
							}else{
								mShowEnglish = true;
							}
						}
					}
					// A null or empty result still reaches setItems and clears the list.
					mFastAdapter.setItems(items);
				} catch (Exception e) {
					// On a parse failure the previous results stay on screen.
					e.printStackTrace();
				}
			}
		}, new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				// Network failures only log; the list keeps its last contents.
				Log.v(TAG, "fast fail");
			}
		}) {
			@Override
			public Map<String, String> getHeaders() throws AuthFailureError {
				return getHeader();
			}

			@Override
			public byte[] getBody() throws AuthFailureError {
				Map<String, String> paramsMap = new HashMap<String, String>();
				paramsMap.put("keyword", key);
				JSONObject jObj = new JSONObject(paramsMap);
				Log.v(TAG, "body = " + jObj.toString());
				return jObj.toString().getBytes();
			}
		};
		HttpUtil.addRequest(this, mRequest);
	}
}
