/*
 * Shows the user's incoming points transactions in a pull-to-refresh list with paging. Each load
 * runs on a new thread that requests one page of rows for the stored user id and turns each JSON
 * entry into a label and text row. The thread posts the rows to MyHandler on the main thread,
 * tagged REFRESH_NEW or REFRESH_MORE. The handler hides the title's loading indicator and passes
 * the rows to assembleDatasInfo. That method replaces or appends them, updates the page counter,
 * rebuilds the per-row icon table and refreshes the adapter, or shows a dialog that offers to
 * leave when the list is empty.
 */
package com.selvonia.points.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.SparseIntArray;
import android.view.View;
import android.view.Window;
import android.widget.Toast;

import com.selvonia.R;
import com.selvonia.common.component.ImageTextNextItemListAdapter;
import com.selvonia.common.ui.OnMoreLoadListener;
import com.selvonia.common.ui.OnRefreshListener;
import com.selvonia.common.ui.RefreshListView;
import com.selvonia.common.util.DictionaryEntity;
import com.selvonia.common.util.HTTPostman;
import com.selvonia.common.view.TitleView;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * there will show all of the points tran detail of the user
 */
public class PointsDetailLstActivity extends Activity {
	/**
	 * Load modes carried in "resultFlag": REFRESH_NEW replaces the list and REFRESH_MORE appends
	 * the next page.
	 */
	private static final int REFRESH_NEW = 100;
	private static final int REFRESH_MORE = 101;
	private static final  int QUERY_POINTS_DETAIL_INFO = 1;

	private PointsDetailLstActivity myActivity;
	private RefreshListView listView;
	/**
	 * Maps each row position to its icon; rebuilt after every non-empty load so its size matches
	 * datas.
	 */
	private SparseIntArray imageLst = new SparseIntArray();// use for the normal item
	private ImageTextNextItemListAdapter adapter;
	
	private List<Map<String, String>> datas = new ArrayList<Map<String, String>>();
	private TitleView titleView;
	/**
	 * The last page merged into datas; only a successful load changes it, so a failed "more" load
	 * asks for the same page again next time.
	 */
	private int page = 1;
	private int rows = 30;
	private MyHandler myHandler;
	
