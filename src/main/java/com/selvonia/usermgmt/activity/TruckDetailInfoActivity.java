/*
 * Shows one user's truck details as a ten-row list, loads them from the server and lets the user
 * edit each row, sending each change back. onCreate fills the rows with the loading text and
 * starts TruckInfoProcessor on a background thread; its reply reaches UpdateHandler on the main
 * thread, which rebuilds the rows. Tapping rows 0 to 8 opens an editor or selector with a request
 * code, and onActivityResult stores the returned value, redraws the list and starts
 * TruckInfoUpdater to post that one field. recId is set only by the query, so an update carries it
 * only after that query has succeeded.
 */
package com.selvonia.usermgmt.activity;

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
import android.widget.ListView;
import android.widget.Toast;

import com.selvonia.R;
import com.selvonia.common.activity.CommonEditorActivity;
import com.selvonia.common.activity.CommonLimitedEditorActivity;
import com.selvonia.common.activity.CommonSelectorActivity;
import com.selvonia.common.component.TextNextItemLstAdapter;
import com.selvonia.common.component.TruckNoInfoProvider;
import com.selvonia.common.util.DictionaryEntity;
import com.selvonia.common.util.HTTPostman;
import com.selvonia.common.util.LoadingViewCreator;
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

public class TruckDetailInfoActivity extends Activity{
	/**
	 * Request codes passed to startActivityForResult and matched in onActivityResult to tell which
	 * field the returned value belongs to.
	 */
	private static final int MODIFY_TRUCK_TYPE = 1001;
	private static final int MODIFY_TRUCK_NO = 1002;
	private static final int MODIFY_FACTORY_DATE = 1003;
	private static final int MODIFY_TRUCK_LOAD = 1004;
	private static final int MODIFY_TRUCK_LENGTH = 1005;
	private static final int MODIFY_TRUCK_WIDTH = 1006;
	private static final int MODIFY_TRUCK_HEIGHT = 1007;
	private static final int MODIFY_TRUCK_CUBE = 1008;
	private static final int MODIFY_TRUCK_PROP = 1009;
	
	/**
	 * Values of Message.what that let UpdateHandler tell an update reply from the initial query
	 * reply.
	 */
	private static final int UPDATE_WHAT = 1;
	private static final int QUERY_WHAT = 2;
	
	private LoadingViewCreator creator;
	private UpdateHandler updateHandler;
	/**
	 * Taken from the query response and sent with every update request.
	 */
	private String recId;
	/**
	 * Read from the "userInfo" preferences in onCreate; null if that key was never stored.
	 */
	private String userId;
	
	/**
	 * Row maps with keys lbTxt and infoTxt, shared with the adapter; assembleLstData refills this
	 * same list so the adapter needs only notifyDataSetChanged.
	 */
	private List<Map<String,String>> datas = new ArrayList<Map<String,String>>();
	private ListView truckInfoLstView;
	private TextNextItemLstAdapter listAdapter;
	private Activity myActivity;
	/**
	 * Row positions handed to the adapter for different treatment; only position 9, the read-only
	 * auth-status row, is added.
	 */
	private Set<Integer> notNextLst = new HashSet<Integer>();

	private String loading = "读取中，请稍后...";

	/**
	 * Every current value starts as the loading text, so the rows show it until the query reply
	 * arrives.
	 */
	private String currTruckType = loading;
	private String currTruckNo =  loading;
	private String currFactoryDate = loading;
	private String currTruckLoad = loading;
	private String currTruckLength = loading;
	private String currTruckWidth = loading;
	private String currTruckHeight = loading;
	private String currTruckCube = loading;
	private String currTruckProp = loading;
	
	private String truckAuthStatus = loading;
	

	/**
	 * Set only when the plate number is edited; after a successful update the handler writes the
	 * new plate to preferences and clears the flag.
	 */
	private boolean freshCache = false;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		myActivity = this;
		
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		this.setContentView(R.layout.activity_common_lst);
		TitleView mTitle = (TitleView) findViewById(R.id.title);
		mTitle.setTitle(R.string.truck_info);
		mTitle.setLeftButton("用户中心", new TitleView.OnLeftButtonClickListener() {
			@Override
			public void onClick(View button) {
				myActivity.finish();
			}
		});
		
		this.creator = new LoadingViewCreator(TruckDetailInfoActivity.this);
		this.updateHandler = new UpdateHandler(TruckDetailInfoActivity.this);
		
