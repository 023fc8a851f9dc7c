/*
 * Hosts the app's two-tab main screen and, when created, refreshes local lookup tables from the
 * server. Two fragments sit in a pager whose page and bottom-button highlight are kept in step by
 * onClick and the adapter's finishUpdate, both going through mCurrentTab. Five GET requests are
 * queued at once; each parsed response is upserted row by row into a greenDAO table keyed by the
 * server's id, and the country response fans out into one state request per country. A version
 * check may show a notice, and once the phone-state permission is granted the push token is saved
 * and, for a logged-in user not yet bound, posted to the server.
 */
package com.jaltetra.app.activity;

import android.Manifest;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.umeng.message.PushAgent;
import com.jaltetra.app.R;
import com.jaltetra.app.base.BaseFragmentActivity;
import com.jaltetra.app.base.SchoolApplication;
import com.jaltetra.app.database.DbCountry;
import com.jaltetra.app.database.DbCountryDao;
import com.jaltetra.app.database.DbLodging;
import com.jaltetra.app.database.DbLodgingDao;
import com.jaltetra.app.database.DbPublicType;
import com.jaltetra.app.database.DbPublicTypeDao;
import com.jaltetra.app.database.DbReligion;
import com.jaltetra.app.database.DbReligionDao;
import com.jaltetra.app.database.DbState;
import com.jaltetra.app.database.DbStateDao;
import com.jaltetra.app.database.DbType;
import com.jaltetra.app.database.DbTypeDao;
import com.jaltetra.app.dialog.PublicAlertDialog;
import com.jaltetra.app.fragment.HomeFragment;
import com.jaltetra.app.fragment.MineFragment;
import com.jaltetra.app.network.ErrResponse;
import com.jaltetra.app.network.location.Country;
import com.jaltetra.app.network.location.State;
import com.jaltetra.app.network.school.Key_Code;
import com.jaltetra.app.network.version.Version;
import com.jaltetra.app.utils.ComUtil;
import com.jaltetra.app.utils.GsonHandler;
import com.jaltetra.app.utils.HttpUtil;
import com.jaltetra.app.utils.SpHandler;
import com.jaltetra.app.utils.StringUtil;
import com.jaltetra.app.view.NoScrollViewPager;

