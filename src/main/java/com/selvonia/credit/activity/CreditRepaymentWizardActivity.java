/*
 * Lists the current user's finance requests, optionally filtered by a type passed in the launching
 * Intent, and opens a repayment detail screen for the row that is tapped. onCreate shows a loading
 * indicator in the title bar and starts a background thread that queries the server. That thread
 * posts one message to MyHandler whether the call succeeds, fails or throws an Exception. On the
 * main thread the handler hides the loader, then either hands the rows to assembleData or shows
 * the error in a toast. assembleData refreshes the list and its per-row icons, or, when there are
 * no rows, shows a dialog whose button closes the screen.
 */
package com.selvonia.credit.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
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
import com.selvonia.financial.activity.CreditRepaymentInfoActivity;

import java.io.Serializable;
import java.lang.ref.WeakReference;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class CreditRepaymentWizardActivity extends Activity {
    // 查询征信列表
    private static final int QUERY_CREDIT_REQUEST_INFO = 1;

    /**
     * Serves as the row-map key for the request id and as the Intent extra name passed to
     * CreditRepaymentInfoActivity.
     */
    public static final String FIN_REQUEST_ID = "finRequestId";

    /**
     * Extra name read from the launching Intent, and the value, when present, is sent as the type
     * query parameter.
     */
    public static final String FIN_REQUEST_TYPE = "type";

    private CreditRepaymentWizardActivity myActivity = null;

    private ImageTextNextItemListAdapter adapter = null;

    private String userId;

    private String type;

    private List<Map<String, String>> datas = new ArrayList<Map<String, String>>();

    /**
     * Maps each row position to its icon resource, and assembleData rebuilds it whenever non-empty
     * rows arrive.
     */
    private SparseIntArray imageLst = new SparseIntArray();

    private MyHandler myHandler;

    private TitleView titleView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.common_lst_mgmt);

        this.myActivity = this;
        myHandler = new MyHandler(myActivity);

        // Null when the caller sets no type, in which case the query is sent without a type
        // filter.
        type = getIntent().getStringExtra(FIN_REQUEST_TYPE);
        SharedPreferences sharedPreferences = myActivity.getSharedPreferences("userInfo", MODE_PRIVATE);
        userId = sharedPreferences.getString("userId", null);

        // 顶部栏
        titleView = (TitleView) findViewById(R.id.title);
        titleView.setTitle("我的还款确认");
        titleView.setLeftButton("返回", new TitleView.OnLeftButtonClickListener() {
            @Override
            public void onClick(View button) {
                myActivity.finish();
            }
        });
        // Shown until MyHandler receives the query result, then hidden on success and on failure
        // alike.
        titleView.showLoading();

        ListView listView = (ListView) findViewById(R.id.common_info_lst);
        adapter = new ImageTextNextItemListAdapter(myActivity, datas, imageLst);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Map<String, String> data = datas.get(position);
                Intent intent = new Intent();
                intent.setClass(myActivity, CreditRepaymentInfoActivity.class);
                // Only the request id is forwarded, not the other fields of the row.
                intent.putExtra(FIN_REQUEST_ID, data.get(FIN_REQUEST_ID));
                myActivity.startActivity(intent);
            }
        });
        listView.setAdapter(adapter);

        new Thread(new QueryCreditRequestInfosScout()).start();
    }

    /**
     * Replaces the rows in place so the adapter keeps seeing the same list. With three rows, keys
     * 0, 1 and 2 each map to the same drawable before the refresh. An empty result skips the icon
     * rebuild and the refresh and goes to the empty-data dialog.
     */
    private void assembleData(List<Map<String, String>> tmpDatas) {
        datas.clear();
        datas.addAll(tmpDatas);
        if (!datas.isEmpty()) {
            imageLst.clear();
            for (int i = 0; i < datas.size(); i++) {
                imageLst.append(i, R.drawable.bulk_money2);
            }
            adapter.notifyDataSetChanged();
            return;
        }

        showEmptyDataDialog();
    }

    private void showEmptyDataDialog() {
        // 页面已关闭时不再弹出提示
        if (isFinishing()) {
            return;
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("提示");
        // The dialog's only button finishes the activity, so leaving the notice through it also
        // leaves the screen.
        builder.setNegativeButton(R.string.back, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                myActivity.finish();
            }
        });
        builder.setMessage("您暂时没有处于申请中的按揭，赶快去申请感受一下吧！");
        builder.show();
    }

    /**
     * Keeps only a weak reference to the activity so a query still in flight does not hold a
     * closed screen in memory.
     */
    @SuppressWarnings("unchecked")
    private static class MyHandler extends Handler {

        private WeakReference<CreditRepaymentWizardActivity> rf;

        public MyHandler(CreditRepaymentWizardActivity creditRepaymentWizardActivity) {
            rf = new WeakReference<CreditRepaymentWizardActivity>(creditRepaymentWizardActivity);
        }

        @Override
        public void dispatchMessage(Message msg) {
            super.dispatchMessage(msg);
            // 页面已被回收时不再处理
            if (rf.get() == null) {
                return;
            }
            if (msg.what == QUERY_CREDIT_REQUEST_INFO) {
                // Hidden before branching so the indicator clears whether the query succeeded or
                // failed.
                rf.get().titleView.hiddenLoading();
                Bundle bundle = msg.getData();
                if (bundle.getBoolean("isSuccess")) {
                    rf.get().assembleData((List<Map<String, String>>) bundle.getSerializable("resultValue"));
                } else {
                    Toast.makeText(rf.get().myActivity, bundle.getString("resultMessage"), Toast.LENGTH_LONG).show();
                }
            }
        }
    }

    private class QueryCreditRequestInfosScout implements Runnable {

        @Override
        public void run() {
            Message msg = myHandler.obtainMessage();
            msg.what = QUERY_CREDIT_REQUEST_INFO;

            Bundle bundle = new Bundle();
            msg.setData(bundle);

            try {
                // URL building sits inside the try because URLEncoder.encode declares
                // UnsupportedEncodingException, and that case would be reported with the generic
                // parse-error message.
                StringBuffer url = new StringBuffer();
                url.append("http://203.0.113.10/queryFinRequest.action?");
                url.append("userId=").append(userId);
                if(type != null) {
                    // Only type is encoded. For example, a type of "a b" is sent as &type=a+b,
                    // since URLEncoder turns spaces into plus signs, while userId is appended as
                    // it stands.
                    url.append("&type=").append(URLEncoder.encode(type, "UTF-8"));
                }

                HTTPostman postman = new HTTPostman(url.toString());
                HTTPostman.JsonRtnMessage baseRtnMsg = postman.doWorkRtnJsonObject();

                if (baseRtnMsg.isTalkingSuccess()) {
                    JSONArray jsnArray = baseRtnMsg.getData().getJSONArray("obj");
                    List<Map<String, String>> tmp = new ArrayList<Map<String, String>>();

                    for (int i = 0; i < jsnArray.length(); i++) {
                        Map<String, String> data = new HashMap<String, String>();
                        JSONObject requestObj = jsnArray.getJSONObject(i);

                        // itemTxt holds the dictionary text for the status code and itemLb a fixed
                        // label plus reallyShouldLoan. Any missing field makes getString throw, so
                        // one bad element fails the whole list.
                        data.put("itemTxt", DictionaryEntity.getRequestStatusDicValue(requestObj.getString("requestStatus")));
                        data.put("itemLb", "借款额：" + requestObj.getString("reallyShouldLoan"));
                        data.put("requestStatus", requestObj.getString("requestStatus"));
                        data.put("requestDate", requestObj.getString("requestDate"));
                        data.put("expires", requestObj.getString("expires"));
                        // The server's id field becomes the row's request id, which the click
                        // handler forwards to the detail screen.
                        data.put(FIN_REQUEST_ID, requestObj.getString("id"));

                        tmp.add(data);
                    }

                    bundle.putBoolean("isSuccess", true);
                    bundle.putSerializable("resultValue", (Serializable) tmp);
                } else {
                    bundle.putBoolean("isSuccess", false);
                    bundle.putString("resultMessage", baseRtnMsg.getTalkingErrMessage());
                }
            } catch (Exception e) {
                bundle.putString("resultMessage", "解析数据错误，请稍后再试");
                bundle.putBoolean("isSuccess", false);
            }

            // Sent after the try/catch so the handler gets one result whether the request
            // succeeded, failed on the server or threw an Exception, and can then hide the loading
            // indicator.
            myHandler.sendMessage(msg);
        }
    }
}
