/*
 * Shows one monthly report as a single scrolling list, loading it by id from the server when the
 * screen opens. The response is parsed into mReport, then handleScore pairs transcript entries
 * into rows, initHeader sets the title and adds the header, and the adapter's setData builds its
 * row plan. These three steps must run in that order, because setData reads mScores and all
 * rendering reads mReport. Failures show the empty view, and tapping its text sends the same
 * request again.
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
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.android.volley.AuthFailureError;
import com.android.volley.ParseError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.jaltetra.app.R;
import com.jaltetra.app.base.BaseActivity;
import com.jaltetra.app.network.report.Name_Value_Point;
import com.jaltetra.app.network.report.Report;
import com.jaltetra.app.utils.DataFormatUtil;
import com.jaltetra.app.utils.GsonHandler;
import com.jaltetra.app.utils.HttpUtil;
import com.jaltetra.app.utils.StringUtil;
import com.jaltetra.app.view.PhotoGirdView;
import com.jaltetra.app.view.ToolBarView;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

/**
 * 月报详情界面
 */
public class ReportDetailActivity extends BaseActivity {

	/**
	 * Read from the intent extra "report_id"; it defaults to 0 when the extra is absent and is
	 * reused by the retry click.
	 */
	private Long mReportId;
	private String mSchool;
	private ListView mReportListView;
	private ReportDetailAdapter mReportAdapter;
	private Report mReport;
	/**
	 * Two-column transcript rows built by handleScore; each map holds "lNameValue" and, except
	 * possibly for the last row, "rNameValue".
	 */
	private List<Map> mScores;
	private View mEmptyView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_report_detail);
        Intent intent = getIntent();
        // With no intent, no views are wired and no request is sent.
        if(intent != null){
            mReportId = intent.getLongExtra("report_id", 0);
            mSchool = intent.getStringExtra("school");
            mReportListView = (ListView) findViewById(R.id.lv_report_detail_list);
            mEmptyView = findViewById(R.id.empty_view);
            // The empty view stays visible until the adapter has rows, so it doubles as the
            // loading indicator and the retry prompt.
            mReportListView.setEmptyView(mEmptyView);
            mReportAdapter = new ReportDetailAdapter(this);
            mReportListView.setAdapter(mReportAdapter);
            //请求数据
            reportRequest(mReportId);
        }
    }

	/**
	 * Needs mReport to be set, so it is only called from a successful response.
	 */
	private void initHeader() {
		ToolBarView toolBarView = (ToolBarView) findViewById(R.id.tool_bar_view);
		toolBarView.getTitle().setText(mReport.month + "份报告");
		View view = LayoutInflater.from(this).inflate(R.layout.view_report_detail_header, null);
		((TextView) view.findViewById(R.id.tv_report_header_school)).setText(mSchool);
		((TextView) view.findViewById(R.id.tv_report_header_time)).setText("发布日期" + StringUtil.getFullDate(mReport.create_time));
		mReportListView.addHeaderView(view);
	}

	@Override
	public void onErrorResponse(VolleyError error) {
		super.onErrorResponse(error);
		// A null message makes the empty view tap-to-retry rather than showing a fixed error text.
		showEmptyView(null);
	}

	/**
	 * 月报详情列表项
	 */
	class ReportDetailAdapter extends BaseAdapter {

		/**
		 * Describes one list row: type picks the layout and binding branch in getView, and index
		 * selects the transcript section (0) or attendance section (1), or the entry in mScores or
		 * attendance.items.
		 */
		class Item {
			public static final int SCHOOL_CONTENT = 0;
			public static final int SCHOOL_SECTION = 1;
			public static final int SCHOOL_SCORE_IMAGE = 2;
			public static final int SCHOOL_SCORE_ITEM = 3;
			public static final int SCHOOL_ATTEND_ITEM = 4;
			public static final int HOME_STAY_CONTENT = 5;
			public static final int AGENCY_CONTENT = 6;
			public int type;
			public int index;
			public Item(int type, int index) {
				this.type = type;
				this.index = index;
			}
		}

		private List<Item> mItems;
		private Context mContext;
		private LayoutInflater mInflater;
		
		public ReportDetailAdapter(Context context) {
			mItems = new ArrayList<Item>();
			mContext = context;
			mInflater = LayoutInflater.from(context);

		}

		/**
		 * Appends rows in display order: school content, transcript section, optional transcript
		 * images, score rows, attendance section, attendance entries, homestay, agency comment.
		 * For example, 5 transcript items with images and 2 attendance entries give
		 * 1+1+1+3+1+2+1+1 = 11 rows. Rows are added to what is already there, not replacing it.
		 */
		public void setData() {
			mItems.add(new Item(Item.SCHOOL_CONTENT, 0));
			mItems.add(new Item(Item.SCHOOL_SECTION, 0));
			// Transcript images get their own row only when there is at least one image.
			if (mReport.transcripts.imgs.size() > 0) {
				mItems.add(new Item(Item.SCHOOL_SCORE_IMAGE, 0));
			}
			for (int i = 0; i < mScores.size(); i++) {
				mItems.add(new Item(Item.SCHOOL_SCORE_ITEM, i));
			}
			mItems.add(new Item(Item.SCHOOL_SECTION, 1));
			for (int i = 0; i < mReport.attendance.items.size(); i++) {
				mItems.add(new Item(Item.SCHOOL_ATTEND_ITEM, i));
			}
			mItems.add(new Item(Item.HOME_STAY_CONTENT, 0));
			mItems.add(new Item(Item.AGENCY_CONTENT, 0));
			notifyDataSetChanged();
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Every branch inflates a fresh view and ignores convertView, because the adapter
			// reports a single view type and a recycled row may come from a different layout.
			final Item item = mItems.get(position);
			if (item.type == Item.SCHOOL_CONTENT) {
				convertView = mInflater.inflate(R.layout.view_report_detail_base, null);
				PhotoGirdView imageContainer = (PhotoGirdView) convertView.findViewById(R.id.ll_report_image_gird);
				TextView content = (TextView) convertView.findViewById(R.id.tv_report_content);
				TextView title = (TextView) convertView.findViewById(R.id.tv_report_title);

				if(mReport.school.imgs.size() > 0){
					imageContainer.setUrlImageList(mReport.school.imgs);
					// The tapped index and the full image list go to PhotoPreviewActivity so it
					// can open at that picture; the same pattern is repeated for transcripts and
					// homestay below.
					imageContainer.setOnItemClickListener(new PhotoGirdView.OnItemClickListener() {
						@Override
						public void onItemClick(int index) {
							Intent intent = new Intent(mContext, PhotoPreviewActivity.class);
							Bundle bundle = new Bundle();
							bundle.putSerializable("media_image_list", (Serializable) DataFormatUtil.StringList2MediaList(mReport.school.imgs));
							bundle.putInt("index", index);
							intent.putExtras(bundle);
							mContext.startActivity(intent);
						}
					});
				}else{
					imageContainer.setVisibility(View.GONE);
				}

				content.setText(mReport.school.text);
				title.setText("学校内容");
			}
			if (item.type == Item.SCHOOL_SECTION) {
				convertView = mInflater.inflate(R.layout.view_report_detail_section, null);
				TextView title = (TextView) convertView.findViewById(R.id.tv_report_title);
				if (item.index == 0) {
					title.setText("成绩单");
				}else {
					title.setText("出勤情况");
				}
			}
			if (item.type == Item.SCHOOL_SCORE_IMAGE) {
				convertView = mInflater.inflate(R.layout.view_report_detail_base, null);
				// Reuses the base layout but hides everything except the image grid, so this row
				// shows only the transcript photos.
				convertView.findViewById(R.id.v_report_section).setVisibility(View.GONE);
				convertView.findViewById(R.id.tv_report_content).setVisibility(View.GONE);
				convertView.findViewById(R.id.ll_report_title).setVisibility(View.GONE);

				PhotoGirdView imageContainer = (PhotoGirdView) convertView.findViewById(R.id.ll_report_image_gird);
				imageContainer.setUrlImageList(mReport.transcripts.imgs);
				imageContainer.setOnItemClickListener(new PhotoGirdView.OnItemClickListener() {
					@Override
					public void onItemClick(int index) {
						Intent intent = new Intent(mContext, PhotoPreviewActivity.class);
						Bundle bundle = new Bundle();
						bundle.putSerializable("media_image_list", (Serializable) DataFormatUtil.StringList2MediaList(mReport.transcripts.imgs));
						bundle.putInt("index", index);
						intent.putExtras(bundle);
						mContext.startActivity(intent);
					}
				});
			}
			if (item.type == Item.SCHOOL_SCORE_ITEM) {
				convertView = mInflater.inflate(R.layout.view_report_detail_score, null);
				TextView name1 = (TextView) convertView.findViewById(R.id.tv_report_score_name1);
				TextView score1 = (TextView) convertView.findViewById(R.id.tv_report_score1);
				TextView name2 = (TextView) convertView.findViewById(R.id.tv_report_score_name2);
				TextView score2 = (TextView) convertView.findViewById(R.id.tv_report_score2);
				Map<String, Name_Value_Point> map = mScores.get(item.index);
				Name_Value_Point lItem = map.get("lNameValue");
				name1.setText(lItem.name);
				score1.setText(formatScore(lItem));

				// The right half is absent when the transcript has an odd number of entries, so
				// both right cells are blanked.
				Name_Value_Point rItem = map.get("rNameValue");
				if (rItem != null) {
					name2.setText(rItem.name);
					score2.setText(formatScore(rItem));
				} else {
					name2.setText("");
					score2.setText("");
				}
			}
			if (item.type == Item.SCHOOL_ATTEND_ITEM) {
				convertView = mInflater.inflate(R.layout.view_report_detail_attend, null);
				TextView name = (TextView) convertView.findViewById(R.id.tv_report_attend_name);
				TextView status = (TextView) convertView.findViewById(R.id.tv_report_attend_status);
				Name_Value_Point attend = mReport.attendance.items.get(item.index);
				name.setText(attend.name);
				status.setText(attend.value);
			}
			if (item.type == Item.HOME_STAY_CONTENT) {
				convertView = mInflater.inflate(R.layout.view_report_detail_base, null);
				PhotoGirdView imageContainer = (PhotoGirdView) convertView.findViewById(R.id.ll_report_image_gird);
				TextView content = (TextView) convertView.findViewById(R.id.tv_report_content);
				TextView title = (TextView) convertView.findViewById(R.id.tv_report_title);

				if(mReport.homestay.imgs.size() > 0){
					imageContainer.setUrlImageList(mReport.homestay.imgs);
					imageContainer.setOnItemClickListener(new PhotoGirdView.OnItemClickListener() {
						@Override
						public void onItemClick(int index) {
							Intent intent = new Intent(mContext, PhotoPreviewActivity.class);
							Bundle bundle = new Bundle();
							bundle.putSerializable("media_image_list", (Serializable) DataFormatUtil.StringList2MediaList(mReport.homestay.imgs));
							bundle.putInt("index", index);
							intent.putExtras(bundle);
							mContext.startActivity(intent);
						}
					});
				}else{
					imageContainer.setVisibility(View.GONE);
				}

				content.setText(mReport.homestay.text);
				title.setText("住家内容");
			}
			if (item.type == Item.AGENCY_CONTENT) {
				convertView = mInflater.inflate(R.layout.view_report_detail_base, null);
				convertView.findViewById(R.id.ll_report_image_gird).setVisibility(View.GONE);
				TextView content = (TextView) convertView.findViewById(R.id.tv_report_content);
				TextView title = (TextView) convertView.findViewById(R.id.tv_report_title);
				content.setText(mReport.summary);
				title.setText("机构评注");
			}
			// If no type matched, the incoming convertView would be returned unchanged; setData
			// only creates the seven known types.
			return convertView;
		}

		/**
		 * Appends the point in brackets only when it is non-empty, for example value "A" and point
		 * "95" give "A (95)", otherwise just the value.
		 */
		String formatScore(Name_Value_Point score) {
			if (!TextUtils.isEmpty(score.point)) {
				return score.value + " (" + score.point + ")";
			} else {
				return score.value;
			}
		}

		@Override
		public int getCount() {
			return mItems.size();
		}

		@Override
		public Object getItem(int position) {
			// Returns the position itself rather than a report object; callers get no row data
			// from it.
			return position;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}
		
	}

	/**
	 * Walks the transcript two entries at a time: the extra i++ inside the loop consumes the
	 * right-hand entry. For example, 3 items give [{l:item0, r:item1}, {l:item2}].
	 */
	private void handleScore() {
		mScores = new LinkedList<Map>();
		List<Name_Value_Point> items = mReport.transcripts.items;
		for (int i = 0; i < items.size(); i++) {
			Map<String, Name_Value_Point> map = new HashMap<String, Name_Value_Point>();
			Name_Value_Point leftItem = items.get(i);
			map.put("lNameValue", leftItem);
			i++;
			if (i < items.size()) {
				Name_Value_Point rightItem = items.get(i);
				map.put("rNameValue", rightItem);
			}
			mScores.add(map);
		}
	}

	/**
	 * With a message, shows that text with no retry. With a null or empty message, shows the
	 * layout's own text and makes a tap hide it, show the progress bar again, and repeat the
	 * request.
	 */
	private void showEmptyView(String message) {
		if (!TextUtils.isEmpty(message)) {
			mEmptyView.findViewById(R.id.empty_view_progress_bar).setVisibility(View.GONE);
			mEmptyView.findViewById(R.id.empty_view_text).setVisibility(View.VISIBLE);
			((TextView) mEmptyView.findViewById(R.id.empty_view_text)).setText(message);
		} else {
			mEmptyView.findViewById(R.id.empty_view_progress_bar).setVisibility(View.GONE);
			mEmptyView.findViewById(R.id.empty_view_text).setVisibility(View.VISIBLE);
			mEmptyView.findViewById(R.id.empty_view_text).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					mEmptyView.findViewById(R.id.empty_view_progress_bar).setVisibility(View.VISIBLE);
					mEmptyView.findViewById(R.id.empty_view_text).setVisibility(View.GONE);
					reportRequest(mReportId);
				}
			});
		}
	}

	/**
	 * GETs the report detail for the given id and drives the parse-and-bind sequence on success.
	 * Any exception during parsing or binding is routed through onErrorResponse so the retry
	 * prompt appears.
	 */
	private void reportRequest(Long reportId) {
		String url = "month-report/detail/" + reportId.toString();
		StringRequest request = new StringRequest(Request.Method.GET, HttpUtil.getUrl(this, url, null), new Response.Listener<String>() {
			@Override
			public void onResponse(String response) {
				Log.v(TAG, "onResponse = " + response);
				try {
					mReport = GsonHandler.getInstance().parseJson2Obj(response, Report.class);
					if (mReport != null) {
						handleScore();
						initHeader();
						mReportAdapter.setData();
					} else {
						// A null parse result gets a fixed message with no retry action.
						showEmptyView("月报加载失败，退出重新打开");
					}
				} catch (Exception e) {
					e.printStackTrace();
					onErrorResponse(new ParseError(e));
				}
			}
		}, this) {

			@Override
			public Map<String, String> getHeaders() throws AuthFailureError {
				// Uses the request headers supplied by BaseActivity.
				return getHeader();
			}

		};
		// If the request could not be queued, the retry prompt is shown immediately instead of
		// leaving the progress bar spinning.
		boolean success = HttpUtil.addRequest(this, request);
		if (!success) {
			showEmptyView(null);
		}
	}
}
