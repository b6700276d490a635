/*
 * Shows a paged, pull-to-refresh list of goods listings, filtered by a chosen start area and end
 * area. Each load runs a GoodsInfoScout on a new thread. It builds a query URL from the current
 * area codes and page, fetches it through HTTPostman, turns each JSON record into a map of display
 * strings, and posts the list or an error text to MyHandler. On the main thread the handler passes
 * results to processLstDataInfos, which replaces or appends the adapter data, or it ends the
 * loading indicator and shows a toast. Picking an area through LocationCommonActivity stores it
 * and reloads from page one.
 */
package com.selvonia.finder.activity;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.Window;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.selvonia.R;
import com.selvonia.common.activity.LocationCommonActivity;
import com.selvonia.common.component.WenbItemLstAdapter;
import com.selvonia.common.ui.OnMoreLoadListener;
import com.selvonia.common.ui.OnRefreshListener;
import com.selvonia.common.ui.RefreshListView;
import com.selvonia.common.util.HTTPostman;
import com.selvonia.common.view.TitleView;
import com.selvonia.util.constant.Constant;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class GoodsInfoActivity extends Activity implements WenbItemLstAdapter.WenbItemLstTelephoneCall{
	
	/**
	 * Holds this activity so the anonymous listeners and the handler can use it as the context and
	 * the target of finish and startActivity.
	 */
	private GoodsInfoActivity myActivity;
	
	/**
	 * Tags query results; the handler ignores messages with any other what value.
	 */
	private static final int QUERY_WHAT=0x1c;
	/**
	 * Request codes that onActivityResult uses to tell which picker returned.
	 */
	private static final int START_LOCATION = 0x01;
	private static final int END_LOCATION = 0x02;
	/**
	 * Carried in the result bundle as resultFlag; it decides whether results replace the list or
	 * are appended to it.
	 */
	private static final int REFRESH_NEW = 0x64 ;
	private static final int REFRESH_MORE = 0x65 ;
	
	private TitleView titleView;
	private RelativeLayout startNameRL;
	private RelativeLayout endNameRL;
	private TextView startNameTV;
	private TextView endNameTV;
	private RefreshListView listView;
	private WenbItemLstAdapter wenbItemLstAdapter;
	
	private String startLocationName="云南";
	private String startLocationCode="53";
	private int startLocationLevel = 2;
	
	private String endLocationName="全国";
	/**
	 * A null end code leaves endAreaCode out of the query, so destination does not filter the
	 * results.
	 */
	private String endLocationCode=null;
	private int endLocationLevel = 1;
	
	/**
	 * The last page loaded successfully. Only processLstDataInfos advances it, so a failed
	 * more-load leaves it unchanged and the next attempt asks for the same page again.
	 */
	private int page = 1;
	private int rows = 15 ;
	private MyHandler handler;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		myActivity=this;
		// The handler is created before any worker thread starts, because run() posts to it.
		handler=new MyHandler(myActivity);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_goods_info);
		
		titleView = (TitleView) findViewById(R.id.title);
		titleView.setTitle("货源");
		titleView.setLeftButton("返回", new TitleView.OnLeftButtonClickListener(){@Override
			public void onClick(View button) {
				myActivity.finish();
			}});
		
		//布局
		startNameRL = (RelativeLayout)findViewById(R.id.start_name_modular);
		endNameRL = (RelativeLayout)findViewById(R.id.end_name_modular);
		
		//监听
		startNameRL.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				Intent intent = new Intent();
				intent.setClass(myActivity, LocationCommonActivity.class);
				intent.putExtra("title_name", "选择上货地点");
				intent.putExtra("location_name", "云南省");
				intent.putExtra("location_code", "53");
				intent.putExtra("location_level", 2);
				myActivity.startActivityForResult(intent, START_LOCATION);
			}});
		endNameRL.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				Intent intent = new Intent();
				intent.setClass(myActivity, LocationCommonActivity.class);
				intent.putExtra("title_name", "选择到达地点");
				intent.putExtra("location_name", "云南省");
				intent.putExtra("location_code", "53");
				intent.putExtra("location_level", 2);
				myActivity.startActivityForResult(intent, END_LOCATION);
			}});
		
		//文字
		startNameTV = (TextView)findViewById(R.id.start_name);
		startNameTV.setText("云南省");
		endNameTV = (TextView)findViewById(R.id.end_name);
		endNameTV.setText("全国");
		
		//列表
		listView = (RefreshListView)findViewById(R.id.common_info_lst);
		wenbItemLstAdapter = new WenbItemLstAdapter(myActivity, false, this);
		listView.setAdapter(wenbItemLstAdapter);
		listView.setonRefreshListener(new OnRefreshListener(){
			@Override
			public void onRefresh() {
				page = 1;
				new Thread(new GoodsInfoScout(1, rows, REFRESH_NEW)).start();
			}});
		listView.setOnMoreLoadListener(new OnMoreLoadListener(){
			@Override
			public void onMore() {
				// Example: after the first load page is 1, so this asks for page 2, and a
				// successful append then raises page to 2.
				new Thread(new GoodsInfoScout(page+1, rows, REFRESH_MORE)).start();
			}});
		
		//开始探测
		new Thread(new GoodsInfoScout(page, rows, REFRESH_NEW)).start();
	}

	@Override
	public void telephoneCall(String telephone) {
		// ACTION_CALL places the call directly instead of opening the dialer, which needs the
		// call-phone permission.
		Intent intent = new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + telephone));
		myActivity.startActivity(intent);
	}

	@Override
	public void messageCall(String telephone) {
		Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("smsto:" + telephone));
		myActivity.startActivity(intent);
	}
	
	//异步任务
	private class GoodsInfoScout implements Runnable{

		/**
		 * These are fixed when the task is created, while the area codes are read from the
		 * activity only when run executes.
		 */
		private Integer page;
		private Integer rows;
		private Integer refreshFlag;
		
		public GoodsInfoScout(Integer page, Integer rows, Integer refreshFlag){this.page = page; this.rows = rows; this.refreshFlag = refreshFlag;}
		
		@Override
		public void run() {
			// The message and its resultFlag are set up before the try, so every path, including
			// exceptions, sends a message the handler can use to close the right loading
			// indicator.
			Message msg = handler.obtainMessage();
			Bundle bundleData = new Bundle(); 
			msg.setData(bundleData);
			bundleData.putInt("resultFlag", refreshFlag);
			
			msg.what = QUERY_WHAT;
			try {
				StringBuffer url = new StringBuffer();
				// Example: start code 53, no end code, page 2 and rows 15 give
				// ...startAreaCode=53&page=2&rows=15.
				url.append("http://203.0.113.10/salad/queryGoodsInfo4WenB.action?startAreaCode=").append(startLocationCode);
				if(endLocationCode!=null)url.append("&endAreaCode=").append(endLocationCode);
				url.append("&page=").append(page).append("&rows=").append(rows);
				
				HTTPostman postman = new HTTPostman(url.toString());
				HTTPostman.BaseRtnMessage baseRtnMessage = postman.doWorkRtnBaseObject();
				if(baseRtnMessage.isTalkingSuccess()){
					JSONArray jsonArray = new JSONArray(baseRtnMessage.getData());
					if(jsonArray!=null){
						List<Map<String, String>> datas = new ArrayList<Map<String,String>>();
						for(int i=0; i<jsonArray.length(); i++){						
							Map<String, String> data = new HashMap<String, String>();
							JSONObject jsnObj = jsonArray.getJSONObject(i); 
							data.put("finder_item_title", assembleTitle(jsnObj));
							data.put("finder_item_release_date", jsnObj.getString("release_date"));
							data.put("finder_item_telephone", jsnObj.getString("linkman_tel"));
							
							data.put("finder_item_price_lb", "运输单价：");
							// A price that is JSON null or the text null is shown as a fixed
							// placeholder text instead of a number.
							if("null".equals(jsnObj.getString("price"))||jsnObj.getString("price") == null){
								data.put("finder_item_price", "面议");
							}else{
								data.put("finder_item_price", jsnObj.getString("price"));
							}
							
							data.put("finder_item_content_1", "起始地："+jsnObj.getString("start_name"));
							data.put("finder_item_content_2", "目的地："+jsnObj.getString("end_name"));
							
							//标记长期货源
							if(jsnObj.has("long_term_days") && !jsnObj.isNull("long_term_days")){
								int longTermDays = jsnObj.getInt("long_term_days");
								if(longTermDays>0){
									data.put("finder_sp_intr", "长期货源("+longTermDays+")");
								}
							}
								
							datas.add(data);
						}
						msg.obj = datas;
						// Success is marked only after every record has parsed, so one record
						// missing a required key drops the whole page and the catch sends the
						// generic error text.
						bundleData.putBoolean("isSuccess", true);
					}
				}else{
					// The server's own error text becomes the toast shown by the handler.
					bundleData.putBoolean("isSuccess", false);
					bundleData.putString("resultMessage", baseRtnMessage.getTalkingErrMessage());
				}
			} catch (Exception e) {
				bundleData.putBoolean("isSuccess", false);
				bundleData.putString("resultMessage","解析网络数据异常，请联系管理人员");
			}
			handler.sendMessage(msg);
		}
		
		/**
		 * Appends the goods type, then weight, volume and truck type, each after a backslash and
		 * skipped when null; on an exception it returns the partial text, so a bad title does not
		 * fail the record.
		 */
		private String assembleTitle(JSONObject jsnObj){
			StringBuffer buffer = new StringBuffer();
			try{
				buffer.append(jsnObj.getString("goods_type"));
				if(!jsnObj.isNull("weight"))buffer.append("\\").append(jsnObj.getString("weight")).append("吨");
				if(!jsnObj.isNull("cubage"))buffer.append("\\").append(jsnObj.getString("cubage")).append("方");
				if(!jsnObj.isNull("truck_type"))buffer.append("\\车型:").append(jsnObj.getString("truck_type"));
			}catch(Exception e){e.printStackTrace();}
			return buffer.toString();
		}
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only a successful pick reloads; a cancelled picker keeps the current filter and list.
		if(resultCode==Constant.SUCCESS){
			switch(requestCode){
				case START_LOCATION:
					startLocationName = data.getStringExtra("location_name");
					startLocationCode = data.getStringExtra("location_code");
					// Keeps the previous level when the picker returns no level extra.
					startLocationLevel = data.getIntExtra("location_level", startLocationLevel);
					startNameTV.setText(startLocationName);
					break;
				case END_LOCATION:
					endLocationName = data.getStringExtra("location_name");
					endLocationCode = data.getStringExtra("location_code");
					endLocationLevel = data.getIntExtra("location_level", endLocationLevel);
					endNameTV.setText(endLocationName);
					break;
			}
			// Either pick restarts at page 1 with REFRESH_NEW, so the results replace the old
			// list.
			page = 1;
			new Thread(new GoodsInfoScout(page, rows, REFRESH_NEW)).start();
		}
	}
	
	/**
	 * Static and holding only a weak reference, so pending messages do not keep a finished
	 * activity alive.
	 */
	private static class MyHandler extends Handler {
		private WeakReference<GoodsInfoActivity> rf;
		
		public MyHandler(GoodsInfoActivity goodsInfoActivity) {
			rf = new WeakReference<GoodsInfoActivity>(goodsInfoActivity);
		}
		
		public void handleMessage(Message msg) {
			// 页面已被回收时不再处理
			if (rf.get() == null) {
				return;
			}
			Bundle bundle = msg.getData();
			if(msg.what==QUERY_WHAT){
				if(bundle.getBoolean("isSuccess")){
					if(msg.obj!=null){
						rf.get().processLstDataInfos((List<Map<String, String>>)msg.obj, bundle.getInt("resultFlag"));
					}
				}else{
					// On failure, closes the indicator that matches the request type so the list
					// does not stay stuck in a loading state.
					if(bundle.getInt("resultFlag")==REFRESH_NEW){
						rf.get().listView.onRefreshNewLoadingComplete();
					}else{
						rf.get().listView.onRefreshMoreLoadingComplete();
					}
					Toast.makeText(rf.get().myActivity, bundle.getString("resultMessage"), Toast.LENGTH_SHORT).show();
				}
			}
			super.handleMessage(msg);
		} 
	}
	
	/**
	 * Runs on the main thread through the handler. REFRESH_NEW replaces the adapter data and
	 * resets page to 1, while REFRESH_MORE appends to the adapter's existing list in place and
	 * increments page; either way the adapter is then notified.
	 */
	private void processLstDataInfos(List<Map<String, String>> tmpDatas, int loadingType){
		if(loadingType==REFRESH_NEW){
			wenbItemLstAdapter.setDatas(tmpDatas);
			page = 1;
			listView.onRefreshNewLoadingComplete();
		}else if(loadingType==REFRESH_MORE){
			wenbItemLstAdapter.getDatas().addAll(tmpDatas);
			page++;
			listView.onRefreshMoreLoadingComplete();
		}
		wenbItemLstAdapter.notifyDataSetChanged();
	}
	
}
