/*
 * Collects a new-truck finance-lease application in a single list screen and submits it to the
 * server. onCreate loads the applicant's identity from the "userInfo" preferences, builds one row
 * per field with assembleLstDatas, and starts a background query for the available loan plans.
 * Tapping a row opens a selector, editor or contact picker. onActivityResult stores the returned
 * value in a field and rebuilds the rows. The submit button checks that every labelled row has a
 * value, then posts all fields on a worker thread. MyHandler reports each worker's outcome back on
 * the UI thread.
 */
package com.selvonia.financial.activity;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.InputType;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.Toast;

import com.selvonia.R;
import com.selvonia.common.activity.CommonSimpleEditorActivity;
import com.selvonia.common.activity.CommonSimpleSelectorActivity;
import com.selvonia.common.activity.ContacterInfoActivity;
import com.selvonia.common.component.TextNextItemLstAdapter;
import com.selvonia.common.util.HTTPostman;
import com.selvonia.common.view.TitleView;
import com.selvonia.util.constant.Constant;

import java.lang.ref.WeakReference;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

public class NewTruckCreditWizardActivity extends Activity {

    /**
     * Product type sent URL-encoded both as the prodType filter when loading loan plans and as the
     * type parameter on submission.
     */
    private static final String PROD_TYPE = "新车融资租赁";

    /**
     * Message codes for MyHandler: 1 carries the submission result in the message Bundle, and 2
     * carries an error text in msg.obj when the plan query fails.
     */
    private static final int CREATE_NEW_TRUCK_CREDIT_INFO = 1;
    private static final int QUERY_NEW_TRUCK_CREDIT_INFO = 2;

    /**
     * Request codes for startActivityForResult; onActivityResult uses each code to decide which
     * field receives the returned extras.
     */
    private static final int GET_CELL_PHONE_CONTACT = 12;
    private static final int MARITAL_STATUS = 11;
    private static final int FAMILY_MONTH_EARNING = 13;
    private static final int REQUEST_AMT = 14;
    private static final int TRUCK_NO = 15;
    private static final int TRUCK_TYPE = 16;
    private static final int PURCHASING_DATE = 17;
    private static final int TRUCK_STATUS = 18;
    private static final int IS_INSURANCE = 19;
    private static final int INSURANCE_AMT = 20;
    private static final int RESIDENCE = 21;
    private static final int FIN_CREDIT_PARA = 22;

    // 用户信息
    private String userId;
    /**
     * Applicant identity read from preferences in onCreate; any key missing there stays null,
     * leaves its read-only row empty and so blocks submission.
     */
    private String userName;
    private String userTel;
    private String userCardId;

    /**
     * Values chosen on this screen; each stays null until a picker returns success, and a null
     * value keeps its row empty, which the submit check rejects.
     */
    private String maritalStatus;
    private String emergencyContactor;
    private String emergencyContactorTel;
    private String familyMonthEarning;
    private String requestAmt;
    private String truckNo;
    private String truckType;
    private String purchasingDate;
    private String truckStatus;
    private String isInsurance;
    private String insuranceAmt;
    private String residence;
    private String finCreditPara;
    /**
     * Product code of the chosen loan plan, taken from finCreditParaProdCodeLst at the same index
     * as the chosen label and sent as prodCode.
     */
    private String finCreditParaProdCode;

    /**
     * Row models shown by the list, each map holding a label under "lbTxt" and a value under
     * "infoTxt"; the same instance is given to the adapter, so it is cleared and refilled rather
     * than replaced.
     */
    private List<Map<String, String>> datas = new ArrayList<Map<String, String>>();

    /**
     * Positions of rows that are not editable (the three applicant rows and the two trailing blank
     * rows); rebuilt together with datas and handed to the adapter.
     */
    private Set<Integer> notNextLst = new HashSet<Integer>();

    private Activity myActivity;
    private MyHandler myHandler;

    private SimpleAdapter listAdapter;

    /**
     * Parallel arrays from the plan query: the display label and the product code for the same
     * plan share an index. Both stay null until the query succeeds.
     */
    private String[] finCreditParaLst;
    private String[] finCreditParaProdCodeLst;

