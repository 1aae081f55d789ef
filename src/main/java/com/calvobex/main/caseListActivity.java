/*
 * Shows a paged list of cases loaded by POST from the "decorate_case_list" endpoint, with two
 * drop-down filters and a per-row upvote toggle. Every load starts from a pull gesture on the
 * PullToRefreshListView: pull-down resets to page 1, and pull-up asks for the next page. Each load
 * runs a GetDataTask, which reads the current page and filter fields when it starts and then fills
 * allst, the list the row adapter draws from. The house-type filter loads its choices once through
 * GetStyleDataTask into slist. Each of the three task fields is null while idle, which allows only
 * one task of each kind to run at a time.
 */
package com.calvobex.main;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.ralbevia.pulltorefresh.PullToRefreshBase;
import com.ralbevia.pulltorefresh.PullToRefreshListView;
import com.calvobex.function.comFunction;
import com.calvobex.net.httpUtil;
import com.calvobex.pref.SharePreferences;
import com.calvobex.wgt.ALListAdapter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONObject;

//案例列表

public class caseListActivity extends Activity implements View.OnClickListener {
    private TextView tv_back, tv_title, tv_htype, tv_acreage;
    private String TAG = "caseList";
    private LinearLayout ll_htype, ll_acreage;
    private PopupWindow huPopupWindow, acPopupWindow;
    /**
     * slist holds the house-type choices (keys hl_id, hl_name), with the "all" entry first. allst
     * holds the case rows (keys al_id, al_map, al_title, al_mji, al_upvote, al_up_state) and is
     * the same list the row adapter shows.
     */
    private List<HashMap<String, Object>> slist, allst;
    /**
     * Each task field is set just before execute and set back to null first thing in
     * onPostExecute. A non-null value means a task of that kind is still running.
     */
    private GetStyleDataTask iGetStyleDataTask;
    private GetDataTask iGetDataTask;
    private ALListAdapter iALListAdapter;
    private PullToRefreshListView mPullListView;
    private ListView mListView;
    private UpvoteTask iUpvoteTask;
    /**
     * These are the filter values sent as hl_id and area_type. They start empty, and an empty
     * value is also what the "all" choices set.
     */
    private String str_htype = "", str_acreage = "";
    /**
     * The page to request. It is reset to 1 on pull-down and raised by one on pull-up. GetDataTask
     * reads it both when it starts and when it finishes, so it must not change while a load runs,
     * and the null check on iGetDataTask ensures that.
     */
    private int page = 1;
    private SharePreferences isPreferences;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.case_list);
        isPreferences = new SharePreferences(this);
        tv_back = (TextView) findViewById(R.id.tv_back);
        tv_back.setOnClickListener(this);
        tv_title = (TextView) findViewById(R.id.tv_title);
        tv_title.setText(getString(R.string.tv_anli));
        tv_htype = (TextView) findViewById(R.id.tv_htype);
        ll_htype = (LinearLayout) findViewById(R.id.ll_htype);
        ll_htype.setOnClickListener(this);
        tv_acreage = (TextView) findViewById(R.id.tv_acreage);
        ll_acreage = (LinearLayout) findViewById(R.id.ll_acreage);
        ll_acreage.setOnClickListener(this);
        slist = new ArrayList<HashMap<String, Object>>();
        allst = new ArrayList<HashMap<String, Object>>();
        mPullListView = (PullToRefreshListView) findViewById(R.id.lv_list);
        // Pull-up loading is on and loading on scroll is off, so the next page is fetched only by
        // an explicit pull-up gesture.
        mPullListView.setPullLoadEnabled(true);
        mPullListView.setScrollLoadEnabled(false);
        mListView = mPullListView.getRefreshableView();
        mListView.setDividerHeight(0);
        // The adapter is built over allst itself, so changing allst in place and then calling
        // notifyDataSetChanged is enough to redraw. The two arrays pair each row key with the view
        // id that shows it. myOnItemClickListener is passed in to handle taps on views inside a
        // row.
        iALListAdapter = new ALListAdapter(caseListActivity.this, ((GITMApplication) getApplication()), TAG, myOnItemClickListener, allst, R.layout.anlilist_item,
                new String[]{"al_map", "al_title", "al_mji", "al_upvote"}, new int[]{R.id.iv_map, R.id.tv_title, R.id.tv_mji, R.id.tv_upvote});
        mListView.setAdapter(iALListAdapter);
        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The position is used directly as an index into allst, so the list must have no
                // header rows ahead of the data.
                startActivity(new Intent(caseListActivity.this, alImagesActivity.class).
                        putExtra("al_id", allst.get(position).get("al_id").toString()));
            }
        });
        mPullListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
            @Override
            public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
                // If a load is already running, the pull is ended at once and no new request is
                // made, so a pull during a load is simply dropped.
                if (iGetDataTask == null) {
                    // The page must be reset before execute, because GetDataTask reads it in
                    // onPreExecute and then replaces the list when it is 1.
                    page = 1;
                    iGetDataTask = new GetDataTask();
                    iGetDataTask.execute();
                } else
                    mPullListView.onPullDownRefreshComplete();
            }

            @Override
            public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
                if (iGetDataTask == null) {
                    // For example, once page 1 is shown, a pull-up sets page to 2 and the result
                    // is appended after the rows already there.
                    page += 1;
                    iGetDataTask = new caseListActivity.GetDataTask();
                    iGetDataTask.execute();
                } else
                    mPullListView.onPullUpRefreshComplete();
            }
        });
        // The first load is started by simulating a pull-down, so it takes the same path as a user
        // refresh: page 1, then a GetDataTask.
        mPullListView.doPullRefreshing(true, 200);
    }

    /**
     * The adapter must tag each clickable row view with its position as an Integer. A view with no
     * Integer tag would make the cast below throw.
     */
    private View.OnClickListener myOnItemClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            int position = (Integer) v.getTag();
            switch (v.getId()) {
                case R.id.tv_upvote:
                    doUpvote(position);
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * With no network, only a toast is shown. If an upvote is already running, the tap is ignored
     * without any message.
     */
    private void doUpvote(int pt) {
        if (!comFunction.isWiFi_3G(caseListActivity.this))
            comFunction.toastMsg(getString(R.string.err_not_netlink),
                    caseListActivity.this, 0);
        else if (iUpvoteTask == null) {
            iUpvoteTask = new caseListActivity.UpvoteTask();
            // The row must be set before execute, because onPreExecute reads its al_id on the main
            // thread to build the request.
            iUpvoteTask.row = allst.get(pt);
            // The position goes in as a decimal string. For example, row 3 is sent as "3".
            iUpvoteTask.execute(pt + "");
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.ll_htype:
                // The first tap loads the types, and GetStyleDataTask opens the popup itself once
                // they arrive. Later taps reuse the cached slist. A failed load leaves slist
                // empty, so the next tap tries again.
                if (slist.size() == 0)
                    getStyleData();
                else
                    styleDialog();
                break;
            case R.id.ll_acreage:
                acDialog();
                break;
            case R.id.tv_back:
                finish();
                break;
        }
    }

    public void getStyleData() {
        if (!comFunction.isWiFi_3G(caseListActivity.this))
            comFunction.toastMsg(getString(R.string.err_not_netlink),
                    caseListActivity.this, 0);
        else if (iGetStyleDataTask == null) {
            iGetStyleDataTask = new GetStyleDataTask();
            iGetStyleDataTask.execute();
        }
    }

    /**
     * Toggles the house-type popup, building it on first use. The arrow turns to icon_down while
     * it is open, and the dismiss listener sets it back to icon_up.
     */
    private void styleDialog() {
        if (huPopupWindow == null)
            initStylePopWindow();
        if (!huPopupWindow.isShowing()) {
            tv_htype.setCompoundDrawablesWithIntrinsicBounds(null, null,
                    getResources().getDrawable(R.drawable.icon_down), null);
            huPopupWindow.showAsDropDown(ll_htype, 0, 0);
        } else
            huPopupWindow.dismiss();
    }

    public void initStylePopWindow() {
        // The popup's ListView is looked up again on each of the next lines, and every lookup
        // returns the same view.
        View view = LayoutInflater.from(this).inflate(R.layout.style_popw, null);
        ((ListView) view.findViewById(R.id.lv_list)).setDescendantFocusability(ViewGroup.FOCUS_AFTER_DESCENDANTS);
        ((ListView) view.findViewById(R.id.lv_list)).setFocusable(false);
        ((ListView) view.findViewById(R.id.lv_list)).setVerticalScrollBarEnabled(true);
        ((ListView) view.findViewById(R.id.lv_list)).setDividerHeight(1);
        // The adapter is bound to slist once, so the popup shows whatever slist holds at that
        // time. Each row shows only hl_name.
        SimpleAdapter mSimpleAdapter = new SimpleAdapter(this,
                slist, R.layout.style_item, new String[]{"hl_name"}, new int[]{
                R.id.tv_name});
        ((ListView) view.findViewById(R.id.lv_list))
                .setAdapter(mSimpleAdapter);
        ((ListView) view.findViewById(R.id.lv_list))
                .setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent,
                                            View view, int position, long id) {
                        huPopupWindow.dismiss();
                        // Choosing the "all" entry stores its empty hl_id, which clears the
                        // house-type filter.
                        str_htype = slist.get(position).get("hl_id").toString();
                        // The reload goes through onPullDownToRefresh, so it restarts at page 1
                        // and replaces the list. If a load is already running, the new filter is
                        // only sent with the next load.
                        mPullListView.doPullRefreshing(true, 100);

                    }
                });
        // Passing true makes the popup focusable, so it takes touches and keys while shown and can
        // be dismissed with the back key.
        huPopupWindow = new PopupWindow(view, ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, true);
        huPopupWindow.setFocusable(true);
        huPopupWindow.setOutsideTouchable(false);
        huPopupWindow.setBackgroundDrawable(new ColorDrawable(
                android.graphics.Color.TRANSPARENT));
        huPopupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                tv_htype.setCompoundDrawablesWithIntrinsicBounds(null, null,
                        getResources().getDrawable(R.drawable.icon_up), null);

            }
        });
    }

    /**
     * Works the same way as styleDialog, for the area popup.
     */
    private void acDialog() {
        if (acPopupWindow == null)
            initAcPopWindow();
        if (!acPopupWindow.isShowing()) {
            tv_acreage.setCompoundDrawablesWithIntrinsicBounds(null, null,
                    getResources().getDrawable(R.drawable.icon_down), null);
            acPopupWindow.showAsDropDown(ll_acreage, 0, 0);
        } else
            acPopupWindow.dismiss();
    }

    /**
     * Builds the area popup once. Each of its five choices dismisses the popup, sets str_acreage
     * and reloads from page 1.
     */
    public void initAcPopWindow() {
        View view = LayoutInflater.from(this).inflate(R.layout.area_popw, null);
        ((TextView) view.findViewById(R.id.tv_all)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                acPopupWindow.dismiss();
                str_acreage = "";
                mPullListView.doPullRefreshing(true, 100);
            }
        });
        ((TextView) view.findViewById(R.id.tv_acreage_one)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                acPopupWindow.dismiss();
                // The choices "1" to "4" are sent to the server as area_type exactly as they are.
                str_acreage = "1";
                mPullListView.doPullRefreshing(true, 100);
            }
        });
        ((TextView) view.findViewById(R.id.tv_acreage_two)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                acPopupWindow.dismiss();
                str_acreage = "2";
                mPullListView.doPullRefreshing(true, 100);
            }
        });
        ((TextView) view.findViewById(R.id.tv_acreage_three)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                acPopupWindow.dismiss();
                str_acreage = "3";
                mPullListView.doPullRefreshing(true, 100);
            }
        });
        ((TextView) view.findViewById(R.id.tv_acreage_four)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                acPopupWindow.dismiss();
                str_acreage = "4";
                mPullListView.doPullRefreshing(true, 100);
            }
        });
        acPopupWindow = new PopupWindow(view, ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, true);
        acPopupWindow.setFocusable(true);
        acPopupWindow.setOutsideTouchable(false);
        acPopupWindow.setBackgroundDrawable(new ColorDrawable(
                android.graphics.Color.TRANSPARENT));
        acPopupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                tv_acreage.setCompoundDrawablesWithIntrinsicBounds(null, null,
                        getResources().getDrawable(R.drawable.icon_up), null);

            }
        });
    }

    /**
     * Loads one page of cases. The results are collected into rows on the worker thread and only
     * added to allst on the main thread, so the adapter's list never changes off the UI thread.
     */
    private class GetDataTask extends AsyncTask<String, Void, String> {
        String errorString;
        List<NameValuePair> paramsList;
        JSONObject jobj = null;
        JSONArray jArray = null;
        int errcode = 0;
        /**
         * Each task object runs only once and gets a new empty rows list, so pages never mix.
         */
        List<HashMap<String, Object>> rows = new ArrayList<HashMap<String, Object>>();

        @Override
        protected void onPreExecute() {
            errorString = null;
            paramsList = new ArrayList<
                    NameValuePair>();
            // Missing preference keys are sent as empty strings. The page and both filters are
            // captured here, on the main thread, when the task starts.
            paramsList.add(new BasicNameValuePair("app_mid", isPreferences
                    .getSp().getString("mid", "")));
            paramsList.add(new BasicNameValuePair("mtoken", isPreferences
                    .getSp().getString("mtoken", "")));
            paramsList.add(new BasicNameValuePair("city_id", isPreferences
                    .getSp().getString("city_id", "")));
            paramsList.add(new BasicNameValuePair("page", page + ""));
            paramsList.add(new BasicNameValuePair("hl_id", str_htype));
            paramsList.add(new BasicNameValuePair("area_type", str_acreage));
        }

        @Override
        protected String doInBackground(String... params) {
            // This is a blocking POST done on the background thread. The reply body comes back as
            // text.
            String requery = httpUtil.queryStringForPost(
                    "decorate_case_list", paramsList);
            Log.i("", "tag sss sucss=2=" + requery);
            // A reply of exactly "601" skips parsing, and that same string is later passed
            // unchanged to toastMsg with errcode 0.
            if (requery.equals("601"))
                errorString = "601";
            else {
                try {
                    jobj = new JSONObject(requery);
                    // A state of 0 marks a failure. The code is kept for toastMsg, and the codes
                    // listed below get their own string resource. Any other code leaves the text
                    // "err". For example, code 130 shows err_130 and code 999 shows "err".
                    if (jobj.getInt("state") == 0) {
                        errcode = jobj.getInt("code");
                        errorString = "err";
                        if (jobj.getInt("code") == 201)
                            errorString = getString(R.string.err_201);
                        if (jobj.getInt("code") == 130)
                            errorString = getString(R.string.err_130);
                        if (jobj.getInt("code") == 102)
                            errorString = getString(R.string.err_102);
                        if (jobj.getInt("code") == 350)
                            errorString = getString(R.string.err_350);
                        if (jobj.getInt("code") == 250)
                            errorString = getString(R.string.err_250);
                    } else {
                        jArray = jobj.getJSONArray("data");
                        int len = jArray.length();
                        // The page's rows are gathered here; onPostExecute puts them in allst.
                        for (int i = 0; i < len; i++) {
                            HashMap<String, Object> pmap = new HashMap<String, Object>();
                            pmap.put("al_id", jArray.getJSONObject(i)
                                    .getString("case_id").toString());
                            // org.json returns a JSON null from getString as the text "null", and
                            // replace turns that into an empty string. It would also remove "null"
                            // from inside a longer value.
                            pmap.put("al_map", jArray.getJSONObject(i)
                                    .getString("case_facemap").toString().replace("null", ""));
                            pmap.put("al_title", jArray.getJSONObject(i)
                                    .getString("case_address").toString().replace("null", ""));
                            // The area is put into the %1$s placeholder by a plain text replace,
                            // not by String.format.
                            pmap.put("al_mji", getString(R.string.tv_mji_pfan).
                                    replace("%1$s", jArray.getJSONObject(i)
                                            .getString("case_area").toString().replace("null", "")));
                            // A null count reads as 0, so the upvote can count from it.
                            pmap.put("al_upvote", jArray.getJSONObject(i)
                                    .optInt("case_upvote") + "");
                            // The row keeps up_state so that UpvoteTask can change it after a
                            // toggle.
                            pmap.put("al_up_state", jArray.getJSONObject(i)
                                    .getString("up_state").toString().replace("null", ""));
                            rows.add(pmap);
                        }

                    }

                } catch (Exception e) {
                    // A missing key in any row lands here, so the whole page is dropped. rows may
                    // be partly filled, but errorString is now set, so onPostExecute ignores them.
                    Log.i("", "tag sss sucss==" + e.getMessage());
                    errorString = getString(R.string.err_300);
                }
            }
            return null;
        }

        @Override
        protected void onPostExecute(String result) {
            // The field is cleared before anything else, so another pull is allowed as soon as
            // this result is handled.
            iGetDataTask = null;
            // A reply that does not parse sets errorString, so it shows the busy message and leaves
            // the list as it was.
            if (errorString == null) {
                // A page 1 result replaces the list, and any other page is appended.
                if (page == 1)
                    allst.clear();
                allst.addAll(rows);
                iALListAdapter.notifyDataSetChanged();
                // Stores true under "anliupv_change" in preferences after every successful load.
                isPreferences.updateSp("anliupv_change", true);
            } else {
                comFunction.toastMsg(errorString, caseListActivity.this, errcode);
                errorString = null;
            }
            // Ends the refresh on the side the load came from. Only a page 1 load also updates the
            // last-updated label with the current time.
            if (page == 1) {
                mPullListView.onPullDownRefreshComplete();
                mPullListView.setLastUpdatedLabel(comFunction.getNowDateTime());
            } else {
                mPullListView.onPullUpRefreshComplete();
            }

        }

    }

    /**
     * Loads the house-type choices. It follows the same pattern as GetDataTask but checks fewer
     * error codes.
     */
    private class GetStyleDataTask extends AsyncTask<String, Void, String> {
        String errorString;
        List<NameValuePair> paramsList;
        JSONObject jobj = null;
        JSONArray jArray = null;
        int errcode = 0;
        List<HashMap<String, Object>> rows = new ArrayList<HashMap<String, Object>>();

        @Override
        protected void onPreExecute() {
            errorString = null;
            paramsList = new ArrayList<NameValuePair>();
            paramsList.add(new BasicNameValuePair("app_mid", isPreferences
                    .getSp().getString("mid", "")));
            paramsList.add(new BasicNameValuePair("mtoken", isPreferences
                    .getSp().getString("mtoken", "")));
        }

        @Override
        protected String doInBackground(String... params) {
            String requery = httpUtil.queryStringForPost("hl_types",
                    paramsList);
            Log.i("", "tag sss sucss=2=" + requery);
            if (requery.equals("601"))
                errorString = "601";
            else {
                try {
                    jobj = new JSONObject(requery);
                    if (jobj.getInt("state") == 0) {
                        errcode = jobj.getInt("code");
                        errorString = "err";
                        if (jobj.getInt("code") == 201)
                            errorString = getString(R.string.err_201);
                        if (jobj.getInt("code") == 250)
                            errorString = getString(R.string.err_250);
                    } else {
                        jArray = jobj.getJSONArray("data");
                        int len = jArray.length();
                        // The types are gathered here; onPostExecute puts them in slist on a good
                        // reply, so a failed fetch keeps the old entries.
                        HashMap<String, Object> pmap = new HashMap<String, Object>();
                        // The "all" entry always comes first. For example, if the server returns 3
                        // types, slist ends up with 4 entries, with the "all" entry at position 0.
                        pmap.put("hl_id", "");
                        pmap.put("hl_name", getString(R.string.tv_all));
                        rows.add(pmap);
                        for (int i = 0; i < len; i++) {
                            pmap = new HashMap<String, Object>();
                            pmap.put("hl_id", jArray.getJSONObject(i)
                                    .getString("hl_id").toString());
                            pmap.put("hl_name", jArray.getJSONObject(i)
                                    .getString("hl_name").toString());
                            rows.add(pmap);
                        }

                    }

                } catch (Exception e) {
                    Log.i("", "tag sss sucss==" + e.getMessage());
                    errorString = getString(R.string.err_300);
                }
            }
            return null;

        }

        @Override
        protected void onPostExecute(String result) {
            iGetStyleDataTask = null;
            if (errorString == null) {
                // slist is cleared and refilled in place rather than replaced, because the popup's
                // adapter keeps a reference to this same list.
                slist.clear();
                slist.addAll(rows);
                // Opening the popup here finishes the tap that started the load.
                styleDialog();
            } else {
                comFunction.toastMsg(errorString, caseListActivity.this, errcode);
                errorString = null;
            }
        }

    }

    /**
     * Toggles the upvote on one case. The row index comes in as a decimal string; the tapped row
     * itself is taken from allst by doUpvote, so a reload in between changes neither the case
     * sent nor the row updated.
     */
    private class UpvoteTask extends AsyncTask<String, Void, String> {
        String errorString;
        List<NameValuePair> paramsList;
        /**
         * The dialog is created together with the task. It can be cancelled, but cancelling only
         * hides it: the request still runs and still updates the row.
         */
        final ProgressDialog pd = new ProgressDialog(caseListActivity.this);
        JSONObject jobj = null;
        /**
         * up_state keeps "0" unless a successful reply replaces it.
         */
        String up_state = "0";
        int code = 0, pt = 0;
        HashMap<String, Object> row;

        @Override
        protected void onPreExecute() {
            pd.setIndeterminate(true);
            pd.setMessage(getString(R.string.tv_data_uping));
            pd.setCancelable(true);
            pd.show();
            errorString = null;
            paramsList = new ArrayList<NameValuePair>();
            paramsList.add(new BasicNameValuePair("app_mid", isPreferences
                    .getSp().getString("mid", "")));
            paramsList.add(new BasicNameValuePair("mtoken", isPreferences
                    .getSp().getString("mtoken", "")));
            // onPreExecute throws here if row was not set or has no al_id.
            paramsList.add(new BasicNameValuePair("case_id", row
                    .get("al_id").toString()));
        }

        @Override
        protected String doInBackground(String... params) {
            pt = Integer.parseInt(params[0]);
            String requery = httpUtil.queryStringForPost(
                    "dcase_upvote", paramsList);
            if (requery.equals("601"))
                errorString = "601";
            else {
                try {
                    jobj = new JSONObject(requery);
                    // The upvote call maps two more codes than the list load does, 202 and 300.
                    if (jobj.getInt("state") == 0) {
                        code = jobj.getInt("code");
                        errorString = "err";
                        if (jobj.getInt("code") == 201)
                            errorString = getString(R.string.err_201);
                        if (jobj.getInt("code") == 202)
                            errorString = getString(R.string.err_202);
                        if (jobj.getInt("code") == 130)
                            errorString = getString(R.string.err_130);
                        if (jobj.getInt("code") == 102)
                            errorString = getString(R.string.err_102);
                        if (jobj.getInt("code") == 350)
                            errorString = getString(R.string.err_350);
                        if (jobj.getInt("code") == 250)
                            errorString = getString(R.string.err_250);
                        if (jobj.getInt("code") == 300)
                            errorString = getString(R.string.err_300);
                    } else {
                        // The data field is read as a string and parsed again as an object. Any
                        // exception shows the busy message and leaves the upvote as it was.
                        jobj = new JSONObject(jobj.getString("data"));
                        // up_state comes from the reply. "1" means the case is now upvoted; any
                        // other value, including empty, is treated as not upvoted.
                        up_state = jobj.getString("up_state").toString()
                                .replace("null", "");
                    }

                } catch (Exception e) {
                    errorString = getString(R.string.err_300);
                }
            }
            return null;
        }

        @Override
        protected void onPostExecute(String result) {
            iUpvoteTask = null;
            // The progress dialog is closed whatever the result.
            if (pd != null && pd.isShowing())
                pd.cancel();
            if (errorString == null) {
                // al_upvote is a plain integer: GetDataTask reads a null case_upvote as 0.
                int upcnt = Integer.parseInt(row
                        .get("al_upvote").toString());
                // For example, with al_upvote "5", a reply of "1" gives "6" and sets al_up_state
                // to "1", and any other reply gives "4". The map is changed in place, so if it is
                // still in allst the redraw shows the new count.
                if (up_state.equals("1")) {
                    row.put("al_up_state", "1");
                    upcnt += 1;
                } else {
                    row.put("al_up_state", "0");
                    upcnt -= 1;
                }
                row.put("al_upvote", upcnt + "");
                iALListAdapter.notifyDataSetChanged();
            } else {
                // Failures leave the row untouched and show the mapped message with the server
                // code.
                comFunction.toastMsg(errorString, caseListActivity.this, code);
                errorString = null;
            }

        }

    }
}
