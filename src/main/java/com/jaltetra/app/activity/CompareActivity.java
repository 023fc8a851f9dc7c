/*
 * Shows every saved comparison school side by side in a table with a fixed header row and a fixed
 * label column. onCreate loads all DbCompare rows from the DAO and passes them to
 * FamilyNexusAdapter.setItems. setItems turns each field into a row list whose first entry is the
 * row label and whose other entries hold one formatted value per school, grouped into three titled
 * sections. The table then asks the adapter for counts, sizes and cells, and the adapter maps each
 * flat row index to a section title row or a value row by walking the section sizes.
 */
package com.jaltetra.app.activity;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.jaltetra.app.R;
import com.jaltetra.app.base.BaseActivity;
import com.jaltetra.app.base.SchoolApplication;
import com.jaltetra.app.database.DbCompare;
import com.jaltetra.app.database.DbCompareDao;
import com.jaltetra.app.utils.DipUtil;
import com.jaltetra.app.view.table.TableFixHeaders;
import com.jaltetra.app.view.table.adapter.BaseTableAdapter;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

public class CompareActivity extends BaseActivity {
	@Override
	public void onCreate(Bundle savedInstanceState) {
		setSupportSwipeBack(false);
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.activity_compare);
		
		TableFixHeaders compareTable = (TableFixHeaders) findViewById(R.id.compare_table);
		FamilyNexusAdapter compareAdapter = new FamilyNexusAdapter(this);
		compareTable.setAdapter(compareAdapter);
		DbCompareDao compareDao = SchoolApplication.getDaoSession().getDbCompareDao();
		// Each loaded row becomes one table column, in the order loadAll returns them; an empty
		// result leaves only the label column.
		List<DbCompare> compares = compareDao.loadAll();
		compareAdapter.setItems(compares);
	}
	
	/**
	 * One titled group of table rows; sectionName fills the group's title row and each entry of
	 * list is one value row.
	 */
	private class Section {
		private final String sectionName;
		/**
		 * Each inner list starts with the row label, followed by one value per school in the same
		 * order as the HEADERS entries after the first.
		 */
		private final List<List<String>> list;

		Section(String sectionName) {
			this.sectionName = sectionName;
			this.list = new ArrayList<List<String>>();
		}

		public int size() {
			return this.list.size();
		}

		public List<String> get(int i) {
			return this.list.get(i);
		}
	}

	public class FamilyNexusAdapter extends BaseTableAdapter {
		private Context mContext;

		/**
		 * Index 0 holds the label shown in the top-left corner and indices 1..n hold the school
		 * names, so table column c reads index c + 1.
		 */
		private List<String> HEADERS;

		/**
		 * Filled by setItems; the row helpers walk it in index order, so row indices depend on
		 * both the order of the sections and the number of rows in each.
		 */
		private Section[] mSections;

		public FamilyNexusAdapter(Context context) {
			mContext = context;

		}

		/**
		 * Rebuilds all sections and HEADERS from scratch on each call, then notifies the table;
		 * every view and count method reads these fields, so this must run before the table needs
		 * cells.
		 */
		public void setItems(List<DbCompare> compares) {
			mSections = new Section[] { new Section("基本信息"), new Section("学生信息"), new Section("教学信息") };

			HEADERS = new LinkedList<String>();
			List<String> SCHOOL_OFFICIAL_SITE = new LinkedList<String>();
			List<String> SCHOOL_CITY = new LinkedList<String>();
			List<String> SCHOOL_BIRTH = new LinkedList<String>();
			List<String> SCHOOL_ACREAGE = new LinkedList<String>();
			List<String> SCHOOL_STUDENT_NUM = new LinkedList<String>();
			List<String> SCHOOL_TEACHER_RATE = new LinkedList<String>();
			List<String> SCHOOL_GRADE = new LinkedList<String>();
			List<String> SCHOOL_INTERNATIONAL_RATE = new LinkedList<String>();
			List<String> SCHOOL_RELIGION = new LinkedList<String>();
			List<String> SCHOOL_TYPE = new LinkedList<String>();
			List<String> SCHOOL_TYPE_PUBLIC = new LinkedList<String>();
			List<String> SCHOOL_STUDENT_WHITE_RATE = new LinkedList<String>();
			List<String> SCHOOL_STUDENT_BLACK_RATE = new LinkedList<String>();
			List<String> SCHOOL_STUDENT_ASIA_RATE = new LinkedList<String>();
			List<String> SCHOOL_STUDENT_SPANISH_RATE = new LinkedList<String>();
			List<String> SCHOOL_STUDENT_OTHER_RATE = new LinkedList<String>();
			List<String> SCHOOL_ESL = new LinkedList<String>();
			List<String> SCHOOL_AP = new LinkedList<String>();
			List<String> SCHOOL_HONOR = new LinkedList<String>();
			List<String> SCHOOL_ACTIVITY = new LinkedList<String>();
			List<String> SCHOOL_GROUP = new LinkedList<String>();

			// Index 0 of every row list is its label, which the fixed left column shows; values
			// appended in the loop below line up with HEADERS, one per school.
			HEADERS.add("学校名称");
			SCHOOL_OFFICIAL_SITE.add("官网");
			SCHOOL_CITY.add("所在地区");
			SCHOOL_BIRTH.add("建校时间");
			SCHOOL_ACREAGE.add("校园面积");
			SCHOOL_STUDENT_NUM.add("在校人数");
			SCHOOL_TEACHER_RATE.add("师生比例");
			SCHOOL_GRADE.add("学校年级");
			SCHOOL_INTERNATIONAL_RATE.add("国际学生");
			SCHOOL_RELIGION.add("宗教背景");
			SCHOOL_TYPE.add("学校类型");
			SCHOOL_TYPE_PUBLIC.add("学校性质");
			SCHOOL_STUDENT_WHITE_RATE.add("白人");
			SCHOOL_STUDENT_BLACK_RATE.add("黑人");
			SCHOOL_STUDENT_ASIA_RATE.add("亚裔");
			SCHOOL_STUDENT_SPANISH_RATE.add("西班牙裔");
			SCHOOL_STUDENT_OTHER_RATE.add("其他");
			SCHOOL_ESL.add("ESL课程");
			SCHOOL_AP.add("AP课程");
			SCHOOL_HONOR.add("荣誉课程");
			SCHOOL_ACTIVITY.add("课外活动");
			SCHOOL_GROUP.add("社团组织");
			for (DbCompare school : compares) {
				// Uses the Chinese name and falls back to the English name when the Chinese one is
				// null or empty.
				HEADERS.add(TextUtils.isEmpty(school.getSchool_name_zh()) ? school.getSchool_name_en() : school.getSchool_name_zh());
				SCHOOL_OFFICIAL_SITE.add(school.getSchool_official_site());
				SCHOOL_CITY.add(school.getSchool_city_zh());
				// Empty or null fields stay empty instead of gaining a unit suffix; otherwise a
				// founding year such as 1890 is shown with the year suffix appended.
				SCHOOL_BIRTH.add(TextUtils.isEmpty(school.getSchool_birth()) ? "" : school.getSchool_birth() + "年");
				SCHOOL_ACREAGE.add(school.getSchool_acreage() == null ? "" : school.getSchool_acreage() + "英亩");
				SCHOOL_STUDENT_NUM.add(TextUtils.isEmpty(school.getSchool_student_num()) ? "" : school.getSchool_student_num() + "人");
				// Shown as a ratio, so a stored value of 8 becomes 1 : 8.
				SCHOOL_TEACHER_RATE.add(TextUtils.isEmpty(school.getSchool_teacher_student_rate()) ? "" : "1 : " + school.getSchool_teacher_student_rate());
				SCHOOL_GRADE.add(school.getSchool_grade_text());
				// A null rate, or one whose integer part is zero or less, shows empty; otherwise a
				// value such as 12 shows as 1 : 12.
				SCHOOL_INTERNATIONAL_RATE.add(school.getSchool_international_student_rate() == null || school.getSchool_international_student_rate().intValue() <= 0 ? "" : "1 : " + school.getSchool_international_student_rate());
				SCHOOL_RELIGION.add(school.getSchool_religion());
				SCHOOL_TYPE.add(school.getSchool_type());
				SCHOOL_TYPE_PUBLIC.add(school.getSchool_type_public());
				SCHOOL_STUDENT_WHITE_RATE.add(school.getSchool_student_white_rate() + "%");
				SCHOOL_STUDENT_BLACK_RATE.add(school.getSchool_student_black_rate() + "%");
				SCHOOL_STUDENT_ASIA_RATE.add(school.getSchool_student_asia_rate() + "%");
				SCHOOL_STUDENT_SPANISH_RATE.add(school.getSchool_student_spanish_rate() + "%");
				SCHOOL_STUDENT_OTHER_RATE.add(school.getSchool_student_other_rate() + "%");
				// A null flag counts as not offered, so only a true value shows the offered label.
				SCHOOL_ESL.add(school.getSchool_has_esl() != null && school.getSchool_has_esl() ? "提供" : "不提供");
				SCHOOL_AP.add(school.getSchool_ap_course());
				SCHOOL_HONOR.add(school.getSchool_honor_course());
				SCHOOL_ACTIVITY.add(school.getSchool_ext_activity());
				SCHOOL_GROUP.add(school.getSchool_social_group());
			}
			// The order of these adds fixes the row order inside each section; section 0 gets 11
			// rows and sections 1 and 2 get 5 each, which getRowCount relies on.
			mSections[0].list.add(SCHOOL_OFFICIAL_SITE);
			mSections[0].list.add(SCHOOL_CITY);
			mSections[0].list.add(SCHOOL_BIRTH);
			mSections[0].list.add(SCHOOL_ACREAGE);
			mSections[0].list.add(SCHOOL_STUDENT_NUM);
			mSections[0].list.add(SCHOOL_TEACHER_RATE);
			mSections[0].list.add(SCHOOL_GRADE);
			mSections[0].list.add(SCHOOL_INTERNATIONAL_RATE);
			mSections[0].list.add(SCHOOL_RELIGION);
			mSections[0].list.add(SCHOOL_TYPE);
			mSections[0].list.add(SCHOOL_TYPE_PUBLIC);

			mSections[1].list.add(SCHOOL_STUDENT_WHITE_RATE);
			mSections[1].list.add(SCHOOL_STUDENT_BLACK_RATE);
			mSections[1].list.add(SCHOOL_STUDENT_ASIA_RATE);
			mSections[1].list.add(SCHOOL_STUDENT_SPANISH_RATE);
			mSections[1].list.add(SCHOOL_STUDENT_OTHER_RATE);

			mSections[2].list.add(SCHOOL_ESL);
			mSections[2].list.add(SCHOOL_AP);
			mSections[2].list.add(SCHOOL_HONOR);
			mSections[2].list.add(SCHOOL_ACTIVITY);
			mSections[2].list.add(SCHOOL_GROUP);

			notifyDataSetChanged();
		}

		@Override
		public int getRowCount() {
			// Three section title rows plus 11, 5 and 5 value rows, 24 in all; it is fixed and
			// must change together with the row lists added in setItems.
			return 3 + 11 + 5 + 5;
		}

		@Override
		public int getColumnCount() {
			// One column per school; the first HEADERS entry is the corner label shown in column
			// -1, so it is subtracted. Before setItems runs there are no columns.
			return HEADERS != null ? HEADERS.size() - 1 : 0;
		}

		@Override
		public View getView(int row, int column, View convertView,
				ViewGroup parent) {
			View view = null;
			// Type codes from getItemViewType choose the builder; with getViewTypeCount at 5,
			// recycled views are handed back only for the same type, so each builder gets a view
			// of its own layout.
			switch (getItemViewType(row, column)) {
			case 0:
				view = getFirstHeader(row, column, convertView, parent);
				break;
			case 1:
				view = getHeader(row, column, convertView, parent);
				break;
			case 2:
				view = getFirstItem(row, column, convertView, parent);
				break;
			case 3:
				view = getItem(row, column, convertView, parent);
				break;
			case 4:
				view = getSectionView(row, column, convertView, parent);
				break;
			}
			return view;
		}

		@Override
		public int getWidth(int column) {
			// Column -1 is the fixed label column, narrower than the school columns.
			return column == -1 ? DipUtil.dp2px(mContext, 80) : DipUtil.dp2px(
					mContext, 140);
		}

		@Override
		public int getHeight(int row) {
			int height;
			// Only section title rows use the section height; the header row and the value rows
			// share the list item height.
			if (row == -1) {
				height = mContext.getResources().getDimensionPixelSize(
						R.dimen.simple_list_item_height);
			} else if (isSectionRow(row)) {
				height = mContext.getResources().getDimensionPixelSize(
						R.dimen.list_text_section_height);
			} else {
				height = mContext.getResources().getDimensionPixelSize(
						R.dimen.simple_list_item_height);
			}
			return height;
		}

		@Override
		public int getItemViewType(int row, int column) {
			int itemViewType;
			// The checks run in this order so the corner wins over the header row, and section
			// title rows take type 4 even in the label column, before the column -1 test could
			// make them type 2.
			if (row == -1 && column == -1) {
				itemViewType = 0;
			} else if (row == -1) {
				itemViewType = 1;
			} else if (isSectionRow(row)) {
				itemViewType = 4;
			} else if (column == -1) {
				itemViewType = 2;
			} else {
				itemViewType = 3;
			}
			return itemViewType;
		}

		@Override
		public int getViewTypeCount() {
			return 5;
		}

		private View getFirstHeader(int row, int column, View convertView,
				ViewGroup parent) {
			if (convertView == null) {
				convertView = getLayoutInflater().inflate(
						R.layout.table_header_first, parent, false);
			}

			TextView tv = (TextView) convertView
					.findViewById(R.id.tv_table_header_first_title);
			// The corner cell shows the label stored at HEADERS index 0.
			tv.setText(HEADERS.get(0));
			return convertView;
		}

		private View getHeader(int row, int column, View convertView,
				ViewGroup parent) {
			if (convertView == null) {
				convertView = getLayoutInflater().inflate(R.layout.table_header,
						parent, false);
			}

			TextView tv = (TextView) convertView
					.findViewById(R.id.tv_table_header_title);
			// Table column c maps to HEADERS index c + 1, since index 0 is the corner label.
			tv.setText(HEADERS.get(column + 1));
			return convertView;
		}

		

		private View getSectionView(int row, int column, View convertView,
				ViewGroup parent) {
			if (convertView == null) {
				convertView = getLayoutInflater().inflate(
						R.layout.table_section, parent, false);
			}
			// Only the label column cell of a title row shows the section name; the cells across
			// the school columns stay blank.
			String sectionText = column == -1 ? (getSection(row).sectionName)
					: "";
			TextView tv = (TextView) convertView
					.findViewById(R.id.tv_table_section_title);
			tv.setText(sectionText);
			return convertView;
		}

		private View getFirstItem(int row, int column, View convertView,
				ViewGroup parent) {
			if (convertView == null) {
				convertView = getLayoutInflater().inflate(
						R.layout.table_item_first, parent, false);
			}
			List<String> rowValues = getRowValues(row);
			TextView tv = (TextView) convertView
					.findViewById(R.id.tv_table_item_first_title);
			// column is -1 here, so this reads index 0, the row label.
			tv.setText(rowValues.get(column + 1));
			return convertView;
		}

		private View getItem(int row, int column, View convertView,
				ViewGroup parent) {
			if (convertView == null) {
				convertView = getLayoutInflater().inflate(R.layout.table_item,
						parent, false);
			}
			List<String> rowValues = getRowValues(row);
			TextView tv = (TextView) convertView
					.findViewById(R.id.tv_table_item_title);
			// Column c reads index c + 1, the value for the c-th school.
			tv.setText(rowValues.get(column + 1));
			return convertView;
		}

		// Each section occupies one title row followed by its item rows.
		private boolean isSectionRow(int row) {
			// Subtracts each section's title row plus its value rows while row is positive; row
			// lands exactly on 0 only at a title row. With sizes 11, 5 and 5, row 12 gives 12 - 12
			// = 0 and is the second title, while row 5 gives -7 and is a value row. Row 0 skips
			// the loop and is the first title.
			int i = 0;
			while (row > 0) {
				row -= mSections[i].size() + 1;
				i++;
			}
			return row == 0;
		}

		private Section getSection(int row) {
			int i = 0;
			// Unlike isSectionRow, this loop also steps past 0, so i ends one past the section
			// that contains row; row 12 gives 0, then -6 with i = 2, returning section 1.
			while (row >= 0) {
				row -= mSections[i].size() + 1;
				i++;
			}
			return mSections[i - 1];
		}

		private List<String> getRowValues(int row) {
			int i = 0;
			// After the loop, row is negative and counts back from the end of section i - 1, so
			// size + row is the value index. Row 5 gives -7 and index 11 - 7 = 4; row 13 gives 1,
			// then -5, and index 5 - 5 = 0 in section 1. A title row would give index -1, so only
			// value rows are passed here.
			while (row >= 0) {
				row -= mSections[i].size() + 1;
				i++;
			}
			return mSections[i - 1].get(mSections[i - 1].size() + row);
		}

		
	}
}