import de.greenrobot.dao.query.Query;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class MainActivity extends BaseFragmentActivity implements View.OnClickListener {

    /**
     * Built once in onCreate and handed out by the adapter, so index 0 is always the home page and
     * index 1 the mine page; onActivityResult relies on that order.
     */
    private List<Fragment> mFragments = new ArrayList<Fragment>();
    private NoScrollViewPager mViewPager;
    private ImageButton mBtnMainHome;
    private ImageButton mBtnMainMine;

    /**
     * Index of the highlighted bottom button; starting at -1 means it matches no page, so the
     * adapter's first finishUpdate always runs setCurrentTab and highlights the home button.
     */
    private int mCurrentTab = -1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Called before super.onCreate so the base class already has the setting when its own
        // onCreate runs.
        setSupportSwipeBack(false);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        mFragments.add(new HomeFragment());
        mFragments.add(new MineFragment());
        mViewPager = (NoScrollViewPager) findViewById(R.id.main_view_pager);
        mViewPager.setNoScroll(true);
        // With only two pages, a limit of 1 keeps both fragments attached, so switching tabs does
        // not rebuild either one.
        mViewPager.setOffscreenPageLimit(1);
        mViewPager.setAdapter(new MyFragmentStatePagerAdapter(getSupportFragmentManager()));
        mBtnMainHome = (ImageButton) findViewById(R.id.btn_main_home);
        mBtnMainHome.setOnClickListener(this);
        mBtnMainMine = (ImageButton) findViewById(R.id.btn_main_mine);
        mBtnMainMine.setOnClickListener(this);

        // These five requests are queued without waiting on each other; their responses can arrive
        // in any order, and each writes only its own table, so none depends on another finishing
        // first.
        countryRequest();
        typeRequest();
        publicTypeRequest();
        lodgingRequest();
        religionRequest();

        // 检查版本
        checkVersion();

        // 请求获得设备信息权限
        requestPermission(Manifest.permission.READ_PHONE_STATE, 111,
                "星辰学堂APP推送功能需要读取用户设备ID才能使用，本公司承诺此信息不作为任何其他用途，请用户放心使用");
    }

    @Override
    public void onClick(View v) {
        // The pager is switched first, then the buttons; finishUpdate may also call setCurrentTab
        // for the same index, which is harmless because setting the same selection twice leaves
        // the same state.
        switch (v.getId()) {
            case R.id.btn_main_home:
                setCurrentPager(0);
                setCurrentTab(0);
                break;

            case R.id.btn_main_mine:
                setCurrentPager(1);
                setCurrentTab(1);
                break;
            default:
                break;
        }
    }

    @Override
    public void requestPermissionSuccess(int requestCode) {
        // Token handling waits for the permission grant, so a user who refuses it never has a
        // token saved or bound from this screen.
        handleDeviceToken();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Results are passed only to the fragment at index 1 and super is not called, so the home
        // fragment never sees an activity result.
        if (mFragments.get(1) != null && mFragments.get(1) instanceof MineFragment) {
            mFragments.get(1).onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onBackPressed() {
        // Back does not just finish this activity; it asks the application object to exit instead.
        SchoolApplication.getApplication().exit();
    }

    /**
     * Values other than 0 and 1 still update mCurrentTab but leave both buttons unchanged.
     */
    private void setCurrentTab(int currentTab) {
        mCurrentTab = currentTab;
        switch (currentTab) {
            case 0:
                mBtnMainHome.setSelected(true);
                mBtnMainMine.setSelected(false);
                break;

            case 1:
                mBtnMainHome.setSelected(false);
                mBtnMainMine.setSelected(true);
                break;
            default:
                break;
        }
    }

    private void setCurrentPager(int position) {
        // Passing false jumps straight to the page without the sliding animation.
        mViewPager.setCurrentItem(position, false);
    }

    /**
     * Serves the prebuilt fragments from mFragments instead of creating new ones in getItem, so
     * the same two instances are reused.
     */
    class MyFragmentStatePagerAdapter extends FragmentStatePagerAdapter {

        public MyFragmentStatePagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            return mFragments.get(position);
        }

        @Override
        public int getCount() {
            return mFragments.size();
        }

        @Override
        public void finishUpdate(ViewGroup container) {
            super.finishUpdate(container);
            // 同步底部按钮的选中状态与当前页
            int pos = mViewPager.getCurrentItem();
            if (pos != mCurrentTab) {
                setCurrentTab(pos);
            }
        }
    }

    /**
     * 取得地区信息
     */
    private void countryRequest() {
        StringRequest stringRequest = new StringRequest(Request.Method.GET, HttpUtil.getUrl(this, "location", null),
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        Log.v(TAG, "onResponse = " + response);
                        try {
                            // The response must be a JSON array; anything else throws, is caught
                            // below and only printed, so the table keeps whatever it held before.
                            JSONArray jsonArray = new JSONArray(response);
                            List<Country> countryList = GsonHandler.getInstance().parseJson2List(jsonArray, Country.class);
                            DbCountryDao dbCountryDao = SchoolApplication.getDaoSession().getDbCountryDao();
                            // Each country is written as an upsert keyed on the server's country
                            // id: a match reuses that row's primary key so update overwrites it,
                            // otherwise insert adds a row with a null key for greenDAO to assign.
                            // Writes are not grouped, so an exception partway leaves the earlier
                            // rows already saved.
                            for (Country country : countryList) {
                                DbCountry dbCountry = new DbCountry(null, country.id.intValue(), country.name.zh_CN, country.name.en_US);
                                Query<DbCountry> query = dbCountryDao.queryBuilder()
                                        .where(DbCountryDao.Properties.Country_id.eq(country.id))
                                        .build();

                                List<DbCountry> selectCountry = query.list();
                                // If several rows share the id, only the first one returned is
                                // overwritten.
                                if (selectCountry.size() > 0) {
                                    DbCountry selectObj = selectCountry.get(0);
                                    dbCountry.setId(selectObj.getId());
                                    dbCountryDao.update(dbCountry);
                                } else {
                                    dbCountryDao.insert(dbCountry);
                                }

                                // One state request is queued per country in the loop, so a list
                                // of 3 countries leads to 3 extra requests; a country that throws
                                // before this line gets no state request, and neither do the ones
                                // after it.
                                stateRequest(country.id);
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }, this);
        HttpUtil.addRequest(this, stringRequest);
    }

    /**
     * 取得地区信息
     */
    private void stateRequest(final int countryId) {
        StringRequest stringRequest = new StringRequest(Request.Method.GET, HttpUtil.getUrl(this, "location/" + countryId + "/state", null),
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        Log.v(TAG, "onResponse = " + response);
                        try {
                            JSONArray jsonArray = new JSONArray(response);
                            List<State> stateList = GsonHandler.getInstance().parseJson2List(jsonArray, State.class);
                            DbStateDao dbStateDao = SchoolApplication.getDaoSession().getDbStateDao();
                            for (State state : stateList) {
                                DbState dbState = new DbState(null, state.id.intValue(), countryId, state.name.zh_CN, state.name.en_US);
                                // The lookup matches on the state id alone, not on the country id
                                // as well.
                                Query<DbState> query = dbStateDao.queryBuilder()
                                        .where(DbStateDao.Properties.State_id.eq(state.id))
                                        .build();

                                List<DbState> selectState = query.list();
                                if (selectState.size() > 0) {
                                    DbState selectObj = selectState.get(0);
                                    dbState.setId(selectObj.getId());
                                    dbStateDao.update(dbState);
                                } else {
                                    dbStateDao.insert(dbState);
                                }
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }, this);
        HttpUtil.addRequest(this, stringRequest);
    }

    /**
     * 取得学校类型信息
     */
    private void typeRequest() {
        StringRequest stringRequest = new StringRequest(Request.Method.GET, HttpUtil.getUrl(this, "common/schoolCategory", null),
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        Log.v(TAG, "onResponse = " + response);
                        try {
                            JSONArray jsonArray = new JSONArray(response);
                            List<Key_Code> keyCodeList = GsonHandler.getInstance().parseJson2List(jsonArray, Key_Code.class);
                            DbTypeDao dbTypeDao = SchoolApplication.getDaoSession().getDbTypeDao();
                            for (Key_Code keyCode : keyCodeList) {
                                DbType dbType = new DbType(null, keyCode.key.intValue(), keyCode.code);
                                Query<DbType> query = dbTypeDao.queryBuilder()
                                        .where(DbTypeDao.Properties.Key.eq(keyCode.key))
                                        .build();

                                List<DbType> selectType = query.list();
                                if (selectType.size() > 0) {
                                    DbType selectObj = selectType.get(0);
                                    dbType.setId(selectObj.getId());
                                    dbTypeDao.update(dbType);
                                } else {
                                    dbTypeDao.insert(dbType);
                                }
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }, this);
        HttpUtil.addRequest(this, stringRequest);
    }

    /**
     * 取得学校分类信息
     */
    private void publicTypeRequest() {
        // Same parse-and-upsert flow as typeRequest, written into the public-type table from a
        // different endpoint.
        StringRequest stringRequest = new StringRequest(Request.Method.GET, HttpUtil.getUrl(this, "common/schoolType", null),
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        Log.v(TAG, "onResponse = " + response);
                        try {
                            JSONArray jsonArray = new JSONArray(response);
                            List<Key_Code> keyCodeList = GsonHandler.getInstance().parseJson2List(jsonArray, Key_Code.class);
                            DbPublicTypeDao dbPublicTypeDao = SchoolApplication.getDaoSession().getDbPublicTypeDao();
                            for (Key_Code keyCode : keyCodeList) {
                                DbPublicType dbPublicType = new DbPublicType(null, keyCode.key.intValue(), keyCode.code);
                                Query<DbPublicType> query = dbPublicTypeDao.queryBuilder()
                                        .where(DbPublicTypeDao.Properties.Key.eq(keyCode.key))
                                        .build();

                                List<DbPublicType> selectPublicType = query.list();
                                if (selectPublicType.size() > 0) {
                                    DbPublicType selectObj = selectPublicType.get(0);
                                    dbPublicType.setId(selectObj.getId());
                                    dbPublicTypeDao.update(dbPublicType);
                                } else {
                                    dbPublicTypeDao.insert(dbPublicType);
                                }
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }, this);
        HttpUtil.addRequest(this, stringRequest);
    }

    /**
     * 取得住宿信息
     */
    private void lodgingRequest() {
        // Same parse-and-upsert flow as typeRequest, written into the lodging table.
        StringRequest stringRequest = new StringRequest(Request.Method.GET, HttpUtil.getUrl(this, "common/schoolLodging", null),
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        Log.v(TAG, "onResponse = " + response);
                        try {
                            JSONArray jsonArray = new JSONArray(response);
                            List<Key_Code> keyCodeList = GsonHandler.getInstance().parseJson2List(jsonArray, Key_Code.class);
                            DbLodgingDao dbLodgingDao = SchoolApplication.getDaoSession().getDbLodgingDao();
                            for (Key_Code keyCode : keyCodeList) {
                                DbLodging dbLodging = new DbLodging(null, keyCode.key.intValue(), keyCode.code);
                                Query<DbLodging> query = dbLodgingDao.queryBuilder()
                                        .where(DbLodgingDao.Properties.Key.eq(keyCode.key))
                                        .build();

                                List<DbLodging> selectLodgings = query.list();
                                if (selectLodgings.size() > 0) {
                                    DbLodging selectObj = selectLodgings.get(0);
                                    dbLodging.setId(selectObj.getId());
                                    dbLodgingDao.update(dbLodging);
                                } else {
                                    dbLodgingDao.insert(dbLodging);
                                }
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }, this);
        HttpUtil.addRequest(this, stringRequest);
    }

    /**
     * 取得宗教信息
     */
    private void religionRequest() {
        // Same parse-and-upsert flow as typeRequest, written into the religion table.
        StringRequest stringRequest = new StringRequest(Request.Method.GET, HttpUtil.getUrl(this, "common/religion", null),
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        Log.v(TAG, "onResponse = " + response);
                        try {
                            JSONArray jsonArray = new JSONArray(response);
                            List<Key_Code> keyCodeList = GsonHandler.getInstance().parseJson2List(jsonArray, Key_Code.class);
                            DbReligionDao dbReligionDao = SchoolApplication.getDaoSession().getDbReligionDao();
                            for (Key_Code keyCode : keyCodeList) {
                                DbReligion dbReligion = new DbReligion(null, keyCode.key.intValue(), keyCode.code);
                                Query<DbReligion> query = dbReligionDao.queryBuilder()
                                        .where(DbReligionDao.Properties.Key.eq(keyCode.key))
                                        .build();

                                List<DbReligion> selectReligion = query.list();
                                if (selectReligion.size() > 0) {
                                    DbReligion selectObj = selectReligion.get(0);
                                    dbReligion.setId(selectObj.getId());
                                    dbReligionDao.update(dbReligion);
                                } else {
                                    dbReligionDao.insert(dbReligion);
                                }
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }, this);
        HttpUtil.addRequest(this, stringRequest);
    }

    /**
     * 推送单播device_token绑定
     */
    private void pushBindRequest() {
        StringRequest stringRequest = new StringRequest(Request.Method.POST, HttpUtil.getUrl(this, "device", null),
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        Log.v(TAG, "onResponse = " + response);
                        // The server answers with a JSON string, so the quotes are part of the
                        // expected text; any other body leaves the push_unicast flag unchanged.
                        if (response.equals("\"success\"")) {
                            SpHandler.getInstance(MainActivity.this).putBoolean("push_unicast", true);
                        }
                    }
                }, this) {

            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                // Uses the base class headers so this POST carries the same header set as the
                // activity's other authenticated calls.
                return getHeader();
            }

            @Override
            public byte[] getBody() throws AuthFailureError {
                Map<String, String> map = new HashMap<String, String>();
                // Reads the token saved by handleDeviceToken; if none was ever stored the body
                // carries no usable token, and the server's error for that case is muted in
                // handleErrorResponse.
                map.put("device_token", SpHandler.getInstance(MainActivity.this).getString("device_token"));
                map.put("device_type", "1");
                map.put("device_app", "app");
                JSONObject jsonObjectBody = new JSONObject(map);
                Log.v(TAG, "body = " + jsonObjectBody.toString());
                // getBytes uses the platform default charset, which is UTF-8 on Android.
                return jsonObjectBody.toString().getBytes();
            }
        };

        HttpUtil.addRequest(this, stringRequest);
    }

    private void checkVersion() {
        StringRequest stringRequest = new StringRequest(Request.Method.GET, HttpUtil.getUrl(this, "version", null),
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        Log.v(TAG, "onResponse = " + response);
                        try {
                            final Version version = GsonHandler.getInstance().parseJson2Obj(response, Version.class);
                            // The current app version is compared with the server's minimum; only
                            // a result of exactly 1 shows the notice, and any other value shows
                            // nothing.
                            int compare = StringUtil.compare(ComUtil.getVersion(MainActivity.this), version.android.min_version);

                            if (compare == 1) {
                                // 与最低版本比较结果为1时弹出提示
                                final PublicAlertDialog dialog = new PublicAlertDialog(MainActivity.this);
                                dialog.setTitleText("重要提示");
                                dialog.setContentText(version.android.description);
                                // The OK button only closes the dialog; the app keeps running
                                // afterward.
                                dialog.setOkListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        dialog.dismiss();
                                    }
                                });
                                // The dialog cannot be closed by touching outside it, so the user
                                // has to press OK.
                                dialog.setCanceledOnTouchOutside(false);
                                dialog.setBackPressed(false);
                                dialog.show();
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }, this);
        HttpUtil.addRequest(this, stringRequest);
    }

    @Override
    public void onErrorResponse(VolleyError error) {
        // Every request in this class uses the activity as its error listener, so all network
        // failures pass through here to the base handling.
        super.onErrorResponse(error);
    }

    @Override
    public void handleErrorResponse(ErrResponse errResponse) {
        // Errors whose message mentions an empty device_token are dropped without the base
        // handling; a null message is still passed on.
        if (errResponse.message == null || !errResponse.message.contains("device_token is empty")) {
            super.handleErrorResponse(errResponse);
        }
    }

    private void handleDeviceToken() {
        // 注册device_token
        PushAgent pushAgent = PushAgent.getInstance(this);
        String device_token = pushAgent.getRegistrationId();
        Log.v(TAG, "umeng message device token = " + device_token);
        // An empty registration id does not overwrite a token saved earlier, so the bind request
        // falls back to the last stored value.
        if (!TextUtils.isEmpty(device_token)) {
            SpHandler.getInstance(MainActivity.this).putString("device_token", device_token);
        }

        // 已登录未注册过单播的，使用注册device_token进行绑定
        if (ComUtil.isLogin(this) && !ComUtil.isBindPush(this)) {
            pushBindRequest();
        }
    }
}
