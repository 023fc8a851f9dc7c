/*
 * Shows the basic profile fields of one student passed in as a TimelineFollow under the "student"
 * intent extra. onCreate reads that object and copies its name, gender, birth date, service start,
 * agency, graduation date, school English name and contact into text views. Gender codes are
 * turned into labels through ConstUtil.genderMap(). The only interaction is the toolbar back
 * button.
 */
package com.jaltetra.app.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.jaltetra.app.R;
import com.jaltetra.app.base.BaseFragmentActivity;
import com.jaltetra.app.network.timeline.TimelineFollow;
import com.jaltetra.app.utils.ConstUtil;
import com.jaltetra.app.view.ToolBarView;

/**
 * 留学动态的学生信息界面
 *
 */
public class TimelineStudentInfoActivity extends BaseFragmentActivity implements View.OnClickListener {

    private TimelineFollow mStudent;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Swipe-back is turned off before super.onCreate, so the base activity sees the setting
        // when it sets itself up.
        setSupportSwipeBack(false);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_timeline_student_info);
        Intent intent = getIntent();
        if (intent != null) {
            mStudent = (TimelineFollow) intent.getSerializableExtra("student");
        }
        ((ToolBarView) findViewById(R.id.tool_bar_view)).getBack().setOnClickListener(this);
        ((ToolBarView) findViewById(R.id.tool_bar_view)).getTitle().setText(mStudent.name + "的基本信息");
        TextView studentName = (TextView) findViewById(R.id.tv_timeline_student_name);
        TextView studentGender = (TextView) findViewById(R.id.tv_timeline_student_gender);
        TextView studentBirth = (TextView) findViewById(R.id.tv_timeline_student_birth);
        TextView studentStart = (TextView) findViewById(R.id.tv_timeline_student_start);
        TextView studentAgency = (TextView) findViewById(R.id.tv_timeline_student_agency);
        TextView studentGraduate = (TextView) findViewById(R.id.tv_timeline_student_graduate);
        TextView studentSchool = (TextView) findViewById(R.id.tv_timeline_student_school);
        TextView studentContact = (TextView) findViewById(R.id.tv_timeline_student_contact);

        studentName.setText(mStudent.name);
        // The gender code is used as a map key; a code with no entry yields null text.
        studentGender.setText(ConstUtil.genderMap().get(mStudent.gender));
        studentBirth.setText(mStudent.birth);
        studentStart.setText(mStudent.startServe);
        studentAgency.setText(mStudent.delivery_org);
        studentGraduate.setText(mStudent.graduation_date);
        studentSchool.setText(mStudent.school.en_name);
        studentContact.setText(mStudent.contact);

    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            // Only the toolbar back icon is handled, and it behaves like the system back button.
            case R.id.iv_back:
                onBackPressed();
                break;
        }
    }
}
