/*
 * Runs a truck-financing calculator screen: a list of labelled rows shows the input figures, the
 * fee inputs and the results derived from them. Tapping an editable row opens a shared numeric
 * editor with the row index as the request code. onActivityResult parses the returned text into
 * the matching BigDecimal field, reruns doCount and rebuilds every row in place. All of these
 * steps share the datas list, the notNextLst set and the BigDecimal fields. The interest and
 * service-fee rates and the auth status can be seeded through Intent extras, and MyHandler turns a
 * CREATE_CREDIT_INFO message into a toast and, on success, a move to the wizard screen.
 */
package com.selvonia.financial.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.InputType;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.Toast;

import com.selvonia.R;
import com.selvonia.common.activity.CommonSimpleEditorActivity;
import com.selvonia.common.component.TextNextItemLstAdapter;
import com.selvonia.common.view.TitleView;
import com.selvonia.util.CommonUtil;
import com.selvonia.util.constant.Constant;

import java.lang.ref.WeakReference;
import java.math.BigDecimal;
import java.math.MathContext;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * 新车按揭-测算计算器
 *
 */
public class NewTruckCreditPilotCalculationActivity extends Activity {

	/**
	 * Read as an optional extra in onCreate; when present its text is parsed with the BigDecimal
	 * string constructor and replaces the default rate.
	 */
	public static final String ANNUAL_INTEREST_RATE_KEY = "annualInterestRate";// 现行年利率key
	
	public static final String SERVICE_CHANGE_RATE_KEY = "serviceChangeRate";// 服务费率key
	
	public static final String CREDIT_AUTH_STATUS_KEY = "creditAuthStatus";// 资信认证状态key
	
	private static final String PROD_TYPE = "新车融资租赁";// 产品类别 
	
	/**
	 * Points at this same instance; used as the Context for the adapter, the editor launch, the
	 * back button and MyHandler.
	 */
	private Activity myActivity;
	
	/**
	 * Used to turn the doubles 0.4, 0.6 and 0.1 into exact one-digit decimals rather than the long
	 * binary expansion new BigDecimal(double) would give.
	 */
	private MathContext mc1 = new MathContext(1);// 1位有效数字
	
	/**
	 * Rounds the default 0.17 to two significant digits; mc4 does the same for 0.07995 with four.
	 */
	private MathContext mc2 = new MathContext(2);
	
	private MathContext mc4 = new MathContext(4);
	
	/**
	 * One map per row with keys lbTxt, attrNameKey and infoTxt; a row's index is its ListView
	 * position and must equal the request-code constants below.
	 */
	private List<Map<String, String>> datas = new ArrayList<Map<String, String>>();
	
	/**
	 * Row indexes handed to the adapter with datas; every index it collects is a row whose value
	 * doCount derives, a fixed-text row or a blank spacer.
	 */
	private Set<Integer> notNextLst = new HashSet<Integer>();
	
	private BigDecimal netPrice = new BigDecimal(0);// 净车价
	
	private BigDecimal ton = new BigDecimal(0);// 吨位
	
	/**
	 * Term in years; doCount multiplies it by 12 and truncates to an int month count.
	 */
	private BigDecimal expires = new BigDecimal(2);// 贷款期限
	
	private BigDecimal annualInterestRate = new BigDecimal(0.07995, mc4);// 现行年利率
	
	private BigDecimal serviceChangeRate = new BigDecimal(0.17, mc2);// 居间服务费率
	
	private BigDecimal downPayment = new BigDecimal(0);// 首付款
	
	private BigDecimal normalDownPayment = new BigDecimal(0);// 正常首付
	
	private BigDecimal margin = new BigDecimal(0);// 保证金
	
	private BigDecimal totalAmt = new BigDecimal(0);// 总价款
	
	private BigDecimal monthRepayment = new BigDecimal(0);// 月还款金额
	
	private BigDecimal cost = new BigDecimal(0);// 成本
	
	private BigDecimal reallyTotalAmt = new BigDecimal(0);// 总价款
	
	private BigDecimal reallyCost = new BigDecimal(0);// 成本
	
	private BigDecimal shouldLoan = new BigDecimal(0);// 应借款金额
	
	private BigDecimal reallyShouldLoan = new BigDecimal(0);// 实际借款金额
	
	private BigDecimal reallyMonthRepayment = new BigDecimal(0);// 实际月还款金额
	
