/*
 * Shows a five-row menu for a new-truck financing product and a button that submits a credit
 * application after a yes/no dialog. onCreate reads the user's id, phone and name from the
 * "userInfo" preferences, builds the rows, wires the clicks, and then starts a background query
 * for the annual rate, service rate and authentication status. Both worker runnables fill a Bundle
 * and post it to a handler that holds the activity weakly, which refreshes the list or shows a
 * toast on the main thread. The trial-calculation row opens its screen only after the query has
 * returned and both rates are set.
 */
package com.selvonia.financial.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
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
import android.widget.Button;
import android.widget.ListView;
import android.widget.Toast;

import com.selvonia.R;
import com.selvonia.auth.activity.AuthInfoLstActivity;
import com.selvonia.common.activity.CommonSimpleImageActivity;
import com.selvonia.common.component.ImageTextNextItemListAdapter;
import com.selvonia.common.util.DictionaryEntity;
import com.selvonia.common.util.HTTPostman;
import com.selvonia.common.view.TitleView;
import com.selvonia.credit.activity.CreditProgressLstInfoActivity;
import com.selvonia.credit.activity.CreditRepaymentWizardActivity;
import com.selvonia.util.constant.Constant;

import java.lang.ref.WeakReference;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

/**
 * 这个是新车按揭业务向导界面
 * 也是新车按揭的入口
 */
public class NewTruckCreditServiceWizardActivity extends Activity {
    /**
     * PROD_CODE is sent as prodCode in the application request. PROD_TYPE is passed as the "type"
     * extra to the progress and repayment screens and is also URL-encoded into that request.
     */
    private static final String PROD_CODE = "0001";    // 产品代码
    private static final String PROD_TYPE = "新车融资租赁";    // 产品类型
    /**
     * QUERY_NEW_TRUCK_INFO and CREATE_CREDIT_INFO are the msg.what values that MyHandler branches
     * on.
     */
    private static final int QUERY_NEW_TRUCK_INFO = 1;  // 查询项目的消息代码
    private static final int CREATE_CREDIT_INFO = 2;    // 新增按揭贷款数据
    /**
     * Request code for startActivityForResult, checked in onActivityResult. It shares the value 1
     * with QUERY_NEW_TRUCK_INFO without conflict because request codes and message codes are never
     * compared with each other.
     */
    private static final int USER_AUTH_DETAIL = 1;  // 用户的认证信息
    /**
     * 得到的数据源
     */
    private List<Map<String, String>> datas = new ArrayList<>();
    /**
     * 对应的图片源
     */
    private SparseIntArray imageLst = new SparseIntArray();



    /**
     * Holds this, so the anonymous listeners and the inner runnables can refer to the activity,
     * since inside them this means the listener itself.
     */
    private NewTruckCreditServiceWizardActivity myActivity;
    private MyHandler myHandler;
    // 用户的基本数据
    private String userId;
    /**
     * Read once in onCreate and used by both request threads. getString returns null when a key is
     * absent.
     */
    private String userTel;
    private String userName;
    /**
     * Starts as null. The query thread may replace it with the server's code, and onActivityResult
     * sets it to "1". assembleLstDatas maps the code to the icon and text of row 3, and the code
     * is also forwarded to the auth and trial screens.
     */
    private String authStatus;
    /**
     * Built over the same datas list and imageLst, so refilling them in place and calling
     * notifyDataSetChanged updates the list without creating a new adapter.
     */
    private ImageTextNextItemListAdapter adapter;
    /**
     * 厂家每年的投放利息
     */
    private String annualInterestRate;
    /**
     * 服务的费用
     */
    private String serviceChangeRate;

    /**
     * 查询是否已经返回
     * 没有返回之前不能进行贷款试算
     */
    private boolean isQueryDone = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // 获取基本数据
        myActivity = this;
        myHandler = new MyHandler(myActivity);

        SharedPreferences preferences = getSharedPreferences("userInfo", Context.MODE_PRIVATE);
        userId = preferences.getString("userId", null);
        userTel = preferences.getString("userTel", null);
        userName = preferences.getString("userName", null);

        // Runs before the adapter exists and while authStatus is still null, so row 3 first shows
        // the not-requested icon with the text "未提交认证申请".
        assembleLstDatas();

        // requestWindowFeature has to run before setContentView. Android throws if the window
        // feature is requested after content has been added.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_common_lst_btn);
        // 自定义Title
        TitleView myTitle = (TitleView) findViewById(R.id.title);
        myTitle.setTitle(R.string.new_truck_credit_service);
        myTitle.setLeftButton(R.string.welcome, new TitleView.OnLeftButtonClickListener() {
            @Override
            public void onClick(View view) {
                myActivity.finish();
            }
        });