    /**
     * Builds the screen, wires the row clicks and the submit button, and starts the plan query.
     * The handler is created here on the UI thread so that worker results run there.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_common_lst_btn);
        myActivity = this;

        TitleView titleView = (TitleView) findViewById(R.id.title);
        titleView.setTitle("提交申请");
        titleView.setLeftButton("返回", new TitleView.OnLeftButtonClickListener() {
            @Override
            public void onClick(View v) {
                myActivity.finish();
            }
        });

        myHandler = new MyHandler(this);

        // 从共享配置中获取用户信息
        SharedPreferences preferences = getSharedPreferences("userInfo", MODE_PRIVATE);
        // Any of these may be null when the preference key is absent.
        userId = preferences.getString("userId", null);
        userName = preferences.getString("userName", null);
        userTel = preferences.getString("userTel", null);
        userCardId = preferences.getString("userCardId", null);

        // Rows must exist before the adapter is built, because the adapter is given these exact
        // list and set instances.
        assembleLstDatas();
        ListView listView = (ListView) findViewById(R.id.common_lst);
        listAdapter = new TextNextItemLstAdapter(myActivity, datas, notNextLst);
        listView.setAdapter(listAdapter);

        // 设置列表事件
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Positions follow the order rows are added in assembleLstDatas: 0–2 are applicant
                // rows and 16–17 are blank rows, so all of them fall to default and do nothing. If
                // rows are added or reordered there, these cases must be changed to match.
                switch (position) {
                case 3:
                    processMaritalStatus();
                    break;
                case 4:
                // Both the contact name row and the contact phone row open the same picker,
                // because one contact result fills both fields.
                case 5:
                    processEmergencyContact();
                    break;
                case 6:
                    processFamilyMonthEarning();
                    break;
                case 7:
                    processRequestAmt();
                    break;
                case 8:
                    processTruckNo();
                    break;
                case 9:
                    processTruckType();
                    break;
                case 10:
                    processPurchasingDate();
                    break;
                case 11:
                    processTruckStatus();
                    break;
                case 12:
                    processIsInsurance();
                    break;
                case 13:
                    // Once insurance is answered with "否", the amount row is locked at the "0.00"
                    // set in onActivityResult.
                    if (!"否".equals(isInsurance)) {
                        processInsuranceAmt();
                    }
                    break;
                case 14:
                    processResidence();
                    break;
                case 15:
                    processFinCreditPara();
                    break;
                default:
                }
            }
        });

        // 设置按钮事件
        Button button = (Button) findViewById(R.id.common_todo_btn);
        button.setText("提交申请");
        button.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // 检测是否所有字段都已经填好
                for (Map<String, String> data : datas) {
                    // Blank trailing rows have no label, so they are skipped. Any labelled row
                    // whose value is null stops submission with a toast naming that row, which
                    // includes applicant rows with missing preferences.
                    if (data.get("lbTxt") != null && data.get("infoTxt") == null) {
                        Toast.makeText(myActivity, data.get("lbTxt") + "不能为空", Toast.LENGTH_SHORT).show();
                        return;
                    }
                }
                // 提交期间按钮不可用，防止重复提交
                v.setEnabled(false);
                // The button stays disabled until MyHandler receives the
                // CREATE_NEW_TRUCK_CREDIT_INFO message, which the processor sends on every
                // outcome.
                new Thread(new NewTruckCreditProcessor()).start();
            }
        });

        // 查询当前有哪些融资租赁活动
        new Thread(new NewTruckCreditInfoScout()).start();
    }

    /**
     * Stores the value a picker returned into the field chosen by requestCode, then rebuilds every
     * row so the list shows it. Results other than Constant.SUCCESS change nothing.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (resultCode == Constant.SUCCESS) {
            switch (requestCode) {
            case MARITAL_STATUS:
                maritalStatus = data.getStringExtra("resultValue");
                break;
            case GET_CELL_PHONE_CONTACT:
                // The contact picker returns a name and a phone, which fill two separate rows at
                // positions 4 and 5.
                emergencyContactor = data.getStringExtra("returnUserName");
                emergencyContactorTel = data.getStringExtra("returnUserTel");
                break;
            case FAMILY_MONTH_EARNING:
                familyMonthEarning = data.getStringExtra("resultValue");
                break;
            case REQUEST_AMT:
                requestAmt = data.getStringExtra("resultValue");
                break;
            case TRUCK_NO:
                truckNo = data.getStringExtra("resultValue");
                break;
            case TRUCK_TYPE:
                truckType = data.getStringExtra("resultValue");
                break;
            case PURCHASING_DATE:
                purchasingDate = data.getStringExtra("resultValue");
                break;
            case TRUCK_STATUS:
                truckStatus = data.getStringExtra("resultValue");
                break;
            case IS_INSURANCE:
                isInsurance = data.getStringExtra("resultValue");
                // Answering "否" sets the amount to "0.00", so the amount row still counts as
                // filled for validation and is sent as insuranceAmtStr. Choosing yes later keeps
                // "0.00" until the amount is edited.
                if ("否".equals(isInsurance)) {
                    insuranceAmt = "0.00";
                }
                break;
            case INSURANCE_AMT:
                insuranceAmt = data.getStringExtra("resultValue");
                break;
            case RESIDENCE:
                residence = data.getStringExtra("resultValue");
                break;
            case FIN_CREDIT_PARA:
                // The selector returns the chosen index in "resultFlag"; a missing flag gives -1
                // and leaves the previous plan in place.
                int index = data.getIntExtra("resultFlag", -1);
                if (index != -1) {
                    String tmp = finCreditParaLst[index];
                    // Long plan labels are shortened for the row. For example, a 40-character
                    // label becomes its first 20 characters plus "...", which is 23 characters.
                    // Shorter labels use the selector's resultValue instead.
                    if (tmp != null && tmp.length() >= 20) {
                        finCreditPara = tmp.substring(0, 20) + "...";
                    } else {
                        finCreditPara = data.getStringExtra("resultValue");
                    }
                    finCreditParaProdCode = finCreditParaProdCodeLst[index];
                }
                break;
            default:
            }
            // Rows are rebuilt from the fields and not patched, so derived text such as the yuan
            // suffixes and the insurance amount stays consistent; notifyDataSetChanged then
            // redraws the list.
            assembleLstDatas();
            listAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Opens the common selector with a fixed two-option list. If the current value matches an
     * option, its index is passed as selectedValue so the selector can preselect it; otherwise no
     * selectedValue extra is sent.
     */
    private void processMaritalStatus() {
        Intent intent = new Intent();
        String[] maritalStatusLst = new String[] { "已婚", "未婚" };
        for (int i = 0; i < maritalStatusLst.length; i++) {
            if (maritalStatusLst[i].equals(maritalStatus)) {
                intent.putExtra("selectedValue", i);
            }
        }
        intent.putExtra("commonSelectorLst", maritalStatusLst);
        // The dictionary list equals the label list here, so the code and the label for each
        // option are the same string.
        intent.putExtra("commonSelectorDicLst", maritalStatusLst);
        intent.putExtra("title", "选择您的婚姻状况");
        intent.setClass(myActivity, CommonSimpleSelectorActivity.class);
        myActivity.startActivityForResult(intent, MARITAL_STATUS);
    }