	/**
	 * Fixed display text; doCount never changes it.
	 */
	private String gpsDevice = "0.00元（赠送）";// GPS设备
	
	private BigDecimal gpsServiceAmt = new BigDecimal(0);// GPS服务费
	
	private BigDecimal serviceChangeAmt = new BigDecimal(0);// 居间服务费
	
	private BigDecimal commissionServiceChangeAmt = new BigDecimal(0);// 代办服务费(2年一次性收取)
	
	private BigDecimal vvTax = new BigDecimal(0);// 车船税
	
	private BigDecimal purchaseTax = new BigDecimal(0);// 购置税
	
	private BigDecimal premium = new BigDecimal(0);// 保险费
	
	private BigDecimal adbPremium = new BigDecimal(0);// 安贷宝保险费
	
	private BigDecimal renewalPremium = new BigDecimal(0);// 续保费
	
	private BigDecimal riskControlAmt = new BigDecimal(0);// 风控调查费
	
	private BigDecimal locatedCharge = new BigDecimal(0);// 落户费
	
	private BigDecimal boxCharge = new BigDecimal(0);// 货箱款
	
	private BigDecimal gbCost = new BigDecimal(0);// 工本费
	
	/**
	 * Entered by the user; doCount uses the gap normalDownPayment minus this value in the margin,
	 * service-fee and really-total formulas, so at the default 0 the whole normal down payment
	 * counts as the gap.
	 */
	private BigDecimal reallyDownPayment = new BigDecimal(0);// 实际首付
	
	//常量标示
	
	private static final int CREATE_CREDIT_INFO = 1;
	
	/**
	 * Each constant is both a row position and a request code, so it must match the order of rows
	 * in assembleLstDatas, e.g. REALLY_DOWN_PAYMENT = 25 is the row added right after the first
	 * blank spacer at 24.
	 */
	private static final int NET_PRICE = 0;
	
	private static final int TON = 1;
	
	private static final int EXPIRES = 2;
	
	private static final int SERVICE_CHANGE_RATE = 4;
	
	private static final int GPS_SERVICE_AMT = 8;
	
	private static final int COMMISSION_SERVICE_CHANGE_AMT = 10;
	
	private static final int PURCHASE_TAX = 12; // 购置税
	
	private static final int PREMIUM = 13;
	
	private static final int ADB_PREMIUM = 14;
	
	private static final int RENEWAL_PREMIUM = 15;
	
	private static final int RISK_CONTROL_AMT = 16;
	
	private static final int LOCATED_CHARGE = 17;
	
	private static final int BOX_CHARGE = 18;
	
	private static final int GB_COST = 19;
	
	private static final int REALLY_DOWN_PAYMENT = 25;
	
	private String userId;
	
	private String userName;
	
	private String userTel;

	private SimpleAdapter listAdapter;
	
	private MyHandler myHandler;
	