        // 初始化各种界面初始化
        ListView lstView = (ListView) findViewById(R.id.common_lst);
        adapter = new ImageTextNextItemListAdapter(myActivity, datas, imageLst);
        lstView.setAdapter(adapter);
        lstView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id
            ) {
                Intent intent = new Intent();
                // Positions 0 to 4 follow the order in which assembleLstDatas adds rows. If the
                // rows are reordered there, these cases must change the same way.
                switch (position) {
                    case 0: // 产品介绍
                        intent.putExtra("title", "卡车按揭推荐介绍");
                        intent.putExtra("image", R.drawable.easy_credit_bao_intro);
                        intent.setClass(myActivity, CommonSimpleImageActivity.class);
                        myActivity.startActivity(intent);
                        break;
                    case 1: // 申请进度
                        intent.putExtra("type", PROD_TYPE);
                        intent.setClass(myActivity, CreditProgressLstInfoActivity.class);
                        myActivity.startActivity(intent);
                        break;
                    case 2: // 还款计划
                        intent.putExtra("type", PROD_TYPE);
                        intent.setClass(myActivity, CreditRepaymentWizardActivity.class);
                        myActivity.startActivity(intent);
                        break;
                    case 3: // 认证
                        intent.setClass(myActivity, AuthInfoLstActivity.class);
                        intent.putExtra("modular", "6");
                        intent.putExtra("title", "新车按揭认证");
                        intent.putExtra("authStatus", authStatus);
                        // The result comes back through onActivityResult with requestCode
                        // USER_AUTH_DETAIL.
                        myActivity.startActivityForResult(intent, USER_AUTH_DETAIL);
                        break;
                    case 4: // 试算
                        // The check has two steps. If the query has not returned yet, a "please
                        // wait" toast appears. If it has returned but either rate is still null,
                        // because the reply was empty or lacked the field, an error toast appears
                        // instead.
                        if (isQueryDone) {
                            if (annualInterestRate == null || serviceChangeRate == null) {
                                Toast.makeText(myActivity, "试算基础数据获取错误，请稍后退出再试", Toast.LENGTH_SHORT).show();
                            } else {
                                intent.putExtra("annualInterestRate", annualInterestRate); // 厂家投放的年利率
                                intent.putExtra("creditAuthStatus", authStatus);    // 认证状态
                                intent.putExtra("serviceChangeRate", serviceChangeRate); // 服务费
                                intent.setClass(myActivity, NewTruckCreditPilotCalculationActivity.class);
                                myActivity.startActivity(intent);
                            }
                        } else {
                            Toast.makeText(myActivity, "试算基础数据还没有取得，请稍后", Toast.LENGTH_SHORT).show();
                        }
                        break;
                }
            }
        });
        // 申请卡车按揭
        Button doRequestBtn = (Button) findViewById(R.id.common_todo_btn);
        doRequestBtn.setText("申请卡车按揭");
        doRequestBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                AlertDialog dialog = new AlertDialog.Builder(myActivity)
                        .setTitle("您是否要提交新车贷申请？")
                        .setMessage("您好，您是否要提交新车贷申请")
                        .setPositiveButton("是", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int whichButton) {
                                // MyHandler turns the button back on when the CREATE_CREDIT_INFO
                                // reply arrives, whether the request succeeded or failed.
                                doRequestBtn.setEnabled(false); // 提交期间按钮不可用，防止重复提交
                                // The network call runs on a new thread, because Android forbids
                                // network access on the main thread. The result comes back only
                                // through myHandler.
                                new Thread(new CreateCreditInfoProcessor()).start();
                            }
                        }).setNegativeButton("不是", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int whichButton) {
                                dialog.dismiss();
                            }

                        }).create();
                dialog.show();
            }
        });

        // 获得新车的数据
        new Thread(new NewTruckCreditScout()).start();
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only a Constant.SUCCESS result from the auth screen counts. The status is set locally to
        // "1" without asking the server again. That code selects the pending icon, and the row
        // text comes from DictionaryEntity.
        if (resultCode == Constant.SUCCESS && USER_AUTH_DETAIL == requestCode) {
            try {
                // 认证已提交，更新认证状态
                authStatus = "1";
                processDatasInfo();
            } catch (Exception e) {
            }
        }
    }

    /**
     * Rebuilds the rows in place and redraws the list. It touches the adapter, so it is called
     * only from the main thread, from onActivityResult and from MyHandler.
     */
    private void processDatasInfo() {
        assembleLstDatas();
        adapter.notifyDataSetChanged();
    }


    private void assembleLstDatas() {
        // Clearing first keeps repeated calls from piling up duplicate rows. imageLst needs no
        // clear because put overwrites keys 0 to 4 each time.
        datas.clear();
        // 组装数据
        Map<String, String> itemInfo = null;
        // 产品介绍
        itemInfo = new HashMap<>();
        itemInfo.put("itemLb", "产品介绍");
        datas.add(itemInfo);
        // 申请进度
        Map<String, String> progressItemInfo = new HashMap<>();
        progressItemInfo.put("itemLb", "申请进度");
        datas.add(progressItemInfo);
        // 还款计划
        Map<String, String> repaymentItemInfo = new HashMap<>();
        repaymentItemInfo.put("itemLb", "还款计划");
        datas.add(repaymentItemInfo);
        // 新车认证
        Map<String, String> authItemInfo = new HashMap<>();
        authItemInfo.put("itemLb", "新车认证");
        datas.add(authItemInfo);
        // 贷款试算
        itemInfo = new HashMap<>();
        itemInfo.put("itemLb", "贷款试算");
        datas.add(itemInfo);

        // 放入每一条对应的图片
        imageLst.put(0, R.drawable.bulk_order2);
        imageLst.put(1, R.drawable.bulk_ok);
        imageLst.put(2, R.drawable.bulk_money2);

        // 认证状态
        if ("0".equals(authStatus) || "1".equals(authStatus)) {
            imageLst.put(3, R.drawable.bulk_auth_rq);
        } else if ("3".equals(authStatus) || "2".equals(authStatus)) {
            imageLst.put(3, R.drawable.bulk_auth_pass);
        } else if ("4".equals(authStatus)) {
            imageLst.put(3, R.drawable.bulk_auth_deny);
        } else {
            imageLst.put(3, R.drawable.bulk_auth_not_rq);
        }
        // Any non-null code, including one not matched above, takes its text from
        // DictionaryEntity. Only null uses the fixed "not submitted" text.
        if (authStatus != null) {
            authItemInfo.put("itemTxt", DictionaryEntity.getAuthStatusDicValue(authStatus));
        } else {
            authItemInfo.put("itemTxt", "未提交认证申请");
        }
        // 贷款试算
        imageLst.put(4, R.drawable.bulk_gear3);


    }


    /**
     * 处理后台线程发回的消息，并在界面上显示结果或错误
     */
    private static class MyHandler extends Handler {
        /**
         * A weak reference lets a finished activity be collected while a message is still queued.
         * dispatchMessage then finds null and returns without touching the UI.
         */
        private WeakReference<NewTruckCreditServiceWizardActivity> rf;

        public MyHandler(NewTruckCreditServiceWizardActivity newTruckCreditServiceWizardActivity) {
            rf = new WeakReference<>(newTruckCreditServiceWizardActivity);
        }

        @Override
        public void dispatchMessage(Message msg) {
            // The base dispatchMessage calls handleMessage, which is not overridden here. The real
            // work is the code after this call.
            super.dispatchMessage(msg);
            NewTruckCreditServiceWizardActivity activity = rf.get();
            // 界面已经被回收
            if (activity == null) {
                return;
            }
            Bundle data = msg.getData();
            // Every message carries "isSuccess". "resultMessage" is read only on the failure
            // paths, which are the only paths where the workers set it.
            if (msg.what == QUERY_NEW_TRUCK_INFO) { // 查询新车数据
                if (data.getBoolean("isSuccess")) {
                    activity.processDatasInfo();
                } else {
                    Toast.makeText(activity.myActivity, data.getString("resultMessage"), Toast.LENGTH_SHORT).show();
                }
            } else if (msg.what == CREATE_CREDIT_INFO) {   // 新增贷款项目
                // The button is looked up by id rather than through a field, and it is enabled
                // again before the result is known.
                activity.findViewById(R.id.common_todo_btn).setEnabled(true);
                if (data.getBoolean("isSuccess")) {
                    Toast.makeText(activity.myActivity, "申请新车贷成功，请保持手机畅通，我们的业务员会尽快联系", Toast.LENGTH_LONG).show();
                } else {
                    Toast.makeText(activity.myActivity, data.getString("resultMessage"), Toast.LENGTH_SHORT).show();
                }
            }
        }
    }

    /**
     * 获得试算基础数据和用户的认证信息
     */
    private class NewTruckCreditScout implements Runnable {
        @Override
        public void run() {
            // The message and bundle are set up before the try, so each path, including the
            // exception path, sends exactly one message.
            Message msg = myHandler.obtainMessage();
            Bundle bundle = new Bundle();
            msg.what = QUERY_NEW_TRUCK_INFO;
            msg.setData(bundle);
            // 请求网络数据
            StringBuffer url = new StringBuffer();
            url.append("http://203.0.113.10/queryNewTruckCreditInfo.action?userId=").append(userId);
            try {
                HTTPostman postman = new HTTPostman(url.toString());
                HTTPostman.JsonRtnMessage baseRtnMsg = postman.doWorkRtnJsonObject();
                // isTalkingSuccess reflects the exchange with the server. An empty reply still
                // counts as success but leaves the rates null.
                if (baseRtnMsg.isTalkingSuccess()) {
                    if (!baseRtnMsg.isEmptyMessage()) { // 不是没有信息
                        JSONObject rtnObj = baseRtnMsg.getData();
                        // Each field is copied only if it is present and not JSON null. Otherwise
                        // the field keeps its previous value, which for the rates is null.
                        if (rtnObj.has("annualInterestRate") && !rtnObj.isNull("annualInterestRate")) {
                            annualInterestRate = rtnObj.getString("annualInterestRate");    // 年利率
                        }
                        if (rtnObj.has("serviceChangeRate") && !rtnObj.isNull("serviceChangeRate")) {
                            serviceChangeRate = rtnObj.getString("serviceChangeRate");    // 服务率
                        }
                        // 认证的信息
                        if (rtnObj.has("authStatus") && !rtnObj.isNull("authStatus")) {
                            authStatus = rtnObj.getString("authStatus");
                        }
                    }
                    // 没有信息时查询也已返回，试算时提示基础数据获取错误
                    isQueryDone = true;
                    bundle.putBoolean("isSuccess", true);
                } else {
                    bundle.putBoolean("isSuccess", false);
                    bundle.putString("resultMessage", baseRtnMsg.getTalkingErrMessage());
                }
            } catch (Exception e) {
                bundle.putBoolean("isSuccess", false);
                bundle.putString("resultMessage", "解析数据错误，请稍后再试");
            }
            // 发消息给处理界面
            myHandler.sendMessage(msg);
        }
    }

    /**
     * 发起按揭贷款申请的线程
     */
    private class CreateCreditInfoProcessor implements Runnable {
        @Override
        public void run() {
            Message msg = myHandler.obtainMessage();
            msg.what = CREATE_CREDIT_INFO;
            Bundle bundle = new Bundle();
            msg.setData(bundle);
            try {
                StringBuffer url = new StringBuffer();
                // userName and PROD_TYPE are URL-encoded as UTF-8 because they can contain
                // non-ASCII text. userId, userTel and PROD_CODE are appended unchanged.
                url.append("http://203.0.113.10/createFinCreditRequest.action?");
                url.append("userId=").append(userId).append("&userName=").append(URLEncoder.encode(userName, "UTF-8"));
                url.append("&userTel=").append(userTel);
                url.append("&type=").append(URLEncoder.encode(PROD_TYPE, "UTF-8"));
                url.append("&prodCode=").append(PROD_CODE);
                // 请求服务器数据
                HTTPostman postman = new HTTPostman(url.toString());
                HTTPostman.JsonRtnMessage baseRtnMessage = postman.doWorkRtnJsonObject();
                if (baseRtnMessage.isTalkingSuccess()) { // 对话成功了
                    JSONObject jsnObj = baseRtnMessage.getData();
                    // The server's own isSuccess flag is passed straight through. Its "message" is
                    // read only when that flag is false, and a missing field throws into the catch
                    // below.
                    bundle.putBoolean("isSuccess", jsnObj.getBoolean("isSuccess"));
                    if (!jsnObj.getBoolean("isSuccess")) { // 如果有错误，直接把错误提出
                        bundle.putString("resultMessage", jsnObj.getString("message"));
                    }
                } else { // 网络的错误
                    bundle.putBoolean("isSuccess", false);
                    bundle.putString("resultMessage", baseRtnMessage.getTalkingErrMessage());
                }
            } catch (Exception e) {
                bundle.putBoolean("isSuccess", false);
                bundle.putString("resultMessage", "解析数据错误，请稍后再试");
            }
            // 通知当前界面
            myHandler.sendMessage(msg);
        }
    }
}