    /**
     * Same pattern as the marital-status picker, with six fixed income bands; the band text itself
     * is what gets stored and submitted.
     */
    private void processFamilyMonthEarning() {
        Intent intent = new Intent();
        String[] familyMonthEarningLst = new String[] { "3000 元以下", "3000 元 - 5000 元", "5000 元 -8000 元", "8000 元 -12000 元",
                "12000 元 -15000 元", "15000 元以上" };
        for (int i = 0; i < familyMonthEarningLst.length; i++) {
            if (familyMonthEarningLst[i].equals(familyMonthEarning)) {
                intent.putExtra("selectedValue", i);
            }
        }
        intent.putExtra("commonSelectorLst", familyMonthEarningLst);
        intent.putExtra("commonSelectorDicLst", familyMonthEarningLst);
        intent.putExtra("title", "选择您的家庭月收入");
        intent.setClass(myActivity, CommonSimpleSelectorActivity.class);
        myActivity.startActivityForResult(intent, FAMILY_MONTH_EARNING);
    }

    /**
     * The contact screen takes no input extras; its result is read in onActivityResult under
     * GET_CELL_PHONE_CONTACT.
     */
    private void processEmergencyContact() {
        Intent intent = new Intent();
        intent.setClass(myActivity, ContacterInfoActivity.class);
        myActivity.startActivityForResult(intent, GET_CELL_PHONE_CONTACT);
    }

