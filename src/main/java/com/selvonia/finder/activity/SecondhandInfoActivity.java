/*
 * Shows a paged, searchable list of used-truck listings fetched from a server, and lets the user
 * post a buy listing, open a sell form, call or text a poster, and delete their own listings. Each
 * network request runs on a new thread as one of three Runnables, which pack their outcome into a
 * Message and post it to MyHandler. The handler runs on the main thread and updates the adapter,
 * reloads, or shows a toast. A non-null userId extra switches the screen to one user's own
 * listings, which changes the title, the buttons and the adapter. The page field is shared state:
 * callers read it to build requests, and only processLstDataInfos advances it once a result
 * arrives.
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

/**
 * Acts as the call/text callback for WenbItemLstAdapter and as the delete callback for
 * MyWenbItemLstAdapter, so whichever adapter is chosen in onCreate calls back into this activity.
 */
public class SecondhandInfoActivity extends Activity implements WenbItemLstAdapter.WenbItemLstTelephoneCall,
		MyWenbItemLstAdapter.WenbItemLstDelete {
	
	/**
	 * Concrete type depends on userId: MyWenbItemLstAdapter in own-listings mode,
	 * WenbItemLstAdapter otherwise.
	 */
	private CommonBaseAdapter wenbItemLstAdapter;
	
	private RefreshListView listView;
	
	/**
	 * Stays null until the user presses Enter in the search box; from then on every refresh and
	 * load-more reuses it.
	 */
	private String keyWords;
	
	/**
	 * Non-null puts the screen in own-listings mode and is sent as a query filter.
	 */
	private String userId;
	
	/**
	 * Read from the "userInfo" preferences and may be null; used for the own-listings button and
	 * for create requests.
	 */
	private String loginUserId;
	
	private SecondhandInfoActivity myActivity;
	
	/**
	 * Used both as a request code for the sell form and as the query flag meaning replace the list
	 * with page 1.
	 */
	private static final int OUT_SECONDHAND = 100;
	
	/**
	 * Used both as a request code for the buy form and as the query flag meaning append the next
	 * page.
	 */
	private static final int IN_SECONDHAND = 101;
	
	/**
	 * Number of the last page shown; requests for more ask for page + 1, so a failed load-more
	 * leaves it unchanged and the same page is tried again.
	 */
	private int page = 1;
	
	private int rows = 15;
	
	private EditText searchET;
	
	private static final int QUERY_WHAT = 500;
	
	private static final int CREATE_WHAT = 501;
	
	private static final int DELETE_WHAT = 502;
	
	private MyHandler handler;
	
	private TitleView titleView;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Self reference used by the anonymous listeners below in place of the outer this.
		myActivity = this;
		// Must exist before any Runnable starts, since each one posts its result through it.
		handler = new MyHandler(myActivity);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_search_lst_two_btn);
		userId = getIntent().getStringExtra("userId");
		loginUserId = getSharedPreferences("userInfo", Context.MODE_PRIVATE).getString("userId", null);
		titleView = (TitleView) findViewById(R.id.title);
		if (userId != null) {
			titleView.setTitle("我的二手车信息");
		}else {
			titleView.setTitle("二手车信息");
			// Only the all-listings screen gets this button; it opens another instance of this
			// activity with loginUserId as its userId, so that instance shows the logged-in user's
			// listings.
			titleView.setRightButton("我的发布", new TitleView.OnRightButtonClickListener() {
				@Override
				public void onClick(View button) {
					Intent intent = new Intent(myActivity, SecondhandInfoActivity.class);
					intent.putExtra("userId", loginUserId);
					myActivity.startActivity(intent);
				}
			});
		}
		titleView.setLeftButton("返回", new TitleView.OnLeftButtonClickListener() {
			@Override
			public void onClick(View button) {
				myActivity.finish();
			}
		});
		if (userId != null) {
			wenbItemLstAdapter = new MyWenbItemLstAdapter(myActivity, true, this);
		}else {
			wenbItemLstAdapter = new WenbItemLstAdapter(myActivity, true, this);
		}
		searchET = (EditText) findViewById(R.id.search_txt);
		searchET.setOnKeyListener(new View.OnKeyListener() {
			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				// Returning false lets the key event continue to the EditText's own handling.
				if (keyCode == KeyEvent.KEYCODE_ENTER) {
					keyWords = searchET.getText().toString();
					if (keyWords != null) {
						searchByKeywords();
					} else {
						Toast.makeText(myActivity, "请输入关键字", Toast.LENGTH_SHORT).show();
					}
				}
				return false;
			}
		});
		listView = (RefreshListView) findViewById(R.id.common_lst);
		listView.setAdapter(wenbItemLstAdapter);
		listView.setonRefreshListener(new OnRefreshListener() {
			public void onRefresh() {
				// Pull-to-refresh always asks for page 1 in replace mode, with the current
				// keywords.
				page = 1;
				new Thread(new SecondhandInfoScout(1, rows, OUT_SECONDHAND, keyWords)).start();
			}
		});
		listView.setOnMoreLoadListener(new OnMoreLoadListener() {
			public void onMore() {
				// Leaves page alone here; it is incremented only when the appended result is
				// handled.
				new Thread(new SecondhandInfoScout(page + 1, rows, IN_SECONDHAND, keyWords)).start();
			}
		});
		
		Button commonTodoLeftBtn = (Button) findViewById(R.id.common_todo_left);
		commonTodoLeftBtn.setText("发布求购信息");
		
		commonTodoLeftBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent();
				intent.setClass(myActivity, CreateWenbItemActivity.class);
				// These extras supply the labels and hint texts the shared create form shows for a
				// buy listing.
				intent.putExtra("title", "发布求购信息");
				intent.putExtra("item_title", "请输入品牌型号，如：东风福瑞卡");
				intent.putExtra("item_title_label", "品牌型号");
				intent.putExtra("content", "简要描述，如：行驶里程，发动机马力等");
				intent.putExtra("content_label", "车辆描述");
				intent.putExtra("price", "不填写默认为面议");
				intent.putExtra("price_label", "意向价格");
				intent.putExtra("telephone", "请输入联系电话");
				intent.putExtra("telephone_label", "联系电话");
				// The filled-in form comes back through onActivityResult, where this activity
				// sends the create request itself.
				myActivity.startActivityForResult(intent, IN_SECONDHAND); 
			}
		});
		Button commonTodoRightBtn = (Button) findViewById(R.id.common_todo_btn);
		commonTodoRightBtn.setText("发布出售信息");
		
		commonTodoRightBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent();
				intent.setClass(myActivity, CreateOutSecondhandActivity.class);
				// On success onActivityResult only reloads page 1 for this request code; no create
				// request is sent from here.
				myActivity.startActivityForResult(intent, OUT_SECONDHAND);
			}
		});
		
		// First load: page 1, replace mode, and keyWords still null, so no keyword filter is sent.
		new Thread(new SecondhandInfoScout(page, rows, OUT_SECONDHAND, keyWords)).start();
	}
	
	private void searchByKeywords() {
		InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		// Hides the keyboard before the search runs.
		imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
		page = 1;
		new Thread(new SecondhandInfoScout(page, rows, OUT_SECONDHAND, keyWords)).start();
	}
	
	private void loadNewOne() {
		// Called by the handler after a create or delete succeeds, so the list reflects the
		// change.
		page = 1;
		new Thread(new SecondhandInfoScout(page, rows, OUT_SECONDHAND, keyWords)).start();
	}
	
	@Override
	public void telephoneCall(String telephone) {
		// ACTION_CALL dials at once instead of opening the dialer, which needs the CALL_PHONE
		// permission.
		Intent intent = new Intent(Intent.ACTION_CALL, Uri.parse("tel:"+telephone));
		myActivity.startActivity(intent);
	}
	@Override
	public void messageCall(String telephone) {
		Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("smsto:"+telephone));
		myActivity.startActivity(intent);
	}
	
	@Override
	public void deleteWenbItem(final String recId) {
		AlertDialog.Builder builder = new AlertDialog.Builder(myActivity);
		// Not cancelable, so the dialog closes only through one of its two buttons; the delete
		// starts only from the positive one, and the negative button's null listener just closes
		// it.
		builder.setMessage("确定要删除该条记录吗?").setCancelable(false);
		builder.setPositiveButton("删除", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				new Thread(new SecondhandDeleter(recId)).start();
			}
		}).setNegativeButton("取消", null);
		AlertDialog alert = builder.create();
		alert.show();
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Results with any other code, including a cancelled form, are ignored.
		if (resultCode == Constant.SUCCESS) {
			switch (requestCode) {
			case IN_SECONDHAND:
				// The form's title and content extras become truckModel and truckDescribe in the
				// create request.
				String title = data.getStringExtra("title");
				String content = data.getStringExtra("content");
				String price = data.getStringExtra("price");
				String telephone = data.getStringExtra("telephone");
				new Thread(new SecondhandCreator(title, content, price, telephone)).start();
				break;
			case OUT_SECONDHAND:
				page = 1;
				new Thread(new SecondhandInfoScout(page, rows, OUT_SECONDHAND, keyWords)).start();
				break;
			}
		}
	}
	

	/**
	 * Fetches one page of listings and turns each JSON item into a map keyed by the adapter's view
	 * keys; page, rows and keywords are copied at construction, while userId is read from the
	 * activity when it runs.
	 */
	private class SecondhandInfoScout implements Runnable {
		
		private Integer page;
		
		private Integer rows;
		
		private Integer refreshFlag;
		
		private String keyWords;
		
		public SecondhandInfoScout(Integer page, Integer rows, Integer refreshFlag, String keyWords) {
			this.page = page;
			this.rows = rows;
			this.refreshFlag = refreshFlag;
			this.keyWords = keyWords;
		}
		
		@Override
		public void run() {
			Message msg = handler.obtainMessage();
			Bundle bundleData = new Bundle();
			msg.setData(bundleData);
			// Always set, so the handler can close the matching loading indicator even when the
			// request fails.
			bundleData.putInt("resultFlag", refreshFlag);
			msg.what = QUERY_WHAT;
			try {
				StringBuffer url = new StringBuffer();
				url.append("http://203.0.113.10/salad/querySecondHandInfos4WenB.action?");
				// Example: keyWords "abc", userId null, page 2 gives
				// querySecondHandInfos4WenB.action?keyWords=abc&page=2&rows=15.
				if (keyWords != null) {
					url.append("keyWords=").append(URLEncoder.encode(keyWords, "UTF-8"));
				}
				if (userId != null) {
					url.append("&userId=").append(userId);
				}
				url.append("&page=").append(page).append("&rows=").append(rows);
				HTTPostman postman = new HTTPostman(url.toString());
				HTTPostman.BaseRtnMessage baseRtnMessage = postman.doWorkRtnBaseObject();
				if (baseRtnMessage.isTalkingSuccess()) {
					// Every element must have release_date, linkman_tel and truck_describe; if one
					// lacks them getString throws and the whole page falls to the catch below.
					JSONArray jsonArray = new JSONArray(baseRtnMessage.getData());
					if (jsonArray != null) {
						List<Map<String, String>> datas = new ArrayList<Map<String,String>>();
						for (int i = 0, size = jsonArray.length(); i < size; i ++) {
							Map<String, String> data = new HashMap<String, String>();
							JSONObject jsnObj = jsonArray.getJSONObject(i);
							data.put("finder_item_title", assembleTitle(jsnObj));
							data.put("finder_item_release_date", jsnObj.getString("release_date"));
							data.put("finder_item_telephone", jsnObj.getString("linkman_tel"));
							data.put("finder_item_price_lb", "期望售价：");
							// A null or empty price is shown as the negotiable text rather than
							// left blank.
							if (jsnObj.isNull("price")) {
								data.put("finder_item_price", "面议");
							} else {
								data.put("finder_item_price", "".equals(jsnObj.getString("price")) ? "面议" : jsnObj.getString("price"));
							}
							data.put("finder_item_content_1", "描述：" + jsnObj.getString("truck_describe"));
							if (!jsnObj.isNull("truck_img_1")) {
								data.put("finder_img_url1", jsnObj.getString("truck_img_1"));
							}
							// The record id is stored under "recId" only when the server includes
							// it.
							if (jsnObj.has("rec_id")) {
								data.put("recId", jsnObj.getString("rec_id"));
							}
							datas.add(data);
						}
						// obj is set only on this path; the handler skips list processing when it
						// is null.
						msg.obj = datas;
						bundleData.putBoolean("isSuccess", true);
					}
				}else {
					bundleData.putBoolean("isSuccess", false);
					bundleData.putString("resultMessage", baseRtnMessage.getTalkingErrMessage());
				}
			} catch (Exception e) {
				// Encoding, network and JSON errors all end here with the same fixed message.
				bundleData.putBoolean("isSuccess", false);
				bundleData.putString("resultMessage", "解析网络数据异常，请联系管理人员");
			}
			handler.sendMessage(msg);
		}
		
		/**
		 * Type 0 gives the sell prefix and any other type the buy prefix; if type or truck_model
		 * is missing the error is logged and whatever was appended so far is returned, possibly an
		 * empty string.
		 */
		private String assembleTitle(JSONObject jsnObj) {
			StringBuffer buffer = new StringBuffer();
			try {
				if (jsnObj.getInt("type") == 0) {
					buffer.append("出售二手车：").append(jsnObj.getString("truck_model"));
				} else {
					buffer.append("求购二手车：").append(jsnObj.getString("truck_model"));
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			return buffer.toString();
		}
	}
	
	/**
	 * Sends a buy listing to the server; type=1 is fixed in the URL.
	 */
	private class SecondhandCreator implements Runnable {
		
		private String truckModel;
		
		private String truckDescribe;
		
		private String price;
		
		private String linkmanTel;
		
		public SecondhandCreator(String truckModel, String truckDescribe, String price, String linkmanTel) {
			this.truckModel = truckModel;
			this.truckDescribe = truckDescribe;
			this.price = price;
			this.linkmanTel = linkmanTel;
		}
		
		@Override
		public void run() {
			Message msg = handler.obtainMessage();
			Bundle bundleData = new Bundle();
			msg.setData(bundleData);
			msg.what = CREATE_WHAT;
			try {
				StringBuffer url = new StringBuffer();
				url.append("http://203.0.113.10/salad/createInSecondHand.action?");
				url.append("type=1");
				// Price is optional; a null truckModel or truckDescribe makes URLEncoder.encode
				// throw, which the catch reports as a failure.
				if (price != null) {
					url.append("&price=").append(URLEncoder.encode(price, "UTF-8"));
				}
				if (loginUserId != null) {
					url.append("&userId=").append(loginUserId);
				}
				url.append("&truckModel=").append(URLEncoder.encode(truckModel, "UTF-8"));
				url.append("&truckDescribe=").append(URLEncoder.encode(truckDescribe, "UTF-8"));
				// String.valueOf turns a null telephone into the text null instead of throwing.
				url.append("&linkmanTel=").append(URLEncoder.encode(String.valueOf(linkmanTel), "UTF-8"));
				HTTPostman postman = new HTTPostman(url.toString());
				HTTPostman.BaseRtnMessage baseRtnMessage = postman.doWorkRtnBaseObject();
				if (baseRtnMessage.isTalkingSuccess()) {
					JSONObject jsonObj = new JSONObject(baseRtnMessage.getData());
					// The server's JSON isSuccess flag decides the result, and its message is
					// passed to the handler either way.
					if (jsonObj.getBoolean("isSuccess")) {
						bundleData.putString("resultMessage", jsonObj.getString("message"));
						bundleData.putBoolean("isSuccess", true);
					}else {
						bundleData.putBoolean("isSuccess", false);
						bundleData.putString("resultMessage", jsonObj.getString("message"));
					}
				}else {
					bundleData.putBoolean("isSuccess", false);
					bundleData.putString("resultMessage", baseRtnMessage.getTalkingErrMessage());
				}
			} catch (Exception e) {
				bundleData.putBoolean("isSuccess", false);
				bundleData.putString("resultMessage", "解析网络数据异常，请联系管理人员");
			}
			handler.sendMessage(msg);
		}
	}
	
	/**
	 * Deletes one listing by record id on the server.
	 */
	private class SecondhandDeleter implements Runnable {
		
		private String recId;
		
		public SecondhandDeleter(String recId) {
			this.recId = recId;
		}
		
		@Override
		public void run() {
			Message msg = handler.obtainMessage();
			Bundle bundleData = new Bundle();
			msg.setData(bundleData);
			// Posted as CREATE_WHAT, which the handler treats the same as DELETE_WHAT: success
			// reloads page 1.
			msg.what = CREATE_WHAT;
			try {
				StringBuffer url = new StringBuffer();
				url.append("http://203.0.113.10/salad/deleteMySecondhand.action?");
				// recId is appended without URL encoding.
				url.append("&recId=").append(recId);
				HTTPostman postman = new HTTPostman(url.toString());
				HTTPostman.BaseRtnMessage baseRtnMessage = postman.doWorkRtnBaseObject();
				if (baseRtnMessage.isTalkingSuccess()) {
					JSONObject jsonObj = new JSONObject(baseRtnMessage.getData());
					if (jsonObj.getBoolean("isSuccess")) {
						bundleData.putString("resultMessage", jsonObj.getString("message"));
						bundleData.putBoolean("isSuccess", true);
					}else {
						bundleData.putBoolean("isSuccess", false);
						bundleData.putString("resultMessage", jsonObj.getString("message"));
					}
				}else {
					bundleData.putBoolean("isSuccess", false);
					bundleData.putString("resultMessage", baseRtnMessage.getTalkingErrMessage());
				}
			} catch (Exception e) {
				bundleData.putBoolean("isSuccess", false);
				bundleData.putString("resultMessage", "解析网络数据异常，请联系管理人员");
			}
			handler.sendMessage(msg);
		}
	}
	
	// loadingType 100 replaces the list with the first page, 101 appends the next page
	@SuppressWarnings("unchecked")
	private void processLstDataInfos(List<Map<String, String>> tmpDatas, int loadingType) {
		// Replace mode swaps in the new rows and resets page; append mode adds to the adapter's
		// current list in place and advances page. Other values only notify the adapter.
		if (loadingType == OUT_SECONDHAND) {
			wenbItemLstAdapter.setDatas(tmpDatas);
			page = 1;
			listView.onRefreshNewLoadingComplete();
		} else if (loadingType == IN_SECONDHAND) {
			wenbItemLstAdapter.getDatas().addAll(tmpDatas);
			page ++;
			listView.onRefreshMoreLoadingComplete();
		}
		wenbItemLstAdapter.notifyDataSetChanged();
	}
	
	/**
	 * Static, holding the activity only through a weak reference, so queued messages do not keep a
	 * finished activity alive.
	 */
	private static class MyHandler extends Handler {
		
		private WeakReference<SecondhandInfoActivity> rf;
		
		public MyHandler(SecondhandInfoActivity secondhandInfoActivity) {
			rf = new WeakReference<SecondhandInfoActivity>(secondhandInfoActivity);
		}

		@SuppressWarnings("unchecked")
		@Override
		public void handleMessage(Message msg) {
			// 页面已被回收时不再处理
			if (rf.get() == null) {
				return;
			}
			Bundle bundle = msg.getData();
			if (msg.what == QUERY_WHAT) {
				// On failure the indicator matching resultFlag is closed before the toast, so a
				// failed refresh or load-more does not leave the list spinning.
				if (bundle.getBoolean("isSuccess")) {
					if (msg.obj != null) {
						rf.get().processLstDataInfos((List<Map<String, String>>)msg.obj, bundle.getInt("resultFlag"));
					}
				} else {
					if (bundle.getInt("resultFlag") == OUT_SECONDHAND) {
						rf.get().listView.onRefreshNewLoadingComplete();
					} else {
						rf.get().listView.onRefreshMoreLoadingComplete();
					}
					Toast.makeText(rf.get().myActivity, bundle.getString("resultMessage"), Toast.LENGTH_SHORT).show();
				}
			} else if (msg.what == CREATE_WHAT || msg.what == DELETE_WHAT) {
				 // A successful create or delete reloads page 1; a failure shows the server's
				 // message or the generic error.
				 if (bundle.getBoolean("isSuccess")) {
					 rf.get().loadNewOne();
				 }else {
					 Toast.makeText(rf.get().myActivity, bundle.getString("resultMessage"), Toast.LENGTH_SHORT).show();
				 }
			 }
			super.handleMessage(msg);
		}
		
	}
}
