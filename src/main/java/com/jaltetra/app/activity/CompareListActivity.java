/*
 * Lists the saved comparison schools by Chinese and English name, with a button that shows how
 * many there are and opens CompareActivity. Tapping a row asks for confirmation; on OK the school
 * is deleted through the DAO, the list is reloaded, and the button text and enabled state are
 * refreshed. RESULT_OK is then set so the launching screen can tell the list changed.
 */
package com.jaltetra.app.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.jaltetra.app.R;
import com.jaltetra.app.base.BaseActivity;
import com.jaltetra.app.base.SchoolApplication;
import com.jaltetra.app.database.DbCompare;
import com.jaltetra.app.database.DbCompareDao;
import com.jaltetra.app.dialog.PublicAlertDialog;

import java.util.List;

public class CompareListActivity extends BaseActivity {
	private ListView mCompareList;
	private TextView mCompare;

	private CompareListAdapter mCompareAdapter;
	private DbCompareDao mCompareDao;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_compare_list);
		
		mCompareList = (ListView) findViewById(R.id.lv_compare_list);
		mCompareAdapter = new CompareListAdapter(this);
		mCompareList.setAdapter(mCompareAdapter);
		mCompareDao = SchoolApplication.getDaoSession().getDbCompareDao();
		List<DbCompare> compares = mCompareDao.loadAll();
		mCompareAdapter.setItems(compares);
		
		mCompare = (TextView) findViewById(R.id.tv_school_do_compare);
		// The button shows the stored count and is disabled when nothing is saved, since the
		// compare table would then have no school columns.
		mCompare.setText(getString(R.string.compare_school,mCompareDao.count()));
		if(mCompareDao.count() == 0){
			mCompare.setEnabled(false);
		}
		mCompare.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				startActivity(new Intent(CompareListActivity.this, CompareActivity.class));
			}
		});
	}
	
	/**
	 * Called from a row click with that row's entity; after the delete the whole list is reloaded
	 * from the DAO so the adapter shows exactly the stored rows.
	 */
	private void showDeleteDialog(Context context, final DbCompare delete){
		final PublicAlertDialog dialog = new PublicAlertDialog(context);
		dialog.setTitleText("温馨提示");
		dialog.setContentText("是否要删除这所学校？");
		dialog.setOkListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				dialog.dismiss();
				
				mCompareDao.delete(delete);
				List<DbCompare> compares = mCompareDao.loadAll();
				mCompareAdapter.setItems(compares);
				
				mCompare.setText(getString(R.string.compare_school,mCompareDao.count()));
				if(mCompareDao.count() == 0){
					mCompare.setEnabled(false);
				}
				// RESULT_OK is set on every confirmed delete, and the activity stays open so more
				// rows can be removed.
				setResult(RESULT_OK);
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

	public class CompareListAdapter extends BaseAdapter {
		private List<DbCompare> mItems;
		private Context mContext;

		public CompareListAdapter(Context context) {
			this.mContext = context;
		}

		/**
		 * Replaces the list reference and redraws; getCount treats a null list as empty.
		 */
		public void setItems(List<DbCompare> items) {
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
			// Ids are positions, so they shift after a delete.
			return position;
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			if (convertView == null) {
				holder = new ViewHolder();
				convertView = LayoutInflater.from(mContext).inflate(R.layout.view_compare_list_item,null);
				holder.chs = (TextView) convertView.findViewById(R.id.tv_compare_list_chs);
				holder.eng = (TextView) convertView.findViewById(R.id.tv_compare_list_eng);
				convertView.setTag(holder);
			}else{
				holder = (ViewHolder) convertView.getTag();
			}
			// The listener is set again on every bind because a recycled view is reused for other
			// positions, and each bind captures its own position.
			convertView.findViewById(R.id.ll_compare_list_item).setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					// Reads mItems at click time, so it deletes whichever entity sits at this
					// position in the current list.
					showDeleteDialog(mContext,mItems.get(position));
				}
			});
			DbCompare compare = mItems.get(position);
			holder.chs.setText(compare.getSchool_name_zh());
			holder.eng.setText(compare.getSchool_name_en());
			return convertView;
		}
		
		class ViewHolder{
			TextView chs;
			TextView eng;
		}
	}
}