    /**
     * Opens the shared text editor with the current amount as its default and a numeric input
     * type. The raw digits are stored, and the yuan suffix is added only for display.
     */
    private void processRequestAmt() {
        Intent intent = new Intent();
        intent.putExtra("defaultValue", requestAmt);
        intent.putExtra("inputType", InputType.TYPE_CLASS_NUMBER);
        intent.putExtra("title", "申请金额");
        intent.setClass(myActivity, CommonSimpleEditorActivity.class);
        myActivity.startActivityForResult(intent, REQUEST_AMT);
    }

    /**
     * Free-text editor for the plate number, prefilled with the current value when there is one.
     */
    private void processTruckNo() {
        Intent intent = new Intent();
        intent.putExtra("defaultValue", truckNo);
        intent.putExtra("inputType", InputType.TYPE_CLASS_TEXT);
        intent.putExtra("title", "车牌照号");
        intent.setClass(myActivity, CommonSimpleEditorActivity.class);
        myActivity.startActivityForResult(intent, TRUCK_NO);
    }

    private void processTruckType() {
        Intent intent = new Intent();
        intent.putExtra("defaultValue", truckType);
        intent.putExtra("inputType", InputType.TYPE_CLASS_TEXT);
        intent.putExtra("title", "品牌型号");
        intent.setClass(myActivity, CommonSimpleEditorActivity.class);
        myActivity.startActivityForResult(intent, TRUCK_TYPE);
    }

    /**
     * Offers eight year labels, from the current year back seven years: currYear, currYear-1 …
     * currYear-7, each followed by "年". A stored value outside that window is not preselected.
     */
    private void processPurchasingDate() {
        Intent intent = new Intent();
        int currYear = Calendar.getInstance().get(Calendar.YEAR);
        String[] purchasingDateLst = new String[8];
        for (int i = 0; i < purchasingDateLst.length; i++) {
            purchasingDateLst[i] = Integer.toString(currYear - i) + "年";
            if (purchasingDateLst[i].equals(purchasingDate)) {
                intent.putExtra("selectedValue", i);
            }
        }
        intent.putExtra("commonSelectorLst", purchasingDateLst);
        intent.putExtra("commonSelectorDicLst", purchasingDateLst);
        intent.putExtra("title", "选择您的购车时间");
        intent.setClass(myActivity, CommonSimpleSelectorActivity.class);
        myActivity.startActivityForResult(intent, PURCHASING_DATE);
    }

    /**
     * Fixed three-option picker for the vehicle's condition; same preselect rule as the other
     * selectors.
     */
    private void processTruckStatus() {
        Intent intent = new Intent();
        String[] truckStatusLst = new String[] { "新车", "良好", "一般" };
        for (int i = 0; i < truckStatusLst.length; i++) {
            if (truckStatusLst[i].equals(truckStatus)) {
                intent.putExtra("selectedValue", i);
            }
        }
        intent.putExtra("commonSelectorLst", truckStatusLst);
        intent.putExtra("commonSelectorDicLst", truckStatusLst);
        intent.putExtra("title", "请选择您的车辆状况");
        intent.setClass(myActivity, CommonSimpleSelectorActivity.class);
        myActivity.startActivityForResult(intent, TRUCK_STATUS);
    }