	/**
	 * Stays null unless the extra is supplied.
	 */
	private String creditAuthStatus;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Window features must be requested before setContentView, otherwise Android throws.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_common_lst);
		
		myActivity = this;
		
		Intent intent = getIntent();
		// Each extra is optional; a missing one leaves the field default, while a present but
		// non-numeric one makes the BigDecimal constructor throw NumberFormatException.
		if(intent.getStringExtra(ANNUAL_INTEREST_RATE_KEY) != null) {
			annualInterestRate = new BigDecimal(intent.getStringExtra(ANNUAL_INTEREST_RATE_KEY));
		}
		
		if(intent.getStringExtra(SERVICE_CHANGE_RATE_KEY) != null) {
			serviceChangeRate = new BigDecimal(intent.getStringExtra(SERVICE_CHANGE_RATE_KEY));
		}
		
		if(intent.getStringExtra(CREDIT_AUTH_STATUS_KEY) != null) {
			creditAuthStatus = intent.getStringExtra(CREDIT_AUTH_STATUS_KEY);
		}
		
		TitleView titleView = (TitleView) findViewById(R.id.title);
		titleView.setTitle("提交申请");
		titleView.setLeftButton("返回", new TitleView.OnLeftButtonClickListener() {
			
			@Override
			public void onClick(View v) {
				myActivity.finish();
			}
		});
		
		myHandler = new MyHandler(this);
		
		// Returns null for any key not yet stored in the userInfo preferences.
		SharedPreferences preferences = getSharedPreferences("userInfo", Context.MODE_PRIVATE);
		userId = preferences.getString("userId", null);
		userName = preferences.getString("userName", null);
		userTel = preferences.getString("userTel", null);
		
		// Rows must exist before the adapter is built, so the first display shows the default
		// values, mostly zeros.
		assembleLstDatas();
		
		ListView listView = (ListView) findViewById(R.id.common_info_lst);
		// The adapter receives the same list and set objects that assembleLstDatas later clears
		// and refills, so notifyDataSetChanged is enough to show new values.
		listAdapter = new TextNextItemLstAdapter(myActivity, datas, notNextLst);
		listView.setAdapter(listAdapter);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View v,
					int position, long id) {
				// Position doubles as the request code; positions with no case, such as the rate
				// row 3 or any computed row, ignore the tap.
				switch(position) 
				{
				case NET_PRICE:
					// The current value is passed as the editor's default so the user edits rather
					// than retypes it.
					processNumberInput("请输入净车价", netPrice.toString(), NET_PRICE);
					break;
				case TON:
					processNumberInput("请输入吨位", ton.toString(), TON);
					break;
				case EXPIRES:
					processNumberInput("请输入贷款期限", expires.toString(), EXPIRES);
					break;
				case SERVICE_CHANGE_RATE:
					processNumberInput("请输入居间服务费", serviceChangeRate.toString(), SERVICE_CHANGE_RATE);
					break;
				case GPS_SERVICE_AMT:
					processNumberInput("请输入GPS服务费", gpsServiceAmt.toString(), GPS_SERVICE_AMT);
					break;
				case COMMISSION_SERVICE_CHANGE_AMT:
					processNumberInput("请输代办服务费(2年一次性收取)", commissionServiceChangeAmt.toString(), COMMISSION_SERVICE_CHANGE_AMT);
					break;
				case PURCHASE_TAX:
					processNumberInput("请输入购置税", purchaseTax.toString(), PURCHASE_TAX);
					break;
				case PREMIUM:
					processNumberInput("请输入保险费", premium.toString(), PREMIUM);
					break;
				case ADB_PREMIUM:
					processNumberInput("请输入安贷宝保险费", adbPremium.toString(), ADB_PREMIUM);
					break;
				case RENEWAL_PREMIUM:
					processNumberInput("请输入续保费", renewalPremium.toString(), RENEWAL_PREMIUM);
					break;
				case RISK_CONTROL_AMT:
					processNumberInput("请输入风控调查费", riskControlAmt.toString(), RISK_CONTROL_AMT);
					break;
				case LOCATED_CHARGE:
					processNumberInput("请输入落户费", locatedCharge.toString(), LOCATED_CHARGE);
					break;
				case BOX_CHARGE:
					processNumberInput("请输入货箱款", boxCharge.toString(), BOX_CHARGE);
					break;
				case GB_COST:
					processNumberInput("请输入工本费", gbCost.toString(), GB_COST);
					break;
				case REALLY_DOWN_PAYMENT:
					processNumberInput("请输入实际首付", reallyDownPayment.toString(), REALLY_DOWN_PAYMENT);
					break;
				}
			}
		});
	
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Any other result code, such as a cancelled editor, leaves every field and row unchanged.
		if(resultCode == Constant.SUCCESS.intValue()) {
			switch(requestCode) 
			{
			case NET_PRICE:
				// A missing resultValue makes the constructor throw NullPointerException, and a
				// non-numeric one NumberFormatException.
				netPrice = new BigDecimal(data.getStringExtra("resultValue"));
				break;
			case TON:
				ton = new BigDecimal(data.getStringExtra("resultValue"));
				break;
			case EXPIRES:
				expires = new BigDecimal(data.getStringExtra("resultValue"));
				break;
			case SERVICE_CHANGE_RATE:
				serviceChangeRate = new BigDecimal(data.getStringExtra("resultValue"));
				break;
			case GPS_SERVICE_AMT:
				gpsServiceAmt = new BigDecimal(data.getStringExtra("resultValue"));
				break;
			case COMMISSION_SERVICE_CHANGE_AMT:
				commissionServiceChangeAmt = new BigDecimal(data.getStringExtra("resultValue"));
				break;
			case PURCHASE_TAX:
				purchaseTax = new BigDecimal(data.getStringExtra("resultValue"));
				break;
			case PREMIUM:
				premium = new BigDecimal(data.getStringExtra("resultValue"));
				break;
			case ADB_PREMIUM:
				adbPremium = new BigDecimal(data.getStringExtra("resultValue"));
				break;
			case RENEWAL_PREMIUM:
				renewalPremium = new BigDecimal(data.getStringExtra("resultValue"));
				break;
			case RISK_CONTROL_AMT:
				riskControlAmt = new BigDecimal(data.getStringExtra("resultValue"));
				break;
			case LOCATED_CHARGE:
				locatedCharge = new BigDecimal(data.getStringExtra("resultValue"));
				break;
			case BOX_CHARGE:
				boxCharge = new BigDecimal(data.getStringExtra("resultValue"));
				break;
			case GB_COST:
				gbCost = new BigDecimal(data.getStringExtra("resultValue"));
				break;
			case REALLY_DOWN_PAYMENT:
				reallyDownPayment = new BigDecimal(data.getStringExtra("resultValue"));
				break;
			}
			// Order matters: the figures are recomputed first, then the rows are rebuilt from
			// them, then the adapter is told; any other order would show stale values.
			doCount();
			assembleLstDatas();
			listAdapter.notifyDataSetChanged();
		} 
	}
	
	private void assembleLstDatas() {
		// Both collections are cleared first so repeated calls replace the rows instead of
		// appending a second copy.
		this.datas.clear();
		this.notNextLst.clear();
		
		Map<String ,String> netPriceDt = new HashMap<String,String>();
		netPriceDt.put("lbTxt", "净车价(元)");
		netPriceDt.put("attrNameKey", "netPrice");
		// Money rows go through CommonUtil.getAmtValue, while ton, term and the two rates show
		// their raw toString.
		netPriceDt.put("infoTxt", CommonUtil.getAmtValue(netPrice));
		this.datas.add(netPriceDt);
		
		Map<String ,String> tonDt = new HashMap<String,String>();
		tonDt.put("lbTxt", "吨位(吨)");
		tonDt.put("attrNameKey", "ton");
		tonDt.put("infoTxt", ton.toString());
		this.datas.add(tonDt);
		
		Map<String ,String> expiresDt = new HashMap<String,String>();
		expiresDt.put("lbTxt", "贷款期限(年)");
		expiresDt.put("attrNameKey", "expires");
		expiresDt.put("infoTxt", expires.toString());
		this.datas.add(expiresDt);
		
		Map<String ,String> annualInterestRateDt = new HashMap<String,String>();
		annualInterestRateDt.put("lbTxt", "现行年利率");
		annualInterestRateDt.put("attrNameKey", ANNUAL_INTEREST_RATE_KEY);
		annualInterestRateDt.put("infoTxt", annualInterestRate.toString());
		this.datas.add(annualInterestRateDt);
		
		Map<String ,String> serviceChangeRateDt = new HashMap<String,String>();
		serviceChangeRateDt.put("lbTxt", "居间服务费率");
		serviceChangeRateDt.put("attrNameKey", SERVICE_CHANGE_RATE_KEY);
		serviceChangeRateDt.put("infoTxt", serviceChangeRate.toString());
		this.datas.add(serviceChangeRateDt);
		
		Map<String ,String> downPaymentDt = new HashMap<String,String>();
		downPaymentDt.put("lbTxt", "首付款(元)");
		downPaymentDt.put("attrNameKey", "downPayment");
		downPaymentDt.put("infoTxt", CommonUtil.getAmtValue(downPayment.toString()));
		this.datas.add(downPaymentDt);
		// size minus one is the index of the row just added, so this marks the down-payment row at
		// position 5.
		this.notNextLst.add(datas.size()- 1);
		
		Map<String ,String> marginDt = new HashMap<String,String>();
		marginDt.put("lbTxt", "保证金(元)");
		marginDt.put("attrNameKey", "margin");
		marginDt.put("infoTxt", CommonUtil.getAmtValue(margin));
		this.datas.add(marginDt);
		this.notNextLst.add(datas.size()- 1);
		
		Map<String ,String> gpsDeviceDt = new HashMap<String,String>();
		gpsDeviceDt.put("lbTxt", "GPS设备");
		gpsDeviceDt.put("attrNameKey", "gpsDevice");
		gpsDeviceDt.put("infoTxt", gpsDevice);
		this.datas.add(gpsDeviceDt);
		this.notNextLst.add(datas.size()- 1);
		
		Map<String ,String> gpsServiceAmtDt = new HashMap<String,String>();
		gpsServiceAmtDt.put("lbTxt", "GPS服务费(元)");
		gpsServiceAmtDt.put("attrNameKey", "gpsServiceAmt");
		gpsServiceAmtDt.put("infoTxt", CommonUtil.getAmtValue(gpsServiceAmt));
		this.datas.add(gpsServiceAmtDt);
		
		Map<String ,String> serviceChangeAmtDt = new HashMap<String,String>();
		serviceChangeAmtDt.put("lbTxt", "居间服务费(元)");
		serviceChangeAmtDt.put("attrNameKey", "serviceChangeAmt");
		serviceChangeAmtDt.put("infoTxt", CommonUtil.getAmtValue(serviceChangeAmt));
		this.datas.add(serviceChangeAmtDt);
		this.notNextLst.add(datas.size()- 1);
		
		Map<String ,String> commissionServiceChangeAmtDt = new HashMap<String,String>();
		commissionServiceChangeAmtDt.put("lbTxt", "代办服务费(2年一次性收取)(元)");
		commissionServiceChangeAmtDt.put("attrNameKey", "commissionServiceChangeAmt");
		commissionServiceChangeAmtDt.put("infoTxt", CommonUtil.getAmtValue(commissionServiceChangeAmt));
		this.datas.add(commissionServiceChangeAmtDt);
		
		Map<String ,String> vvTaxDt = new HashMap<String,String>();
		vvTaxDt.put("lbTxt", "车船税(年)(元)");
		vvTaxDt.put("attrNameKey", "vvTax");
		vvTaxDt.put("infoTxt", CommonUtil.getAmtValue(vvTax));
		this.datas.add(vvTaxDt);
		this.notNextLst.add(datas.size()- 1);
		
		Map<String ,String> purchaseTaxDt = new HashMap<String,String>();
		purchaseTaxDt.put("lbTxt", "购置税(元)");
		purchaseTaxDt.put("attrNameKey", "purchaseTax");
		purchaseTaxDt.put("infoTxt", CommonUtil.getAmtValue(purchaseTax));
		this.datas.add(purchaseTaxDt);
		
		Map<String ,String> premiumDt = new HashMap<String,String>();
		premiumDt.put("lbTxt", "保险费(元)");
		premiumDt.put("attrNameKey", "premium");
		premiumDt.put("infoTxt", CommonUtil.getAmtValue(premium));
		this.datas.add(premiumDt);
		
		Map<String ,String> adbPremiumDt = new HashMap<String,String>();
		adbPremiumDt.put("lbTxt", "安贷宝保险费(元)");
		adbPremiumDt.put("attrNameKey", "adbPremium");
		adbPremiumDt.put("infoTxt", CommonUtil.getAmtValue(adbPremium));
		this.datas.add(adbPremiumDt);
		
		Map<String ,String> renewalPremiumDt = new HashMap<String,String>();
		renewalPremiumDt.put("lbTxt", "续保保费(元)");
		renewalPremiumDt.put("attrNameKey", "renewalPremium");
		renewalPremiumDt.put("infoTxt", CommonUtil.getAmtValue(renewalPremium));
		this.datas.add(renewalPremiumDt);
		
		Map<String ,String> riskControlAmtDt = new HashMap<String,String>();
		riskControlAmtDt.put("lbTxt", "风控调查费(元)");
		riskControlAmtDt.put("attrNameKey", "riskControlAmt");
		riskControlAmtDt.put("infoTxt", CommonUtil.getAmtValue(riskControlAmt));
		this.datas.add(riskControlAmtDt);
		
		Map<String ,String> locatedChargeDt = new HashMap<String,String>();
		locatedChargeDt.put("lbTxt", "落户费(元)");
		locatedChargeDt.put("attrNameKey", "locatedCharge");
		locatedChargeDt.put("infoTxt", CommonUtil.getAmtValue(locatedCharge));
		this.datas.add(locatedChargeDt);
		
		Map<String ,String> boxChargeDt = new HashMap<String,String>();
		boxChargeDt.put("lbTxt", "货箱款(元)");
		boxChargeDt.put("attrNameKey", "boxCharge");
		boxChargeDt.put("infoTxt", CommonUtil.getAmtValue(boxCharge));
		this.datas.add(boxChargeDt);
		
		Map<String ,String> gbCostDt = new HashMap<String,String>();
		gbCostDt.put("lbTxt", "工本费(元)");
		gbCostDt.put("attrNameKey", "gbCost");
		gbCostDt.put("infoTxt", CommonUtil.getAmtValue(gbCost));
		this.datas.add(gbCostDt);
		
		Map<String ,String> normalDownPaymentDt = new HashMap<String,String>();
		normalDownPaymentDt.put("lbTxt", "正常首付(元)");
		normalDownPaymentDt.put("attrNameKey", "normalDownPayment");
		normalDownPaymentDt.put("infoTxt", CommonUtil.getAmtValue(normalDownPayment));
		this.datas.add(normalDownPaymentDt);
		notNextLst.add(datas.size()- 1);
		
		Map<String ,String> totalAmtDt = new HashMap<String,String>();
		totalAmtDt.put("lbTxt", "总价款(元)");
		totalAmtDt.put("attrNameKey", "totalAmt");
		totalAmtDt.put("infoTxt", CommonUtil.getAmtValue(totalAmt));
		this.datas.add(totalAmtDt);
		notNextLst.add(datas.size()- 1);
		
		Map<String ,String> monthRepaymentDt = new HashMap<String,String>();
		monthRepaymentDt.put("lbTxt", "月还款(元)");
		monthRepaymentDt.put("attrNameKey", "monthRepayment");
		monthRepaymentDt.put("infoTxt", CommonUtil.getAmtValue(monthRepayment));
		this.datas.add(monthRepaymentDt);
		this.notNextLst.add(datas.size()- 1);
		
		Map<String ,String> costDt = new HashMap<String,String>();
		costDt.put("lbTxt", "成本(元)");
		costDt.put("attrNameKey", "cost");
		costDt.put("infoTxt", CommonUtil.getAmtValue(cost));
		this.datas.add(costDt);
		this.notNextLst.add(datas.size()- 1);
		
		// Blank spacer at index 24 separating the standard results from the rows computed against
		// the actual down payment.
		Map<String ,String> emptyDt = new HashMap<String,String>();
		this.datas.add(emptyDt);
		this.notNextLst.add(datas.size()- 1);
		
		Map<String ,String> reallyDownPaymentDt = new HashMap<String,String>();;
		reallyDownPaymentDt.put("lbTxt", "实际首付(元)");
		reallyDownPaymentDt.put("attrNameKey", "reallyDownPayment");
		reallyDownPaymentDt.put("infoTxt", CommonUtil.getAmtValue(reallyDownPayment));
		this.datas.add(reallyDownPaymentDt);
		
		Map<String ,String> reallyTotalAmtDt = new HashMap<String,String>();;
		reallyTotalAmtDt.put("lbTxt", "总价款(元)");
		reallyTotalAmtDt.put("attrNameKey", "reallyTotalAmt");
		reallyTotalAmtDt.put("infoTxt", CommonUtil.getAmtValue(reallyTotalAmt));
		this.datas.add(reallyTotalAmtDt);
		notNextLst.add(datas.size()- 1);
		
		Map<String ,String> reallyCostDt = new HashMap<String,String>();;
		reallyCostDt.put("lbTxt", "成本(元)");
		reallyCostDt.put("attrNameKey", "reallyCost");
		reallyCostDt.put("infoTxt", CommonUtil.getAmtValue(reallyCost));
		this.datas.add(reallyCostDt);
		notNextLst.add(datas.size()- 1);
		
		Map<String ,String> shouldLoanDt = new HashMap<String,String>();
		shouldLoanDt.put("lbTxt", "应借款额(元)");
		shouldLoanDt.put("attrNameKey", "shouldLoan");
		shouldLoanDt.put("infoTxt", CommonUtil.getAmtValue(shouldLoan));
		this.datas.add(shouldLoanDt);
		notNextLst.add(datas.size()- 1);
		
		Map<String ,String> realShouldLoanDt = new HashMap<String,String>();;
		realShouldLoanDt.put("lbTxt", "实际借款额(元)");
		realShouldLoanDt.put("attrNameKey", "reallyShouldLoan");
		realShouldLoanDt.put("infoTxt", CommonUtil.getAmtValue(reallyShouldLoan));
		this.datas.add(realShouldLoanDt);
		notNextLst.add(datas.size()- 1);
		
		Map<String ,String> reallyMonthRepaymentDt = new HashMap<String,String>();;
		reallyMonthRepaymentDt.put("lbTxt", "实际月还款额(元)");
		reallyMonthRepaymentDt.put("attrNameKey", "reallyMonthRepayment");
		reallyMonthRepaymentDt.put("infoTxt", CommonUtil.getAmtValue(reallyMonthRepayment));
		this.datas.add(reallyMonthRepaymentDt);
		this.notNextLst.add(datas.size()- 1);
		
		// Two trailing blank spacers at 31 and 32 end the list.
		Map<String ,String> emptyDt1 = new HashMap<String,String>();
		this.datas.add(emptyDt1);
		this.notNextLst.add(datas.size()- 1);
		
		Map<String ,String> emptyDt2 = new HashMap<String,String>();
		this.datas.add(emptyDt2);
		this.notNextLst.add(datas.size()- 1);
	}
	
	/**
	 * Launches the shared editor for decimal numbers; the code comes back as requestCode in
	 * onActivityResult, which picks the field to overwrite.
	 */
	private void processNumberInput(String title, String defaultValue, int code) {
		Intent intent = new Intent();
		intent.putExtra("defaultValue", defaultValue);
		// Both flags together let the editor accept a decimal point as well as digits.
		intent.putExtra("inputType", InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
		intent.putExtra("title", title);
		intent.setClass(myActivity, CommonSimpleEditorActivity.class);
		myActivity.startActivityForResult(intent, code);
	}
	
	/**
	 * 计算的计算器
	 */
	private void doCount() {
		
		// Recomputes every derived field from the inputs. The worked example uses netPrice 100000,
		// ton 10, rate 0.17 and every other fee and reallyDownPayment at 0; here 40% gives
		// 40000.0.
		this.downPayment = this.netPrice.multiply(new BigDecimal(0.4,mc1));
		
		// Tax is 60 per ton; 10 tons gives 600.00.
		this.vvTax = this.ton.multiply(new BigDecimal(60)).setScale(2,BigDecimal.ROUND_HALF_UP);
		
		// 60% of the net price is the financed part, and 10% of it is added: 40000 + 6000 = 46000.
		this.normalDownPayment = this.downPayment.add(this.netPrice.multiply(new BigDecimal(0.6,mc1)).multiply(new BigDecimal(0.1,mc1)));
		this.normalDownPayment = this.normalDownPayment.add(this.gpsServiceAmt);
		// Service fee on the financed part: 60000 × 0.17 = 10200, giving 56200.
		this.normalDownPayment = this.normalDownPayment.add(this.netPrice.multiply(new BigDecimal(0.6,mc1)).multiply(this.serviceChangeRate));
		this.normalDownPayment = this.normalDownPayment.add(this.renewalPremium).add(this.riskControlAmt).add(this.locatedCharge);
		this.normalDownPayment = this.normalDownPayment.add(this.commissionServiceChangeAmt).add(this.vvTax).add(this.purchaseTax);
		// After the remaining fees, including vvTax 600, the example reaches 56800.00.
		this.normalDownPayment = this.normalDownPayment.add(this.premium).add(this.adbPremium).add(this.boxCharge).add(this.gbCost).setScale(2,BigDecimal.ROUND_HALF_UP);
		
		// Fee on the financed part plus the rate applied to the down-payment gap: 10200 + 56800 ×
		// 0.17 = 10200 + 9656 = 19856.00.
		this.serviceChangeAmt = this.netPrice.multiply(new BigDecimal(0.6,mc1)).multiply(this.serviceChangeRate) ;
		this.serviceChangeAmt = this.serviceChangeAmt.add(this.normalDownPayment.subtract(this.reallyDownPayment).multiply(this.serviceChangeRate)).setScale(2,BigDecimal.ROUND_HALF_UP);
		
		// Normal down payment plus the financed part: 56800 + 60000 = 116800.00.
		this.totalAmt = this.normalDownPayment.add(this.netPrice.multiply(new BigDecimal(0.6,mc1))).setScale(2,BigDecimal.ROUND_HALF_UP);
		
		// 月还款
		this.monthRepayment = CommonUtil.getMonthRepayment(this.netPrice.multiply(new BigDecimal(0.6,mc1)), this.annualInterestRate.divide(new BigDecimal(12),7,BigDecimal.ROUND_HALF_UP), this.expires.multiply(new BigDecimal(12)).intValue()).setScale(2,BigDecimal.ROUND_HALF_UP);
		
		// 10% of the financed part plus 10% of the gap: 6000 + 5680 = 11680.00; when
		// reallyDownPayment equals normalDownPayment only the 6000 remains.
		this.margin = this.netPrice.multiply(new BigDecimal(0.6,mc1)).multiply(new BigDecimal(0.1,mc1));
		this.margin = this.margin.add(this.normalDownPayment.subtract(this.reallyDownPayment).multiply(new BigDecimal(0.1,mc1))).setScale(2,BigDecimal.ROUND_HALF_UP);
		
		// Total less the fixed 10% deposit and renewal premium: 116800 − 6000 − 0 = 110800.00.
		this.cost = this.totalAmt.subtract(this.netPrice.multiply(new BigDecimal(0.6,mc1)).multiply(new BigDecimal(0.1,mc1))).subtract(this.renewalPremium).setScale(2,BigDecimal.ROUND_HALF_UP);
		
		// Gap times (0.1 + serviceChangeRate) added to the total: 56800 × 0.27 = 15336, plus
		// 116800 gives 132136.00.
		this.reallyTotalAmt = this.normalDownPayment.subtract(this.reallyDownPayment).multiply(new BigDecimal(0.1,mc1).add(this.serviceChangeRate)).add(this.totalAmt).setScale(2,BigDecimal.ROUND_HALF_UP);
		
		// 132136 − 11680 − 0 = 120456.00.
		this.reallyCost = this.reallyTotalAmt.subtract(this.margin).subtract(this.renewalPremium).setScale(2,BigDecimal.ROUND_HALF_UP);
		
		// 132136.00 − 0 = 132136.00; the next step divides by 1000 with ROUND_DOWN and multiplies
		// back, giving 132000, and since ROUND_DOWN goes toward zero a negative −1500 becomes
		// −1000.
		this.shouldLoan  = this.reallyTotalAmt.subtract(this.reallyDownPayment);
		
		// 按千元向下取整
		this.reallyShouldLoan = this.shouldLoan.divide(new BigDecimal(1000), 0, BigDecimal.ROUND_DOWN).multiply(new BigDecimal(1000));
		
		// The monthly rate is the annual rate over 12 at seven decimals (0.07995 → 0.0066625) and
		// the term is years × 12 truncated (2 → 24, 1.55 → 18); unlike monthRepayment this result
		// is not rescaled to two places.
		this.reallyMonthRepayment = CommonUtil.getMonthRepayment(this.reallyShouldLoan, this.annualInterestRate.divide(new BigDecimal(12),7,BigDecimal.ROUND_HALF_UP), this.expires.multiply(new BigDecimal(12)).intValue());
	}
	
	/**
	 * Holds the activity only through a WeakReference, so a queued message does not keep a
	 * finished screen reachable.
	 */
	private static class MyHandler extends Handler {

		private WeakReference<NewTruckCreditPilotCalculationActivity> rf;
		
		public MyHandler(NewTruckCreditPilotCalculationActivity activity) {
			rf = new WeakReference<NewTruckCreditPilotCalculationActivity>(activity);
		}
		
		@Override
		public void dispatchMessage(Message msg) {
			// Only CREATE_CREDIT_INFO is acted on; its Bundle carries the isSuccess flag and, on
			// failure, the resultMessage text to show.
			switch(msg.what)
			{
				case CREATE_CREDIT_INFO:
					Bundle bundle = msg.getData();
					if(bundle.getBoolean("isSuccess")) {
						Toast.makeText(rf.get().myActivity, "申请完成，我们的客户人员将会尽快审批，并且在第一时间通知您", Toast.LENGTH_LONG).show();
						
						Intent intent = new Intent();
						// On success the wizard screen opens and this one finishes, so Back does
						// not return to the calculator.
						intent.setClass(rf.get().myActivity, NewTruckCreditServiceWizardActivity.class);
						rf.get().myActivity.startActivity(intent);
						rf.get().myActivity.finish();
					} else {
						Toast.makeText(rf.get().myActivity, bundle.getString("resultMessage"), Toast.LENGTH_LONG).show();
					}
					break;
			}
			// Called after the switch so the normal Handler dispatch to callbacks and
			// handleMessage still happens.
			super.dispatchMessage(msg);
		}
	}
	
}