	private String userId;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_common_refresh_lst);
		
		myActivity = this;
		myHandler = new MyHandler(myActivity);
		SharedPreferences preference = myActivity.getSharedPreferences("userInfo", Context.MODE_PRIVATE);
		userId = preference.getString("userId", null);

		titleView = (TitleView) findViewById(R.id.title);
		titleView.setTitle("盟友交易详情");
		titleView.setLeftButton("返回", new TitleView.OnLeftButtonClickListener() {
			@Override
			public void onClick(View button) {
				myActivity.finish();
			}
		});
		// MyHandler hides this indicator when the first reply arrives.
		titleView.showLoading();
		/**
		 * use for refresh the data
		 */
		listView = (RefreshListView) findViewById(R.id.common_info_lst);
		
		adapter = new ImageTextNextItemListAdapter(myActivity, datas, imageLst);
		listView.setAdapter(adapter);
		listView.setonRefreshListener(new OnRefreshListener() {
			@Override
			public void onRefresh() {
				// Resets the page before the request; assembleDatasInfo also sets it to 1 when the
				// rows arrive.
				page = 1;
				new Thread(new QueryPointsDetailInfosScout(1, rows, REFRESH_NEW)).start();
			}
		});
		
		listView.setOnMoreLoadListener(new OnMoreLoadListener() {
			@Override
			public void onMore() {
				// Asks for the page after the last one loaded, for example page 2 when page is 1;
				// page moves forward only once those rows arrive.
				new Thread(new QueryPointsDetailInfosScout(page+1, rows, REFRESH_MORE)).start();
			}
		});
		new Thread(new QueryPointsDetailInfosScout(page, rows, REFRESH_NEW)).start();
	}
	 /**  
     * @Description: show the data onto the screen
     * @return void
     */
	private void assembleDatasInfo(List<Map<String,String>> tmpDatas ,int loadingType){
		
		// A fresh load replaces the list and an extra load appends to it; each branch also tells
		// the list view that its own kind of load has finished.
		if(loadingType == REFRESH_NEW){
			datas.clear();
			datas.addAll(tmpDatas);
			page = 1;
			listView.onRefreshNewLoadingComplete();
		}else if(loadingType == REFRESH_MORE){
			datas.addAll(tmpDatas);
			page++;
			listView.onRefreshMoreLoadingComplete();
		}
		// datas is checked after merging, so the dialog appears only when nothing at all has been
		// loaded.
		if(!datas.isEmpty()){
			
			imageLst.clear();
			for(int i=0;i<datas.size();i++){
				
				// Every row gets the same icon, keyed by its position from 0 to size-1.
				imageLst.append(i, R.drawable.bulk_envelope);
			}
			

			adapter.notifyDataSetChanged();
		}else{
			isEmptyData();
		}
	}
	
	/**
	 * Skips the dialog when the activity is already finishing.
	 */
	private void isEmptyData(){
		if(myActivity.isFinishing()){
			return;
		}
		
		AlertDialog.Builder builder = new AlertDialog.Builder(myActivity);

		builder.setTitle("提示");
		// The dialog's only button closes this screen.
		builder.setNegativeButton(R.string.back, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				myActivity.finish();
			}
		});

		builder.setMessage("您的盟友还没有为你共享财富，赶快去让他到来消费吧！");
		builder.show();
	}
	
	private static class MyHandler extends Handler{
		private WeakReference<PointsDetailLstActivity> rf;
		public MyHandler(PointsDetailLstActivity pointsDetailLstActivity){
			rf = new WeakReference<PointsDetailLstActivity>(pointsDetailLstActivity);
		}
		
		@Override
		public void dispatchMessage(Message msg) {
			// The base dispatch runs first, and the points reply is then handled here instead of
			// in handleMessage.
			super.dispatchMessage(msg);
			// 页面已被回收时不再处理
			if(rf.get() == null){
				return;
			}
			if(msg.what == QUERY_POINTS_DETAIL_INFO){
				rf.get().titleView.hiddenLoading();//消除动画
				Bundle bundle = msg.getData();			
				if (bundle.getBoolean("isSuccess")) {						
						// A success reply always carries the rows in msg.obj, possibly as an empty
						// list, which leads to the empty-data dialog.
						if (msg.obj != null) {
							rf.get().assembleDatasInfo((List<Map<String, String>>)msg.obj,bundle.getInt("resultFlag"));
						}						
				}else{
					// On failure the list view still needs its loading state ended, so the branch
					// is chosen by the same flag the request carried.
					if(bundle.getInt("resultFlag") == REFRESH_NEW){
						rf.get().listView.onRefreshNewLoadingComplete();
					}else{
						rf.get().listView.onRefreshMoreLoadingComplete();
					}
					Toast.makeText(rf.get().myActivity, bundle.getString("resultMessage"),
							Toast.LENGTH_SHORT).show();
				}
			}
		}
	}
	
	private class QueryPointsDetailInfosScout implements Runnable{
		
		/**
		 * Copies of the request values taken at creation; this page field hides the activity's own
		 * page field.
		 */
		private Integer page;
		private Integer rows;
		private Integer refreshFlag;
		
		public QueryPointsDetailInfosScout(Integer page,Integer rows,Integer refreshFlag){
			this.page = page;
			this.rows = rows;
			this.refreshFlag = refreshFlag;
		}
		
		@Override
		public void run() {
			Message msg = myHandler.obtainMessage();
			Bundle bundle = new Bundle();
			// The flag is put in the bundle before the request, so failures also report which kind
			// of load they belong to.
			bundle.putInt("resultFlag", refreshFlag);  //返回刷新标识
			msg.what = QUERY_POINTS_DETAIL_INFO;
			msg.setData(bundle);
			
			try{
				StringBuffer url = new StringBuffer();
				url.append("http://www.app-server.example/queryIncomingPointsDetailInfos.action?");
				url.append("userId=").append(userId).append("&page=").append(page);
				url.append("&rows=").append(rows);
				
				HTTPostman postman = new HTTPostman(url.toString());
				HTTPostman.JsonRtnMessage baseRtnMsg = postman.doWorkRtnJsonObject();
				if (baseRtnMsg.isTalkingSuccess()) {
					// Expects the rows under "obj"; a missing key throws and is reported with the
					// generic parse-error message.
					JSONArray jsnArray = baseRtnMsg.getData().getJSONArray("obj");
					List<Map<String, String>> tmpDatas = new ArrayList<Map<String, String>>();
					Map<String,String> data;
					for(int i=0;i<jsnArray.length();i++){				
						data = new HashMap<String,String>();
						JSONObject userObj = jsnArray.getJSONObject(i);
						// The entry's user_name labels the row, and the row text is the type code
						// looked up through DictionaryEntity, followed by tran_points.
						data.put("itemLb", "盟友"+userObj.getString("user_name"));
						data.put("itemTxt", DictionaryEntity.getPointsDetailTypeDicValue(userObj.getString("type"))+" "
											+userObj.getString("tran_points"));
						tmpDatas.add(data);
					}					
					bundle.putBoolean("isSuccess", true);
					msg.obj = tmpDatas;
				}else{
					bundle.putBoolean("isSuccess", false);
					bundle.putString("resultMessage", baseRtnMsg.getTalkingErrMessage());
				}
			}catch(Exception e){
				bundle.putString("resultMessage", "解析数据错误，请稍后再试");
				bundle.putBoolean("isSuccess", false);
			}
			myHandler.sendMessage(msg);		
		}
	}
	
}