    /**
     * Yes/no picker; its result also drives the insurance amount through onActivityResult.
     */
    private void processIsInsurance() {
        Intent intent = new Intent();
        String[] isInsuranceLst = new String[] { "是", "否" };
        for (int i = 0; i < isInsuranceLst.length; i++) {
            if (isInsuranceLst[i].equals(isInsurance)) {
                intent.putExtra("selectedValue", i);
            }
        }
        intent.putExtra("commonSelectorLst", isInsuranceLst);
        intent.putExtra("commonSelectorDicLst", isInsuranceLst);
        intent.putExtra("title", "您是否购买了车辆保险");
        intent.setClass(myActivity, CommonSimpleSelectorActivity.class);
        myActivity.startActivityForResult(intent, IS_INSURANCE);
    }

    /**
     * Only reachable while insurance is not answered "否"; numeric editor prefilled with the
     * current amount.
     */
    private void processInsuranceAmt() {
        Intent intent = new Intent();
        intent.putExtra("defaultValue", insuranceAmt);
        intent.putExtra("inputType", InputType.TYPE_CLASS_NUMBER);
        intent.putExtra("title", "保险金额");
        intent.setClass(myActivity, CommonSimpleEditorActivity.class);
        myActivity.startActivityForResult(intent, INSURANCE_AMT);
    }

    private void processResidence() {
        Intent intent = new Intent();
        intent.putExtra("defaultValue", residence);
        intent.putExtra("inputType", InputType.TYPE_CLASS_TEXT);
        intent.putExtra("title", "户籍所在地");
        intent.setClass(myActivity, CommonSimpleEditorActivity.class);
        myActivity.startActivityForResult(intent, RESIDENCE);
    }

    /**
     * Returns silently until the plan query has published its labels, so tapping this row before
     * the load finishes, or after a failed load, does nothing.
     */
    private void processFinCreditPara() {
        // 贷款方式尚未加载完成
        if (finCreditParaLst == null) {
            return;
        }
        Intent intent = new Intent();
        for (int i = 0; i < finCreditParaLst.length; i++) {
            if (finCreditParaLst[i].equals(finCreditPara)) {
                intent.putExtra("selectedValue", i);
            }
        }
        intent.putExtra("commonSelectorLst", finCreditParaLst);
        // Unlike the fixed pickers, the dictionary list here holds the product codes, which line
        // up by index with the labels shown.
        intent.putExtra("commonSelectorDicLst", finCreditParaProdCodeLst);
        intent.putExtra("title", "选择您的贷款方式");
        intent.setClass(myActivity, CommonSimpleSelectorActivity.class);
        myActivity.startActivityForResult(intent, FIN_CREDIT_PARA);
    }