		// Row 9 is the auth status, which has no case in the click switch and so cannot be edited.
		notNextLst.add(9);
		// Must run before the adapter is built so the adapter starts with all ten placeholder
		// rows.
		assembleLstData();	
		this.listAdapter = new TextNextItemLstAdapter(this,datas,this.notNextLst);

		SharedPreferences preferences = getSharedPreferences("userInfo",MODE_PRIVATE);
		userId = preferences.getString("userId", null);
		
		truckInfoLstView = (ListView)this.findViewById(R.id.common_info_lst);
		truckInfoLstView.setAdapter(listAdapter);
		truckInfoLstView.setOnItemClickListener(new AdapterView.OnItemClickListener(){

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
				Intent intent = new Intent();
				// Positions follow the row order in assembleLstData; position 9 matches no case
				// and does nothing.
				switch(position){
				case 0:
					processTruckNo(intent);
					break;
				case 1:
					processTruckType(intent);
					break;
				case 2:
					processTruckLoad(intent);
					break;
				case 3:
					processTruckLength(intent);
					break;
				case 4:
					processTruckWidth(intent);
					break;
				case 5:
					processTruckHeight(intent);
					break;
				case 6:
					processTruckCube(intent);
					break;
				case 7:
					processFactoryDate(intent);
					break;
				case 8:
					processTruckProperty(intent);
					break;
				}
			}});
		
		// The query runs off the main thread; its result comes back through updateHandler.
		new Thread(new TruckInfoProcessor()).start();
	}
	

	/**
	 * The order of these calls fixes the positions used by the click switch, so reordering rows
	 * needs the switch changed too. Property and auth status are stored as codes and turned into
	 * display text through DictionaryEntity; the other values are shown as stored.
	 */
	private void assembleLstData() {
		datas.clear();
		
		assembleLstItemInfo("车牌号码:",currTruckNo);
		assembleLstItemInfo("车 型:",currTruckType);
		assembleLstItemInfo("载重(吨):",currTruckLoad);
		assembleLstItemInfo("车长(米):",currTruckLength);
		assembleLstItemInfo("车宽(米):",currTruckWidth);
		assembleLstItemInfo("车高(米):",currTruckHeight);
		assembleLstItemInfo("容积(立方米):",currTruckCube);
		assembleLstItemInfo("出厂年份:",currFactoryDate);
		assembleLstItemInfo("车辆性质:",DictionaryEntity.getTruckPropertyDicValue(currTruckProp));
		assembleLstItemInfo("认证状态:",DictionaryEntity.getAuthStatusDicValue(truckAuthStatus));
	}

	private void assembleLstItemInfo(String lbInfo,String txtInfo) {
		Map<String,String> moduleMap = new HashMap<String, String>();
		moduleMap.put("lbTxt",lbInfo);
		moduleMap.put("infoTxt",txtInfo);
		datas.add(moduleMap);
	}


	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		String propertyName = null;
		String propertyValue = null;
		// Any other result code, such as a cancelled editor, leaves every value unchanged.
		if (resultCode == Constant.SUCCESS){
			switch(requestCode){
			case MODIFY_TRUCK_TYPE:
				propertyName = "carTypeCode";
				// Selectors return both the display text as "value" and the code as "dic_value";
				// the code is sent to the server and the text is kept for display.
				propertyValue = data.getStringExtra("dic_value");
				currTruckType = data.getStringExtra("value");
				break;
			case MODIFY_TRUCK_NO:
				// The plate editor returns "resultValue"; freshCache makes the handler store the
				// plate once the server confirms.
				currTruckNo = data.getStringExtra("resultValue");
				this.freshCache = true;
				propertyName = "carNo";
				propertyValue = currTruckNo;
				break;
			case MODIFY_FACTORY_DATE:
				propertyName = "factoryDate";
				propertyValue = data.getStringExtra("dic_value");
				currFactoryDate = data.getStringExtra("value");
				break;
			case MODIFY_TRUCK_LOAD:
				propertyValue = data.getStringExtra("resultValue");
				propertyName = "carTon";
				currTruckLoad = propertyValue;
				break;
			case MODIFY_TRUCK_LENGTH:
				propertyValue = data.getStringExtra("resultValue");
				propertyName = "sizeLength";
				currTruckLength = propertyValue;
				break;
			case MODIFY_TRUCK_WIDTH:
				propertyValue = data.getStringExtra("resultValue");
				propertyName = "sizeWidth";
				currTruckWidth = propertyValue;
				break;
			case MODIFY_TRUCK_HEIGHT:
				propertyValue = data.getStringExtra("resultValue");
				propertyName = "sizeHigh";
				currTruckHeight = propertyValue;
				break;
			case MODIFY_TRUCK_CUBE:
				propertyValue = data.getStringExtra("resultValue");
				propertyName = "sizeCubage";
				currTruckCube = propertyValue;
				break;
			case MODIFY_TRUCK_PROP:
				propertyName = "carProperty";
				propertyValue = data.getStringExtra("dic_value");
				// the property is kept as its dictionary code, as loaded from the server
				currTruckProp = data.getStringExtra("dic_value");
				break;
			}

			// An unknown request code leaves propertyName null and a missing extra leaves
			// propertyValue null; either case skips the update.
			if(propertyName != null && propertyValue != null) {
				// The list shows the new value at once, before the server replies; the handler
				// hides the loading view when the UPDATE_WHAT message arrives.
				creator.showLoadingView();
				new Thread(new TruckInfoUpdater(propertyName,propertyValue)).start();
				assembleLstData();
				listAdapter.notifyDataSetChanged();
			}
	    }
	}

	private void processTruckType(Intent intent) {
		String[] carTypeLst = Constant.TRUCK_TYPE_LST;
		
		for(int i=0;i<carTypeLst.length;i++){
			// Preselects the entry whose text equals the current type; with no match no
			// selectedValue is sent, and with duplicates the last match wins because putExtra
			// overwrites.
			if(carTypeLst[i].equals(currTruckType))	  intent.putExtra("selectedValue", i);
		}
		
		intent.putExtra("commonSelectorLst", Constant.TRUCK_TYPE_LST);
		intent.putExtra("commonSelectorDicLst", Constant.TRUCK_TYPE_DIC_LST);
		intent.putExtra("title","设置车型");
		intent.setClass(myActivity, CommonSelectorActivity.class);                        
		
		myActivity.startActivityForResult(intent,MODIFY_TRUCK_TYPE); 
	}
	
	private void processTruckNo(Intent intent) {
		// The limited editor is configured by the provider and gets no default value.
		intent.putExtra("provider",new TruckNoInfoProvider());
		intent.putExtra("title","设置车牌号");
		intent.setClass(myActivity, CommonLimitedEditorActivity.class);                        
		
		myActivity.startActivityForResult(intent,MODIFY_TRUCK_NO); 
	}
	
	private void processTruckLoad(Intent intent) {
		intent.putExtra("title","设置车辆载重");
		// The numeric editors start from the shown value, which is still the loading text if the
		// query has not returned.
		intent.putExtra("defaultValue", currTruckLoad);
		intent.putExtra("inputType", InputType.TYPE_CLASS_NUMBER);
		intent.setClass(myActivity, CommonEditorActivity.class);                        
		
		myActivity.startActivityForResult(intent,MODIFY_TRUCK_LOAD); 
	}
	
	private void processTruckLength(Intent intent) {
		intent.putExtra("title","设置车长");
		intent.putExtra("defaultValue", currTruckLength);
		intent.putExtra("inputType", InputType.TYPE_CLASS_NUMBER);
		intent.setClass(myActivity, CommonEditorActivity.class);                        
		
		myActivity.startActivityForResult(intent,MODIFY_TRUCK_LENGTH); 
	}
	
	private void processTruckWidth(Intent intent) {
		intent.putExtra("title","设置车宽");
		intent.putExtra("defaultValue", currTruckWidth);
		intent.putExtra("inputType", InputType.TYPE_CLASS_NUMBER);
		intent.setClass(myActivity, CommonEditorActivity.class);                        
		
		myActivity.startActivityForResult(intent,MODIFY_TRUCK_WIDTH); 
	}
	
	private void processTruckHeight(Intent intent) {
		intent.putExtra("title","设置车高");
		intent.putExtra("defaultValue", currTruckHeight);
		intent.putExtra("inputType", InputType.TYPE_CLASS_NUMBER);
		intent.setClass(myActivity, CommonEditorActivity.class);                        
		
		myActivity.startActivityForResult(intent,MODIFY_TRUCK_HEIGHT); 
	}
	
	private void processTruckCube(Intent intent) {
		intent.putExtra("title","设置容积");
		intent.putExtra("defaultValue", currTruckCube);
		intent.putExtra("inputType", InputType.TYPE_CLASS_NUMBER);
		intent.setClass(myActivity, CommonEditorActivity.class);                        
		
		myActivity.startActivityForResult(intent,MODIFY_TRUCK_CUBE); 
	}
	

	private void processFactoryDate(Intent intent) {
		// Offers the current year and the seven before it, newest first: index 0 is the current
		// year and index 7 is seven years earlier; a stored date outside that range gets no
		// preselection.
		Calendar cld = Calendar.getInstance();
		int currYear = cld.get(Calendar.YEAR);
		
		String[] yearLst = new String[8];
		for(int i=0;i<yearLst.length;i++){
			yearLst[i] = Integer.toString(currYear - i);
			if(yearLst[i].equals(currFactoryDate))	  intent.putExtra("selectedValue", i);
		}
		
		intent.putExtra("commonSelectorLst", yearLst);
		intent.putExtra("commonSelectorDicLst", yearLst);
		intent.putExtra("title","设置出厂日期");
		intent.setClass(myActivity, CommonSelectorActivity.class);                        
		
		myActivity.startActivityForResult(intent,MODIFY_FACTORY_DATE); 
	}

	
	private void processTruckProperty(Intent intent) {
		// Labels and codes are parallel by index, and the preselected index is found by matching
		// the stored code.
		String[] propertyLst = new String[]{"私有","车队"};
		String[] propertyDicLst = new String[]{"0","1"};
		for(int i=0;i<propertyDicLst.length;i++){
			if(propertyDicLst[i].equals(currTruckProp))	  intent.putExtra("selectedValue", i);
		}
		
		intent.putExtra("commonSelectorLst", propertyLst);
		intent.putExtra("commonSelectorDicLst", propertyDicLst);
		intent.putExtra("title","设置车辆性质");
		intent.setClass(myActivity, CommonSelectorActivity.class);                        
		
		myActivity.startActivityForResult(intent,MODIFY_TRUCK_PROP); 
	}

	
	
	
