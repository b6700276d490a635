/*
 * Shows a paged, searchable list of job-seeking and hiring posts: all posts, or only one user's
 * posts (with delete) when the launching intent carries a "userId" extra. Each network action
 * (query, create, delete) is a Runnable started on its own thread. It builds a request URL, calls
 * HTTPostman and packs the outcome into a Bundle on a Message whose what code names the action.
 * MyHandler, created in onCreate and so bound to the main thread's looper, applies those results:
 * it merges list data through processLstDataInfos, or shows the server message and reloads page
 * one. The page field is shared state: refresh and search reset it to 1, and it advances only when
 * a load-more result arrives.
 */
package com.selvonia.finder.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.selvonia.R;
import com.selvonia.common.component.CommonBaseAdapter;
import com.selvonia.common.component.MyWenbItemLstAdapter;
import com.selvonia.common.component.WenbItemLstAdapter;
import com.selvonia.common.ui.OnMoreLoadListener;
import com.selvonia.common.ui.OnRefreshListener;
import com.selvonia.common.ui.RefreshListView;
import com.selvonia.common.util.HTTPostman;
import com.selvonia.common.view.TitleView;
import com.selvonia.util.constant.Constant;

import java.lang.ref.WeakReference;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class JobInfoActivity extends Activity implements WenbItemLstAdapter.WenbItemLstTelephoneCall,MyWenbItemLstAdapter.WenbItemLstDelete{
	
	/**
	 * Message what codes that MyHandler uses to tell query, create and delete results apart.
	 */
	private static final int QUERY_WHAT = 500;
	private static final int CREATE_WHAT = 501;
	private static final int DELETE_WHAT = 502;
	
	private JobInfoActivity myActivity;
	private RefreshListView listView;
	private MyHandler handler;
	
	private String keyWords;
	private EditText searchET;
	
	/**
	 * Holds the last page actually merged into the list. onMore requests page + 1, and page++
	 * happens only when that result is processed, so a failed load-more leaves it unchanged and
	 * the same page is requested again.
	 */
	private int page = 1;//上拉加载、下拉加载会改变
	private int rows = 15;//每页15条记录，默认
	/**
	 * These two codes do double duty. As activity request codes they pick the post type (0 or 1)
	 * in onActivityResult. As a query's refresh flag they choose between replacing the list
	 * (CREATE_JOB) and appending to it (CREATE_LABOUR).
	 */
	private static final int CREATE_JOB = 100;
	private static final int CREATE_LABOUR = 101;
	
	/**
	 * Set in onCreate from userId: MyWenbItemLstAdapter for the own-posts view with delete,
	 * WenbItemLstAdapter for all posts with call and SMS actions.
	 */
	private CommonBaseAdapter wenbItemLstAdapter;
	
	private TitleView titleView;
	
	/**
	 * userId selects whose posts are queried, and null means all. loginUserId comes from the
	 * "userInfo" preferences, is sent as the author on create, and is passed on when opening "my
	 * posts".
	 */
	private String userId;
	private String loginUserId;
	
	@Override  
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        myActivity = this;
        // The handler must exist before any JobInfoScout thread starts, since every Runnable posts
        // its result through it.
        handler = new MyHandler(myActivity);
        // requestWindowFeature has to run before setContentView, or Android throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
		this.setContentView(R.layout.activity_search_lst_two_btn);
		
		userId = this.getIntent().getStringExtra("userId");
		// If nobody is logged in this is null, so the "我的发布" screen opens with a null userId and
		// lists all posts.
		loginUserId = getSharedPreferences("userInfo", Context.MODE_PRIVATE).getString("userId", null);
		//标题
		this.titleView = (TitleView)findViewById(R.id.title);
			
		// A non-null userId means this is the own-posts screen, which gets no right button;
		// otherwise the right button opens a second instance of this activity filtered to the
		// logged-in user.
		if(userId != null){
			this.titleView.setTitle("我的求职招聘信息");
		}else{
			this.titleView.setTitle("求职招聘信息");
			this.titleView.setRightButton("我的发布", new TitleView.OnRightButtonClickListener(){
				@Override
				public void onClick(View view) {
					Intent intent = new Intent(myActivity, JobInfoActivity.class);
					intent.putExtra("userId", loginUserId);
					myActivity.startActivity(intent);
				}
			});
		}
		
		this.titleView.setLeftButton("返回", new TitleView.OnLeftButtonClickListener(){

			@Override
			public void onClick(View view) {
				myActivity.finish();
			}
		});
	
		//创建listview的adapter
		if(userId != null){
			// The activity itself is passed as the callback, since it implements both the
			// telephone/SMS and the delete interfaces.
			wenbItemLstAdapter = new MyWenbItemLstAdapter(myActivity, false,this);
		}else{
			wenbItemLstAdapter = new WenbItemLstAdapter(myActivity, false,this);
		}
		
		this.searchET = (EditText)findViewById(R.id.search_txt);
		this.searchET.setOnKeyListener(new View.OnKeyListener(){

			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				if (keyCode == KeyEvent.KEYCODE_ENTER) {
					keyWords = searchET.getText().toString();
					if(keyWords != null){
						searchByKeywords();
					}else{
						Toast.makeText(myActivity, "请输入关键字", Toast.LENGTH_SHORT).show() ;
					}
				}
				// Returning false leaves the key event unconsumed, so the EditText still receives
				// Enter.
				return false;
			}
			
		});
		
		listView = (RefreshListView)findViewById(R.id.common_lst); 
	 	listView.setAdapter(wenbItemLstAdapter);
		
        //刷新监听，重新加载第一页
	 	listView.setonRefreshListener(new OnRefreshListener() { 
			@Override
			public void onRefresh() {
				// A refresh always asks for page 1 with flag CREATE_JOB, so its result replaces
				// the adapter's data.
				page = 1;//刷新从第一页开始
				new Thread(new JobInfoScout(1, rows, CREATE_JOB, keyWords)).start();
			} 
		});
	 	
	 	//加载更多监听
	 	listView.setOnMoreLoadListener(new OnMoreLoadListener() { 
			@Override
			public void onMore() {
				// Load more requests the next page with flag CREATE_LABOUR so its rows are
				// appended; page itself changes only when the result is processed.
				new Thread(new JobInfoScout(page + 1, rows, CREATE_LABOUR, keyWords)).start();
			} 
		});
	 	
	 	//发布求职信息
	 	Button commonTodoLeftBtn = (Button)findViewById(R.id.common_todo_left);
	 	// The extras are hint and label texts for the form shown by CreateWenbItemActivity;
	 	// request code CREATE_JOB later marks the post as type 0.
	 	commonTodoLeftBtn.setText("发布求职信息");
	 	commonTodoLeftBtn.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View v) {
				//创建求职招聘信息
				Intent intent = new Intent();
				intent.setClass(myActivity, CreateWenbItemActivity.class);
				intent.putExtra("title", "发布求职信息");
				intent.putExtra("item_title", "请输入应聘岗位，如司机");
				intent.putExtra("item_title_label", "应聘岗位");
				intent.putExtra("content", "请填写姓名或者称呼以及技能特点");
				intent.putExtra("content_label", "个人描述");
				intent.putExtra("price", "不填写默认为面议");
				intent.putExtra("price_label", "薪资待遇");
				intent.putExtra("telephone", "请输入联系电话");
				intent.putExtra("telephone_label", "联系电话");

				myActivity.startActivityForResult(intent,CREATE_JOB);
			}
	 		
	 	});
	 	
	 	//发布招聘信息
	 	Button commonTodoRightBtn = (Button)findViewById(R.id.common_todo_btn);
	 	// Same form with hiring texts; request code CREATE_LABOUR later marks the post as type 1.
	 	commonTodoRightBtn.setText("发布招聘信息");
	 	commonTodoRightBtn.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View v) {
				//创建求职招聘信息
				Intent intent = new Intent();
				intent.setClass(myActivity, CreateWenbItemActivity.class);
				intent.putExtra("title", "发布招聘信息");
				intent.putExtra("item_title", "请输入招聘岗位，如司机");
				intent.putExtra("item_title_label", "招聘岗位");
				intent.putExtra("content", "请简要描述该岗位和任职要求");
				intent.putExtra("content_label", "岗位描述");
				intent.putExtra("price", "不填写默认为面议");
				intent.putExtra("price_label", "薪资待遇");
				intent.putExtra("telephone", "请输入联系电话");
				intent.putExtra("telephone_label", "联系电话");

				myActivity.startActivityForResult(intent,CREATE_LABOUR);
			}
			
	 	});
	 	
	 	//查询第一页数据
	 	new Thread(new JobInfoScout(this.page, this.rows, CREATE_JOB, keyWords)).
		start();
    }
	
	/**
	 * 通过关键词搜索
	 */
	private void searchByKeywords(){
		//隐藏键盘
		InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		// Hides the soft keyboard through the focused view's window token before the new query
		// starts.
		imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
		this.page = 1;//重新查询，永远保持是1
		
		//重新查询第一页数据
	 	new Thread(new JobInfoScout(this.page, this.rows, CREATE_JOB, keyWords)).
	 	start();
	}
	
	@Override
	public void telephoneCall(String telephone) {
		// ACTION_CALL places the call directly, without first showing the dialer, and needs the
		// CALL_PHONE permission.
		Intent intent = new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + telephone));
		myActivity.startActivity(intent);
	}
	
	@Override
	public void messageCall(String telephone) {
		// The smsto: scheme opens a messaging app with the number prefilled.
		Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("smsto:"+telephone));
		myActivity.startActivity(intent);
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only a result code equal to Constant.SUCCESS starts a create; any other result does
		// nothing.
		if(resultCode == Constant.SUCCESS.intValue()){
			//0：求职 1：招聘
			int type = 1;
			switch (requestCode) {
			case CREATE_JOB:
				type = 0;
				break;
			case CREATE_LABOUR:
				type = 1;
				break;
			}
			// The form's "price" extra is sent to the server as treatment, and "title" as
			// position.
			String title = data.getStringExtra("title");
			String content =data.getStringExtra("content");
			String treatment =data.getStringExtra("price");
			String telephone =data.getStringExtra("telephone");
			
			new Thread(new JobCreator(title, content, type,treatment,telephone)).
			start();
		}
	};
	
	/**
	 * Runs on the main thread via MyHandler. Example: after the first load page is 1; a load-more
	 * requests 2 and, once appended, page becomes 2; a refresh later replaces the data and sets
	 * page back to 1. A flag matching neither code only triggers notifyDataSetChanged.
	 */
	private void processLstDataInfos(List<Map<String,String>> tmpDatas,int loadingType){
		if(loadingType == CREATE_JOB){
			wenbItemLstAdapter.setDatas(tmpDatas);
			this.page = 1;//刷新后回到第一页
			listView.onRefreshNewLoadingComplete();//相关控件复原
		}else if(loadingType == CREATE_LABOUR){
			wenbItemLstAdapter.getDatas().addAll(tmpDatas);
			this.page++;//增加页，为下次查询做准备
			listView.onRefreshMoreLoadingComplete();//相关控件复原
		}
		wenbItemLstAdapter.notifyDataSetChanged();
	}
	
	/**
	 * Called after a successful create or delete; it keeps the current keyWords, so the reloaded
	 * first page stays filtered.
	 */
	private void loadNewOne(){
		this.page = 1;//重新查询，永远保持是1
		new Thread(new JobInfoScout(this.page, this.rows, CREATE_JOB, keyWords)).
	 	start();
	}
	
	@Override
	public void deleteWenbItem(final String recId) {
		//删除时提示
		AlertDialog.Builder builder = new AlertDialog.Builder(myActivity);  
		builder.setMessage("确定要删除该条记录吗?")  
		       .setCancelable(false);
		       
		builder.setPositiveButton("删除",  
		       new DialogInterface.OnClickListener() {  
		           public void onClick(DialogInterface dialog, int which) {
		        	   new Thread(new JobDelete(recId)).
		        	   start();//删除任务
		           }
		       })
		.setNegativeButton("取消", null);
		AlertDialog alert = builder.create();  
		alert.show();//显示删除确认
	}
	
	/**
	 * 求职招聘信息创建处理
	 */
	private class JobCreator implements Runnable {
		
		/**
		 * title goes out as position, content as positionDesc, treatment as the salary text, and
		 * type is 0 for job seeking or 1 for hiring.
		 */
		private String title;
		private String content;
		private String treatment;
		private String telephone;
		private int type;
		
		public JobCreator(String title,String content,int type,String treatment,String telephone){
			super();
			this.title = title;
			this.content = content;
			this.treatment = treatment;
			this.telephone = telephone;
			this.type = type;
		}

		@Override
		public void run() {
			// The Bundle is attached before the try, so every outcome, including exceptions,
			// reaches the handler with isSuccess set.
			Message msg = handler.obtainMessage();//创建一个Message对象了实例
			Bundle bundleData = new Bundle();
			msg.setData(bundleData);
			msg.what = CREATE_WHAT;
			try{
				StringBuffer url = new StringBuffer();
				// treatment and userId are left out when null, and userId and telephone are
				// appended without encoding. title and content are always encoded, so a null there
				// makes URLEncoder throw and the catch reports the generic message.
				url.append("http://203.0.113.1/salad/createJob.action?");
				url.append("type=").append(this.type);
				if(this.treatment != null)
					url.append("&treatment=").append(URLEncoder.encode(this.treatment,"UTF-8"));
				if(loginUserId != null)
					url.append("&userId=").append(loginUserId);
				url.append("&position=").append(URLEncoder.encode(this.title,"UTF-8")).
				append("&positionDesc=").append(URLEncoder.encode(this.content,"UTF-8"));
				url.append("&telephone=").append(this.telephone);
								
				HTTPostman postman = new HTTPostman(url.toString());
				HTTPostman.BaseRtnMessage baseRtnMessage = postman.doWorkRtnBaseObject();

				// A transport failure reports HTTPostman's error text, and a reply with isSuccess
				// false reports the server's "message". Both send isSuccess false; a JSON parse
				// error falls into the catch instead.
				if(baseRtnMessage.isTalkingSuccess()){
					JSONObject jsonObj = new JSONObject(baseRtnMessage.getData());
					
					if(jsonObj.getBoolean("isSuccess")){//服务端运行成功
						bundleData.putString("resultMessage", jsonObj.getString("message"));
						bundleData.putBoolean("isSuccess", true);
					}else{//服务端运行失败
						bundleData.putBoolean("isSuccess", false);
						bundleData.putString("resultMessage", jsonObj.getString("message"));
					}
				}else{//通讯失败
					bundleData.putBoolean("isSuccess", false);
					bundleData.putString("resultMessage", baseRtnMessage.getTalkingErrMessage());
				}
			}catch (Exception e) {
				bundleData.putBoolean("isSuccess", false);
				bundleData.putString("resultMessage", "解析网络数据异常，请联系管理人员");
			} 
			// Sent on every path, so the UI always receives an answer.
			handler.sendMessage(msg);//发送信息
		}		
	}
	
	/**
	 * 求职招聘信息删除处理
	 */
	private class JobDelete implements Runnable {
		
		private String recId;
		
		public JobDelete(String recId){
			this.recId = recId;
		}

		@Override
		public void run() {
			Message msg = handler.obtainMessage();//创建一个Message对象了实例
			Bundle bundleData = new Bundle();
			msg.setData(bundleData);
			msg.what = DELETE_WHAT;
			try{
				StringBuffer url = new StringBuffer();
				url.append("http://203.0.113.1/salad/deleteJob.action?");
				// recId is appended unencoded; the result has the same shape as JobCreator's, with
				// what set to DELETE_WHAT.
				url.append("recId=").append(recId);
								
				HTTPostman postman = new HTTPostman(url.toString());
				HTTPostman.BaseRtnMessage baseRtnMessage = postman.doWorkRtnBaseObject();

				if(baseRtnMessage.isTalkingSuccess()){
					JSONObject jsonObj = new JSONObject(baseRtnMessage.getData());
					
					if(jsonObj.getBoolean("isSuccess")){//服务端运行成功
						bundleData.putString("resultMessage", jsonObj.getString("message"));
						bundleData.putBoolean("isSuccess", true);
					}else{//服务端运行失败
						bundleData.putBoolean("isSuccess", false);
						bundleData.putString("resultMessage", jsonObj.getString("message"));
					}
				}else{//通讯失败
					bundleData.putBoolean("isSuccess", false);
					bundleData.putString("resultMessage", baseRtnMessage.getTalkingErrMessage());
				}
			}catch (Exception e) {
				bundleData.putBoolean("isSuccess", false);
				bundleData.putString("resultMessage", "解析网络数据异常，请联系管理人员");
			} 
			handler.sendMessage(msg);//发送信息
		}		
	}
	
	/**
	 * 求职招聘信息分页查询
	 */
	private class JobInfoScout implements Runnable {
		/**
		 * These fields capture the request at construction and shadow the activity's page and
		 * keyWords, so later edits there don't change a request already running.
		 */
		private Integer page;
		private Integer rows;
		private Integer refreshFlag;
		private String keyWords;
		
		public JobInfoScout(Integer page,Integer rows,Integer refreshFlag,String keyWords){
			this.page = page;
			this.rows = rows;
			this.refreshFlag = refreshFlag;
			this.keyWords = keyWords;
		}

		@Override
		public void run() {
			Message msg = handler.obtainMessage();//创建一个Message对象了实例
			Bundle bundleData = new Bundle();
			msg.setData(bundleData);
			// resultFlag travels back even on failure, so the handler knows which loading
			// indicator to reset.
			bundleData.putInt("resultFlag", this.refreshFlag);
			msg.what = QUERY_WHAT;
			try{
				StringBuffer url = new StringBuffer();
				url.append("http://203.0.113.1/salad/queryJobInfos4WenB.action?");

				// userId is read from the activity when the thread runs, unlike keyWords, which
				// was captured.
				if(userId != null)
					url.append("&userId=").append(userId);
				
				if(this.keyWords != null)
					url.append("&keyWords=").append(URLEncoder.encode(this.keyWords,"UTF-8"));
				
				url.append("&page=").append(this.page).append("&rows=").append(this.rows);
								
				HTTPostman postman = new HTTPostman(url.toString());
				HTTPostman.BaseRtnMessage baseRtnMessage = postman.doWorkRtnBaseObject();

				if(baseRtnMessage.isTalkingSuccess()){
					// The reply must be a JSON array of records; an empty array yields an empty
					// list, which on refresh clears the adapter.
					JSONArray jsonArray = new JSONArray(baseRtnMessage.getData());
					//将数据分析出来
					if(jsonArray != null){
						List<Map<String,String>> datas = new ArrayList<Map<String,String>>();
						for(int i = 0;i < jsonArray.length(); i++){
							Map<String,String> data = new HashMap<String,String>();
							JSONObject jsnObj = jsonArray.getJSONObject(i);
							
							/**
							 * 1.type 信息类型 0：求职，即找工作 1：招聘，即招聘人
							 * 2.rec_id 求职或收招聘ID
							 * 3.user_id 发布信息的微信用户ID
							 * 4.position 职位名称
							 * 5.position_desc 职位描述
							 * 6.treatment 待遇 面议、面谈、具体数值
							 * 7.time_type 工作时间类型 1：长期（全职和兼职） 0：短期临时工作
							 * 8.status 0为未发布，1为已发布 2：已经删除或者下架
							 * 9.create_date 创建日期
							 * 10.release_date 发布日期
							 */
							data.put("finder_item_title",this.assembleTitle(jsnObj));
							// getString throws when a key is missing, so one incomplete record
							// sends the whole page to the catch and no rows are shown from it.
							data.put("finder_item_release_date",jsnObj.getString("release_date"));
							
							data.put("finder_item_telephone", jsnObj.getString("telephone"));
							
							data.put("finder_item_price_lb","薪资待遇：");
							// A JSON null or an empty string shows "面议". Example: treatment ""
							// gives "面议", and "5000" gives "5000".
							if(jsnObj.isNull("treatment")){
								data.put("finder_item_price","面议");
							}else{
								data.put("finder_item_price","".equals(jsnObj.getString("treatment")) ? "面议" : 
									jsnObj.getString("treatment"));
							}
							data.put("finder_item_content_1","描述："+jsnObj.getString("position_desc"));
							
							// recId is kept with each row so the delete callback can hand it back
							// to deleteWenbItem.
							data.put("recId", jsnObj.getString("rec_id"));
							
							datas.add(data);
						}
						// The row list rides in msg.obj, not in the Bundle.
						msg.obj = datas;
						bundleData.putBoolean("isSuccess", true);
					}
				}else{//通讯失败
					bundleData.putBoolean("isSuccess", false);
					bundleData.putString("resultMessage", baseRtnMessage.getTalkingErrMessage());
				}
			}catch (Exception e) {
				bundleData.putBoolean("isSuccess", false);
				bundleData.putString("resultMessage", "解析网络数据异常，请联系管理人员");
			} 
			handler.sendMessage(msg);//发送信息
		}
		/**
		 * Type 0 gives "求职：" plus position, and any other type gives "招聘：". Errors are only
		 * printed: a missing type returns "", and a missing position returns the prefix alone,
		 * e.g. "求职：", because the prefix is appended before getString runs.
		 */
		private String assembleTitle(JSONObject jsnObj){
			StringBuffer buffer = new StringBuffer();
			try {
				if(jsnObj.getInt("type") == 0){
					buffer.append("求职：").append(jsnObj.getString("position"));
				}else{
					buffer.append("招聘：").append(jsnObj.getString("position"));
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			return buffer.toString();
		}
		
	}
	
	/**
	 * The handler is static and holds the activity only through a WeakReference, so pending
	 * messages don't keep a closed activity alive; once it has been collected, messages are
	 * ignored.
	 */
	private static class MyHandler extends Handler{
		private WeakReference<JobInfoActivity> rf;//弱引用持有Activity
		public MyHandler(JobInfoActivity jobInfoActivity){
			rf = new WeakReference<JobInfoActivity>(jobInfoActivity);
		}
		@SuppressWarnings("unchecked")
		@Override
		public void handleMessage(Message msg) {//子线程执行完后把结果返回给主线程并进行处理
			// 页面已被回收时不再处理
			if (rf.get() == null) {
				return;
			}
			Bundle bundle = msg.getData();
			if(msg.what == QUERY_WHAT){
				
				//返回查询数据处理
				if(bundle.getBoolean("isSuccess")){
					if(msg.obj != null){
						// On success the rows are passed on with the flag that decides replace
						// versus append.
						rf.get().processLstDataInfos((List<Map<String,String>>)msg.obj,bundle.getInt("resultFlag"));
					}
				}else{//返回结果失败，列表控件复原
					// On failure the indicator matching the flag is reset so the list stops
					// showing progress, and then the error is toasted.
					if(bundle.getInt("resultFlag") == CREATE_JOB){
						rf.get().listView.onRefreshNewLoadingComplete();
					}else{
						rf.get().listView.onRefreshMoreLoadingComplete();
					}
					Toast.makeText(rf.get().myActivity, bundle.getString("resultMessage"), Toast.LENGTH_SHORT).show() ;
				}
			}else if(CREATE_WHAT == msg.what || DELETE_WHAT == msg.what){
				//创建或删除结果
				if(bundle.getBoolean("isSuccess")){
					//刷新新加载一页
					rf.get().loadNewOne();
				}else{//返回结果失败
					// Failed creates and deletes are only toasted; a success instead reloads page
					// one through loadNewOne.
					Toast.makeText(rf.get().myActivity, bundle.getString("resultMessage"), Toast.LENGTH_SHORT).show() ;
				}
			}
			super.handleMessage(msg);
		}
	}
}