    /**
     * Rebuilds all 18 rows from the current field values: 3 read-only applicant rows, 13 editable
     * rows at positions 3 through 15, and 2 blank rows. Their order fixes the positions used by
     * the click listener.
     */
    private void assembleLstDatas() {
        datas.clear();

        notNextLst.clear();

        Map<String, String> userNameDt = new HashMap<String, String>();
        userNameDt.put("lbTxt", "申请人姓名");
        userNameDt.put("infoTxt", userName);
        datas.add(userNameDt);
        // Each read-only row records its own index right after being added, so index 0, 1 and 2
        // are marked.
        notNextLst.add(datas.size() - 1);

        Map<String, String> userTelDt = new HashMap<String, String>();
        userTelDt.put("lbTxt", "申请人电话");
        userTelDt.put("infoTxt", userTel);
        datas.add(userTelDt);
        notNextLst.add(datas.size() - 1);

        Map<String, String> userCardIdDt = new HashMap<String, String>();
        userCardIdDt.put("lbTxt", "申请人身份证号");
        userCardIdDt.put("infoTxt", userCardId);
        datas.add(userCardIdDt);
        notNextLst.add(datas.size() - 1);

        Map<String, String> maritalStatusDt = new HashMap<String, String>();
        maritalStatusDt.put("lbTxt", "婚姻状况");
        maritalStatusDt.put("infoTxt", maritalStatus);
        datas.add(maritalStatusDt);

        Map<String, String> emergencyContactDt = new HashMap<String, String>();
        emergencyContactDt.put("lbTxt", "紧急联系人");
        emergencyContactDt.put("infoTxt", emergencyContactor);
        datas.add(emergencyContactDt);

        Map<String, String> emergencyContactTelDt = new HashMap<String, String>();
        emergencyContactTelDt.put("lbTxt", "紧急联系人电话");
        emergencyContactTelDt.put("infoTxt", emergencyContactorTel);
        datas.add(emergencyContactTelDt);

        Map<String, String> familyMonthEarningDt = new HashMap<String, String>();
        familyMonthEarningDt.put("lbTxt", "家庭月收入");
        familyMonthEarningDt.put("infoTxt", familyMonthEarning);
        datas.add(familyMonthEarningDt);

        Map<String, String> requestAmtDt = new HashMap<String, String>();
        requestAmtDt.put("lbTxt", "申请金额");
        // A null stays null so validation still sees the row as empty. For example, "50000" is
        // shown as "50000元", while the raw "50000" is what gets submitted.
        requestAmtDt.put("infoTxt", (requestAmt == null) ? requestAmt : requestAmt + "元");
        datas.add(requestAmtDt);

        Map<String, String> truckNoDt = new HashMap<String, String>();
        truckNoDt.put("lbTxt", "车辆牌照");
        truckNoDt.put("infoTxt", truckNo);
        datas.add(truckNoDt);

        Map<String, String> truckTypeDt = new HashMap<String, String>();
        truckTypeDt.put("lbTxt", "品牌型号");
        truckTypeDt.put("infoTxt", truckType);
        datas.add(truckTypeDt);

        Map<String, String> purchasingDateDt = new HashMap<String, String>();
        purchasingDateDt.put("lbTxt", "购买时间");
        purchasingDateDt.put("infoTxt", purchasingDate);
        datas.add(purchasingDateDt);

        Map<String, String> truckStatusDt = new HashMap<String, String>();
        truckStatusDt.put("lbTxt", "车辆状况");
        truckStatusDt.put("infoTxt", truckStatus);
        datas.add(truckStatusDt);

        Map<String, String> isInsuranceDt = new HashMap<String, String>();
        isInsuranceDt.put("lbTxt", "是否购买保险");
        isInsuranceDt.put("infoTxt", isInsurance);
        datas.add(isInsuranceDt);

        Map<String, String> insuranceAmtDt = new HashMap<String, String>();
        insuranceAmtDt.put("lbTxt", "保险金额");
        // Same null rule as the request amount; after a "否" answer the row shows "0.00元".
        insuranceAmtDt.put("infoTxt", (insuranceAmt == null) ? insuranceAmt : insuranceAmt + "元");
        datas.add(insuranceAmtDt);

        Map<String, String> residenceDt = new HashMap<String, String>();
        residenceDt.put("lbTxt", "户籍所在地");
        residenceDt.put("infoTxt", residence);
        datas.add(residenceDt);

        Map<String, String> finCreditParaDt = new HashMap<String, String>();
        finCreditParaDt.put("lbTxt", "贷款方式");
        finCreditParaDt.put("infoTxt", finCreditPara);
        datas.add(finCreditParaDt);

        // The two blank rows have no label, so the submit check ignores them; they are marked
        // non-editable at positions 16 and 17.
        Map<String, String> emptyDataFirst = new HashMap<String, String>();
        datas.add(emptyDataFirst);
        notNextLst.add(datas.size() - 1);

        Map<String, String> emptyDataSecond = new HashMap<String, String>();
        datas.add(emptyDataSecond);
        notNextLst.add(datas.size() - 1);
    }