/*----------------------Updater and update handler--------------------------*/
	private class TruckInfoUpdater implements Runnable {
		private String propertyName;
		private String propertyValue;

		public TruckInfoUpdater(String propertyName, String propertyValue) {
			this.propertyName = propertyName;
			this.propertyValue = propertyValue;
		}

		/**
		 * Sends userId, recId and one field; the message is always sent, even after an exception,
		 * so the loading view is always hidden.
		 */
		public void run() {
			Message msg = TruckDetailInfoActivity.this.updateHandler
					.obtainMessage();
			msg.what = UPDATE_WHAT;

			Bundle bundle = new Bundle();
			msg.setData(bundle);

			try {
				StringBuffer url = new StringBuffer();
				url.append("http://203.0.113.10/truckInfo4MB.action")
						.append("?userId=" + userId);
				url.append("&recId=" + recId);
				// Only the value is URL-encoded as UTF-8; the name is one of the fixed strings
				// chosen in onActivityResult.
				url.append("&" + propertyName + "="
						+ URLEncoder.encode(propertyValue, "UTF-8"));

				HTTPostman postman = new HTTPostman(url.toString());
				HTTPostman.JsonRtnMessage baseRtnMsg = postman
						.doWorkRtnJsonObject();

				if (baseRtnMsg.isTalkingSuccess()) {
					JSONObject jsnObj = baseRtnMsg.getData();
					// If the reply has no "obj", isSuccess is never put, so the handler's
					// getBoolean reads false and resultMessage is null.
					if (jsnObj.has("obj")) {
						JSONObject userObj = jsnObj.getJSONObject("obj");
						if (userObj.getBoolean("isSuccess")) {
							bundle.putBoolean("isSuccess", true);
						} else {
							bundle.putString("resultMessage",
									userObj.getString("message"));
							bundle.putBoolean("isSuccess", false);
						}
					}
				} else {
					// A transport-level failure carries the postman's own error text.
					bundle.putString("resultMessage",
							baseRtnMsg.getTalkingErrMessage());
					bundle.putBoolean("isSuccess", false);
				}
			} catch (Exception e) {
				bundle.putBoolean("isSuccess", false);
				bundle.putString("resultMessage", "解析网络数据异常，请联系管理人员");
			}

			TruckDetailInfoActivity.this.updateHandler.sendMessage(msg);
		}
	}
	
	
	
	/**
	 * Fetches the user's truck record and copies it into the current-value fields and recId; the
	 * fields are written on this thread, and the rows are rebuilt only when the handler gets the
	 * message.
	 */
	private class TruckInfoProcessor implements Runnable {
		public void run() {
			Message msg = TruckDetailInfoActivity.this.updateHandler.obtainMessage();
			Bundle bundle = new Bundle();
			msg.setData(bundle);
			msg.what = QUERY_WHAT;
			try {
				StringBuffer url = new StringBuffer();
				url.append("http://203.0.113.10/carInfoWizard4MB.action")
				.append("?userId=" + userId);

				HTTPostman postman = new HTTPostman(url.toString());
				HTTPostman.JsonRtnMessage baseRtnMsg = postman.doWorkRtnJsonObject();

				if (baseRtnMsg.isTalkingSuccess()) {
					JSONArray jsonLst = baseRtnMsg.getData().getJSONArray("obj");
					if (jsonLst != null) {
						// Only the first record of the array is used.
						JSONObject jsonObj = (JSONObject) jsonLst.opt(0);
						currTruckType = jsonObj.getString("carType");
						currFactoryDate =  jsonObj.getString("factoryDate");
						currTruckNo =  jsonObj.getString("carNo");
						currTruckLoad =  jsonObj.getString("carTon");
						currTruckLength =  jsonObj.getString("sizeLength");
						currTruckWidth =  jsonObj.getString("sizeWidth");
						currTruckHeight =  jsonObj.getString("sizeHigh");
						currTruckCube =  jsonObj.getString("sizeCubage");
						currTruckProp =  jsonObj.getString("carProperty");
						truckAuthStatus = jsonObj.getString("status");

						recId = jsonObj.getString("recId");
						
						bundle.putBoolean("isSuccess", true);
					}
				} else {
					bundle.putBoolean("isSuccess", false);
					bundle.putString("resultMessage", baseRtnMsg.getTalkingErrMessage());
				}
			} catch (Exception e) {
				bundle.putBoolean("isSuccess", false);
				bundle.putString("resultMessage", "解析数据异常，请稍后再试");
			}
			TruckDetailInfoActivity.this.updateHandler.sendMessage(msg);
		}
	}
	

	/**
	 * Static and holding the activity through a WeakReference so queued messages do not keep a
	 * finished activity alive; created in onCreate, it handles messages on the main thread.
	 */
	static class UpdateHandler extends Handler{
		private WeakReference<TruckDetailInfoActivity> activityRef;
		public UpdateHandler(TruckDetailInfoActivity truckDetailInfoActivity){
			this.activityRef = new WeakReference<TruckDetailInfoActivity>(truckDetailInfoActivity);
		}
		
		public void handleMessage(Message message) {
			// 页面已被回收时不再处理
			if (activityRef.get() == null) { return; }
			// An update reply hides the loading view, writes the plate cache after a successful
			// plate change, and shows the error text on failure.
			if(UPDATE_WHAT == message.what){
				activityRef.get().creator.hideLoadingView();
				if(message.getData().getBoolean("isSuccess"))	{
					if(activityRef.get().freshCache){
						activityRef.get().updateTruckNoCache();
					}
				}
				else Toast.makeText(activityRef.get().myActivity, message.getData().getString("resultMessage"), Toast.LENGTH_SHORT).show();
			}
			else if(QUERY_WHAT == message.what){
				if(message.getData().getBoolean("isSuccess"))	{
					activityRef.get().assembleLstData();
					activityRef.get().listAdapter.notifyDataSetChanged();
				}
				else Toast.makeText(activityRef.get().myActivity, message.getData().getString("resultMessage"), Toast.LENGTH_SHORT).show();
			}
		}
	}
	

	/**
	 * Stores the plate under "truckNo" in the "userInfo" preferences with a synchronous commit;
	 * the flag is cleared first so each plate edit writes once.
	 */
	private void updateTruckNoCache() {
		this.freshCache = false;
		SharedPreferences preferences = this.getSharedPreferences("userInfo",MODE_PRIVATE);
		SharedPreferences.Editor editor = preferences.edit();
		editor.putString("truckNo",currTruckNo);
		editor.commit();
	}
}
