/*
 * Shows the current user's finance request entries for one request id, and opens a detail screen
 * for the row that is tapped. onCreate reads the user id from shared preferences and the request
 * id from the launching Intent, and binds the list to the shared datas list. It then starts a
 * background thread that queries the server. That thread turns the JSON reply into one map per row
 * and posts one message to MyHandler whether the call succeeds, fails or throws an Exception. On
 * the main thread, MyHandler either swaps the rows into datas and refreshes the adapter or shows
 * the error in a toast.
 */
package com.selvonia.credit.activity;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.SparseIntArray;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Toast;

import com.selvonia.R;
import com.selvonia.common.component.ImageTextNextItemListAdapter;
import com.selvonia.common.util.DictionaryEntity;
import com.selvonia.common.util.HTTPostman;
import com.selvonia.common.view.TitleView;

import java.io.Serializable;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class CreditRepaymentLstInfoActivity extends Activity {
    // 查询征信列表
    private static final int QUERY_CREDIT_REQUEST_INFO = 1;

    /**
     * Used both as a key in each row map and as the Intent extra name given to the detail screen,
     * so the two uses must stay in step.
     */
    public static final String REQUEST_DATE = "requestDate";

    public static final String REQUEST_STATUS = "requestStatus";

    public static final String EXPIRES = "expires";

    private CreditRepaymentLstInfoActivity myActivity = null;

    private ImageTextNextItemListAdapter adapter = null;

    private String userId;

    private String finRequestId;

    /**
     * Rows shown by the adapter, which holds this same list instance, so updates must change its
     * contents in place rather than reassign the field.
     */
    private List<Map<String, String>> datas = new ArrayList<Map<String, String>>();

    private SparseIntArray imageLst = new SparseIntArray();

    private MyHandler myHandler;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.common_lst_mgmt);

        this.myActivity = this;
        // Created here on the main thread, so its messages are handled on the main looper, where
        // view updates are allowed.
        myHandler = new MyHandler(myActivity);

        SharedPreferences sharedPreferences = myActivity.getSharedPreferences("userInfo", MODE_PRIVATE);
        userId = sharedPreferences.getString("userId", null);
        // Null when the launching Intent carries no finRequestId extra.
        finRequestId = getIntent().getStringExtra("finRequestId");

        // 顶部栏
        TitleView titleView = (TitleView) findViewById(R.id.title);
        titleView.setTitle("我的还款计划");
        titleView.setLeftButton("返回", new TitleView.OnLeftButtonClickListener() {
            @Override
            public void onClick(View button) {
                myActivity.finish();
            }
        });

        ListView listView = (ListView) findViewById(R.id.common_info_lst);
        adapter = new ImageTextNextItemListAdapter(myActivity, datas, imageLst);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // position indexes datas directly because the adapter was built over this same
                // list.
                Map<String, String> data = datas.get(position);
                Intent intent = new Intent();
                intent.setClass(myActivity, CreditProgressDetailLstInfoActivity.class);
                intent.putExtra(REQUEST_DATE, data.get(REQUEST_DATE));
                intent.putExtra(REQUEST_STATUS, data.get(REQUEST_STATUS));
                intent.putExtra(EXPIRES, data.get(EXPIRES));
                myActivity.startActivity(intent);
            }
        });
        listView.setAdapter(adapter);

        // The network call runs off the main thread, and its result comes back only through
        // myHandler.
        new Thread(new QueryCreditRequestInfosScout()).start();
    }

    private void assembleData() {

    }

    /**
     * Holds the activity through a WeakReference so a pending message does not keep a closed
     * screen in memory.
     */
    @SuppressWarnings("unchecked")
    private static class MyHandler extends Handler {

        private WeakReference<CreditRepaymentLstInfoActivity> rf;

        public MyHandler(CreditRepaymentLstInfoActivity creditRepaymentLstInfoActivity) {
            rf = new WeakReference<CreditRepaymentLstInfoActivity>(creditRepaymentLstInfoActivity);
        }

        @Override
        public void dispatchMessage(Message msg) {
            // The base Handler dispatch runs first, and the custom handling below acts only on
            // QUERY_CREDIT_REQUEST_INFO messages.
            super.dispatchMessage(msg);
            // 页面已被回收时不再处理
            if (rf.get() == null) {
                return;
            }
            if (msg.what == QUERY_CREDIT_REQUEST_INFO) {
                Bundle bundle = msg.getData();
                if (bundle.getBoolean("isSuccess")) {
                    // clear followed by addAll keeps the list instance shared with the adapter, so
                    // notifyDataSetChanged below redraws the new rows.
                    rf.get().datas.clear();
                    rf.get().datas.addAll((List<Map<String, String>>) bundle.getSerializable("resultValue"));
                    rf.get().assembleData();
                    rf.get().adapter.notifyDataSetChanged();
                } else {
                    Toast.makeText(rf.get().myActivity, bundle.getString("resultMessage"), Toast.LENGTH_LONG).show();
                }
            }
        }
    }

    private class QueryCreditRequestInfosScout implements Runnable {
        @Override
        public void run() {
            // The message and its bundle are prepared first so that success, a server error and a
            // caught exception all reach the same sendMessage at the end.
            Message msg = myHandler.obtainMessage();
            msg.what = QUERY_CREDIT_REQUEST_INFO;

            Bundle bundle = new Bundle();
            msg.setData(bundle);

            StringBuffer url = new StringBuffer();
            url.append("http://203.0.113.10/queryFinRequest.action?");
            url.append("userId=").append(userId).append("&finRequestId=").append(finRequestId);

            try {
                HTTPostman postman = new HTTPostman(url.toString());
                HTTPostman.JsonRtnMessage baseRtnMsg = postman.doWorkRtnJsonObject();

                if (baseRtnMsg.isTalkingSuccess()) {
                    // The reply must carry an obj array, and a missing key throws and falls into
                    // the catch below.
                    JSONArray jsnArray = baseRtnMsg.getData().getJSONArray("obj");
                    List<Map<String, String>> tmp = new ArrayList<Map<String, String>>();

                    for (int i = 0; i < jsnArray.length(); i++) {
                        Map<String, String> data = new HashMap<String, String>();
                        JSONObject requestObj = jsnArray.getJSONObject(i);

                        // itemTxt holds the dictionary text for the status code, and itemLb holds
                        // a fixed label followed by reallyShouldLoan. Any missing field makes
                        // getString throw, so one bad element fails the whole list instead of
                        // being skipped.
                        data.put("itemTxt", DictionaryEntity.getRequestStatusDicValue(requestObj.getString("requestStatus")));
                        data.put("itemLb", "借款额：" + requestObj.getString("reallyShouldLoan"));
                        data.put(REQUEST_STATUS, requestObj.getString("requestStatus"));
                        data.put(REQUEST_DATE, requestObj.getString("requestDate"));
                        data.put(EXPIRES, requestObj.getString("expires"));

                        tmp.add(data);
                    }

                    bundle.putBoolean("isSuccess", true);
                    // ArrayList and HashMap are both Serializable, which lets the row list travel
                    // in the Bundle.
                    bundle.putSerializable("resultValue", (Serializable) tmp);
                } else {
                    bundle.putBoolean("isSuccess", false);
                    bundle.putString("resultMessage", baseRtnMsg.getTalkingErrMessage());
                }
            } catch (Exception e) {
                // Any caught exception, from the network or from JSON parsing, is reported with
                // the same fixed message instead of the exception text.
                bundle.putString("resultMessage", "解析数据错误，请稍后再试");
                bundle.putBoolean("isSuccess", false);
            }

            myHandler.sendMessage(msg);
        }
    }
}