    /**
     * Runs off the UI thread to fetch the loan plans for PROD_TYPE and turn each one into a
     * display label and a product code. Failures are reported through message code 2 as a toast;
     * success only fills the arrays.
     */
    private class NewTruckCreditInfoScout implements Runnable {
        @Override
        public void run() {
            try {
                StringBuffer url = new StringBuffer();
                url.append("http://203.0.113.10/").append("queryFinCreditParaInfos.action?");
                url.append("prodType=").append(URLEncoder.encode(PROD_TYPE, "UTF-8"));
                HTTPostman postman = new HTTPostman(url.toString());
                HTTPostman.JsonRtnMessage baseRtnMessage = postman.doWorkRtnJsonObject();
                if (baseRtnMessage.isTalkingSuccess()) {
                    JSONArray jsnArray = baseRtnMessage.getData().getJSONArray("obj");
                    // 全部取得后才交给贷款方式一行使用
                    String[] paraLst = new String[jsnArray.length()];
                    // Building both arrays locally first means the fields are never seen partly
                    // filled.
                    String[] prodCodeLst = new String[jsnArray.length()];
                    for (int i = 0; i < jsnArray.length(); i++) {
                        JSONObject data = jsnArray.getJSONObject(i);
                        StringBuffer lineBuffer = new StringBuffer();
                        // One label per plan, for example cycle 12, rate 0.05 and repayment day 15
                        // give "还款周期:12个月 | 利息:0.05 | 还款日: 每月15号".
                        lineBuffer.append("还款周期:").append(data.getString("cycle")).append("个月");
                        lineBuffer.append(" | 利息:").append(data.getString("rate"));
                        lineBuffer.append(" | 还款日: 每月").append(data.getString("repaymentDay")).append("号");
                        paraLst[i] = lineBuffer.toString();
                        prodCodeLst[i] = data.getString("prodCode");
                    }
                    // The codes are assigned before the labels because processFinCreditPara checks
                    // only the label array; by the time labels are non-null, the matching codes
                    // are already set.
                    finCreditParaProdCodeLst = prodCodeLst;
                    finCreditParaLst = paraLst;
                } else {
                    // A server-side failure sends its error text as msg.obj for MyHandler to show.
                    myHandler.obtainMessage(QUERY_NEW_TRUCK_CREDIT_INFO, baseRtnMessage.getTalkingErrMessage()).sendToTarget();
                }
            } catch (Exception e) {
                e.printStackTrace();
                // Any exception during the request or JSON parsing, such as a missing "obj" or
                // plan key, ends up here with a generic parse error.
                myHandler.obtainMessage(QUERY_NEW_TRUCK_CREDIT_INFO, "解析数据错误，请稍后再试").sendToTarget();
            }
        }
    }

    /**
     * Sends every field as query parameters on a worker thread and always sends exactly one
     * CREATE_NEW_TRUCK_CREDIT_INFO message. The message's Bundle holds "isSuccess" and, on
     * failure, "resultMessage".
     */
    private class NewTruckCreditProcessor implements Runnable {

        @Override
        public void run() {
            // The message and Bundle are created before the try, so the single send at the end
            // carries whatever result the branches or the catch wrote.
            Message msg = myHandler.obtainMessage();
            msg.what = CREATE_NEW_TRUCK_CREDIT_INFO;
            Bundle bundle = new Bundle();
            msg.setData(bundle);
            try {
                StringBuffer url = new StringBuffer();
                url.append("http://203.0.113.10/").append("createFinCreditRequest.action?");
                // 用户信息
                url.append("userId=").append(userId).append("&userName=").append(URLEncoder.encode(userName, "UTF-8"));
                url.append("&userTel=").append(userTel).append("&userCardId=").append(userCardId);
                // 婚姻信息
                url.append("&maritalStatus=").append(URLEncoder.encode(maritalStatus, "UTF-8"));
                url.append("&emergencyContact=").append(URLEncoder.encode(emergencyContactor, "UTF-8"));
                url.append("&emergencyContactTel=").append(URLEncoder.encode(emergencyContactorTel, "UTF-8"));
                // 收入信息
                url.append("&familyMonthEarning=").append(URLEncoder.encode(familyMonthEarning, "UTF-8"));
                // The raw digits are sent without the yuan suffix shown in the list.
                url.append("&requstAmtStr=").append(requestAmt);
                // 车辆信息
                url.append("&truckNo=").append(URLEncoder.encode(truckNo, "UTF-8"));
                url.append("&truckType=").append(URLEncoder.encode(truckType, "UTF-8"));
                url.append("&purchasingDate=").append(URLEncoder.encode(purchasingDate, "UTF-8"));
                url.append("&truckStatus=").append(URLEncoder.encode(truckStatus, "UTF-8"));
                url.append("&isInsurance=").append(URLEncoder.encode(isInsurance, "UTF-8"));
                url.append("&insuranceAmtStr=").append(insuranceAmt);
                url.append("&residence=").append(URLEncoder.encode(residence, "UTF-8"));
                url.append("&type=").append(URLEncoder.encode(PROD_TYPE, "UTF-8"));
                // Product code of the chosen plan, set only through the FIN_CREDIT_PARA result.
                url.append("&prodCode=").append(finCreditParaProdCode);
                HTTPostman postman = new HTTPostman(url.toString());
                HTTPostman.JsonRtnMessage baseRtnMessage = postman.doWorkRtnJsonObject();
                if (baseRtnMessage.isTalkingSuccess()) {
                    JSONObject jsnObj = baseRtnMessage.getData();
                    // A request that reaches the server may still be refused; in that case the
                    // server's own message is passed on for display.
                    bundle.putBoolean("isSuccess", jsnObj.getBoolean("isSuccess"));
                    if (!jsnObj.getBoolean("isSuccess")) {
                        bundle.putString("resultMessage", jsnObj.getString("message"));
                    }
                }
                else {
                    bundle.putBoolean("isSuccess", false);
                    bundle.putString("resultMessage", baseRtnMessage.getTalkingErrMessage());
                }
            } catch (Exception e) {
                // Any exception while building the URL or handling the response is reported as a
                // failed submission with a fixed message.
                bundle.putBoolean("isSuccess", false);
                bundle.putString("resultMessage", "提交新车融资租赁申请异常，请联系客户人员");
            }
            // Sent on every path so MyHandler can always re-enable the submit button.
            myHandler.sendMessage(msg);
        }
    }

    /**
     * Static so it keeps no implicit reference to the activity; the activity is reached only
     * through a weak reference, which lets a finished screen be collected while a worker is still
     * running.
     */
    private static class MyHandler extends Handler {

        private WeakReference<NewTruckCreditWizardActivity> activityRef;

        public MyHandler(NewTruckCreditWizardActivity newTruckCreditWizardActivity) {
            activityRef = new WeakReference<NewTruckCreditWizardActivity>(newTruckCreditWizardActivity);
        }

        /**
         * Handles both message codes before normal dispatch and drops every message once the
         * activity has been collected.
         */
        @Override
        public void dispatchMessage(Message msg) {
            // 页面已被回收时不再处理
            if (activityRef.get() == null) {
                return;
            }
            if (msg.what == QUERY_NEW_TRUCK_CREDIT_INFO) {
                // A plan-query failure shows only a toast; the loan-plan row stays unusable
                // because processFinCreditPara still finds no labels.
                Toast.makeText(activityRef.get().myActivity, (String) msg.obj, Toast.LENGTH_LONG).show();
            }
            if (msg.what == CREATE_NEW_TRUCK_CREDIT_INFO) {
                // The button is re-enabled for every submission result, so a failed attempt can be
                // retried.
                activityRef.get().findViewById(R.id.common_todo_btn).setEnabled(true);
                Bundle bundle = msg.getData();
                // On success, the app shows a confirmation, opens the service wizard and closes
                // this screen; on failure, the screen stays open with the server or exception
                // message.
                if (bundle.getBoolean("isSuccess")) {
                    Toast.makeText(activityRef.get().myActivity, "申请完成，我们的客户人员将会尽快审批，并且在第一时间通知您", Toast.LENGTH_LONG).show();

                    Intent intent = new Intent();
                    intent.setClass(activityRef.get().myActivity, NewTruckCreditServiceWizardActivity.class);
                    activityRef.get().myActivity.startActivity(intent);

                    activityRef.get().myActivity.finish();
                }
                else {
                    Toast.makeText(activityRef.get().myActivity, bundle.getString("resultMessage"), Toast.LENGTH_LONG).show();
                }
            }
            // Passes the message on to the base class after the custom handling above.
            super.dispatchMessage(msg);
        }
    }
}
