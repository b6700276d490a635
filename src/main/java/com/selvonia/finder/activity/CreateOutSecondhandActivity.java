/*
 * Posts a used-truck sale. The user fills in the model, a description, an optional price and an
 * 11-character phone number, may pick one photo from the gallery, and taps publish. A gallery pick
 * goes through onActivityResult, which decodes a downscaled bitmap into photoBitmap. Publishing
 * validates the fields, shows the loading view and starts OutSecondhandCreator on a new thread.
 * That thread sends the data with or without the photo and posts its outcome as a Message to
 * UpdateHandler. On the main thread the handler hides the loading view, then either finishes with
 * a success result or shows the error text.
 */
package com.selvonia.finder.activity;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.selvonia.R;
import com.selvonia.common.util.HTTPostman;
import com.selvonia.common.util.ImageUtil;
import com.selvonia.common.util.LoadingViewCreator;
import com.selvonia.common.view.TitleView;
import com.selvonia.entity.RtnMessage;
import com.selvonia.entity.UploadFileEntity;
import com.selvonia.util.HttpProcessor;
import com.selvonia.util.constant.Constant;

import java.io.ByteArrayOutputStream;
import java.lang.ref.WeakReference;

import org.json.JSONObject;

public class CreateOutSecondhandActivity extends Activity {

	private TitleView titleView; // 头部标题控件
	private EditText itemTitleET; // 标题编辑控件
	private EditText contentET; // 内容编辑控件
	private EditText priceET; // 价格编辑控件
	private EditText telephoneET;// 联系方式编辑控件

	/**
	 * Request code passed to startActivityForResult and matched in onActivityResult to recognise
	 * the reply from the gallery.
	 */
	private static final int PHOTO_PICKED_WITH_DATA = 1;
	/**
	 * Target size handed to ImageUtil.calculateInSampleSize, so the picked photo is decoded at
	 * reduced resolution rather than full size.
	 */
	private static final int REQ_WIDTH = 400;
	private static final int REQ_HEIGHT = 400;

	private CreateOutSecondhandActivity myActivity; // 页面自身
	private String userId; // 当前用户Id
	private LoadingViewCreator creator; // 加载页面帮助对象
	private Bitmap photoBitmap; // 图片信息
	private ImageView truckIV; // 显示图片信息
	/**
	 * Created in onCreate on the main thread, so outcomes posted from the upload thread are
	 * handled on the thread that may touch views.
	 */
	private UpdateHandler myHandler;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		myActivity = this;
		myHandler = new UpdateHandler(myActivity);

		creator = new LoadingViewCreator(myActivity);
		// 去掉系统标题
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		// 初始化界面
		setContentView(R.layout.activity_create_out_secondhand);
		// 设置标题
		titleView = (TitleView) findViewById(R.id.title);
		titleView.setTitle("发布出售信息");
		titleView.setLeftButton("返回", new TitleView.OnLeftButtonClickListener() {
			@Override
			public void onClick(View button) {
				// 关闭画面
				myActivity.finish();
			}
		});
		
		// Read once here, then placed both in the request URL and in the upload entity; null when
		// the preferences hold no userId entry.
		userId = myActivity.getSharedPreferences("userInfo", Context.MODE_PRIVATE).getString("userId", null);
		// 初始化商品标题编辑控件
		TextView itemTitleLBTV = (TextView) findViewById(R.id.wenb_item_title_lb);
		itemTitleLBTV.setText("品牌型号");
		itemTitleET = (EditText) findViewById(R.id.wenb_item_title);
		itemTitleET.setHint("请输入品牌型号，如：东风福瑞卡");
		// 初始化商品内容编辑控件
		TextView contentLBTV = (TextView) findViewById(R.id.wenb_item_content_1_lb);
		contentLBTV.setText("车辆描述");
		contentET = (EditText) findViewById(R.id.wenb_item_content_1);
		contentET.setHint("简要描述，如：行驶里程，发动机马力等");
		// 初始化商品价格编辑控件
		TextView priceLBTV = (TextView) findViewById(R.id.wenb_item_price_lb);
		priceLBTV.setText("意向价格");
		priceET = (EditText) findViewById(R.id.wenb_item_price);
		priceET.setHint("不填写默认为面议");
		// 初始化联系方式编辑控件
		TextView telephoneLBTV = (TextView) findViewById(R.id.wenb_item_telephone_lb);
		telephoneLBTV.setText("联系电话");
		telephoneET = (EditText) findViewById(R.id.wenb_item_telephone);
		telephoneET.setHint("请输入联系电话");
		// 初始化图片信息
		truckIV = (ImageView) findViewById(R.id.truck_img);
		truckIV.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// 选取车辆图片信息
				doPickPhotoFromGallery();
			}
		});
		// 确定按钮点击事件
		Button commonTodoBtn = (Button) findViewById(R.id.common_todo_btn);
		commonTodoBtn.setText(R.string.btnPublishIm);
		commonTodoBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// 获取并验证信息
				String titleStr = itemTitleET.getText().toString();// 标题文本
				// Validation stops at the first failing field, shows a toast and sends nothing;
				// the model must be 1 to 15 characters, so a 16-character model is rejected.
				if (titleStr.equals("")) {
					Toast.makeText(myActivity, "请输入品牌型号", Toast.LENGTH_LONG)
							.show();
					return;
				} else if (titleStr.length() > 15) {
					Toast.makeText(myActivity, "品牌型号不能超过15个字",
							Toast.LENGTH_LONG).show();
					return;
				}
				// 获取要说内容文本
				String intrStr = contentET.getText().toString();
				// The description must be 1 to 50 characters.
				if (intrStr.equals("")) {
					Toast.makeText(myActivity, "请输入车辆描述",
							Toast.LENGTH_LONG).show();
					return;
				} else if (intrStr.length() > 50) {
					Toast.makeText(myActivity, "车辆描述不能超过50个字",
							Toast.LENGTH_LONG).show();
					return;
				}
				// 获取联系方式文本
				String telephoneStr = telephoneET.getText().toString();
				// Only the character count is checked, so any 11-character text passes, whether or
				// not it is all digits.
				if (telephoneStr.equals("")) {
					Toast.makeText(myActivity, "请您的输入联系手机号",
							Toast.LENGTH_LONG).show();
					return;
				} else if (telephoneStr.length() != 11) {
					Toast.makeText(myActivity, "请您的输入正确的手机号",
							Toast.LENGTH_LONG).show();
					return;
				}
				// 获取价格
				String priceStr = priceET.getText().toString();
				// An empty price becomes null, and the price parameter is then left out of the
				// request, matching the hint that a blank price means negotiable.
				if("".equals(priceStr)){
					priceStr = null;
				}
				
				// The loading view stays up until UpdateHandler receives the worker thread's
				// message and hides it.
				creator.showLoadingView();
				new Thread(new OutSecondhandCreator(titleStr, intrStr, priceStr,
						telephoneStr)).start();
			}
		});
	}

	/**
	 * 调用系统相册选取图片
	 */
	protected void doPickPhotoFromGallery() {
		// If no app can handle ACTION_PICK on the external image store, startActivityForResult
		// throws ActivityNotFoundException and a toast is shown instead.
		try {
			Intent intent = new Intent(Intent.ACTION_PICK,
					MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
			startActivityForResult(intent, PHOTO_PICKED_WITH_DATA);
		} catch (ActivityNotFoundException e) {
			Toast.makeText(this, "调用照片图库异常，请检查您的设备", Toast.LENGTH_LONG)
					.show();
		}
	}

	/**
	 * Activity响应事件
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// 图片获取响应
		if (resultCode == RESULT_OK) {
			// A cancelled pick, or any result other than RESULT_OK, leaves the current photo
			// unchanged.
			switch (requestCode) {
			case PHOTO_PICKED_WITH_DATA:
				Uri selectedImage = data.getData();
				String[] filePathColumn = { MediaStore.Images.Media.DATA };
				// The content URI is resolved to a file path through the MediaStore DATA column,
				// because BitmapFactory.decodeFile needs a path.
				Cursor cursor = getContentResolver().query(selectedImage,
						filePathColumn, null, null, null);
				String picturePath = null;
				// The path stays null when the cursor is null, is empty or lacks the DATA column;
				// the cursor is closed in every case.
				if (cursor != null && cursor.moveToFirst()) {
					int columnIndex = cursor.getColumnIndex(filePathColumn[0]);
					picturePath = columnIndex < 0 ? null : cursor.getString(columnIndex);
				}
				if (cursor != null) {
					cursor.close();
				}
				if (picturePath == null) {
					break; // 取不到图片路径时不更换图片
				}
				// 解析图片信息
				BitmapFactory.Options options = new BitmapFactory.Options();
				// This first pass only fills outWidth and outHeight and allocates no pixels, so
				// the sample size can be computed from the real dimensions before the actual
				// decode.
				options.inJustDecodeBounds = true;
				BitmapFactory.decodeFile(picturePath, options);
				options.inSampleSize = ImageUtil.calculateInSampleSize(options,
						REQ_WIDTH, REQ_HEIGHT);
				// Must be reset before the second decode; otherwise decodeFile would again return
				// only the bounds and no bitmap.
				options.inJustDecodeBounds = false;
				photoBitmap = BitmapFactory.decodeFile(picturePath, options);
				truckIV.setImageBitmap(photoBitmap);
				break;
			}
		}
	}

	/**
	 * 创建出售信息完成，返回调用画面
	 */
	private void finishCreate() {
		// Constant.SUCCESS is returned as the result code so that the launching screen can
		// recognise a successful post in its onActivityResult.
		setResult(Constant.SUCCESS.intValue()); // 返回调用画面
		myActivity.finish(); // 关闭画面
	}

	/**
	 * 创建后台线程，上传出售信息
	 */
	private class OutSecondhandCreator implements Runnable {
		private String title; // 标题
		private String content; // 内容
		private String price; // 价格
		private String telephone; // 联系方式
		private byte[] uploadFileInfos; // 上传图片信息

		public OutSecondhandCreator(String title, String content,
				String price, String telephone) {
			this.title = title;
			this.content = content;
			this.price = price;
			this.telephone = telephone;
		}

		@Override
		public void run() {
			// Runs off the main thread. The Bundle is attached up front, so every path below,
			// including the catch, only fills in isSuccess and resultMessage before the single
			// sendMessage at the end.
			Message msg = myHandler.obtainMessage();
			Bundle bundleData = new Bundle();
			msg.setData(bundleData);
			
			try {
				// 解析图片信息
				if (photoBitmap != null) {
					ByteArrayOutputStream baos = new ByteArrayOutputStream();
					photoBitmap.compress(Bitmap.CompressFormat.PNG, 70, baos);
					uploadFileInfos = baos.toByteArray();
					// 调用带图片附件的接口
					StringBuffer url = new StringBuffer();
					// Each field value goes through Uri.encode, so spaces, ampersands or Chinese
					// text typed into the form cannot break the query string.
					url.append("http://203.0.113.10/salad/createOutSecondHand4MB.action?");
					url.append("type=0");
					if (price != null){
						url.append("&price=").append(Uri.encode(price));
					}
					url.append("&userId=").append(Uri.encode(userId));
					url.append("&truckModel=").append(Uri.encode(title)).append(
							"&truckDescribe=").append(Uri.encode(content));
					url.append("&linkmanTel=").append(Uri.encode(telephone));

					// The upload entity carries the same query URL together with the image bytes,
					// sent under the form field name truckImg1File.
					UploadFileEntity ufe = new UploadFileEntity();
					ufe.setUserId(userId);
					ufe.setFile(uploadFileInfos);
					ufe.setFileLb("truckImg1File");
					ufe.setFileName("uploadFileName");
					ufe.setFileNameLb("uploadFileName.png");
					ufe.setUrl(url.toString());

					RtnMessage rtnMsg = HttpProcessor
							.assembleUploadPicConnect(ufe);
					// In this branch success is taken from the RtnMessage returned by
					// HttpProcessor.
					if (rtnMsg.getIsSuccess()) {
						bundleData.putBoolean("isSuccess", true);
					} else {
						bundleData.putBoolean("isSuccess", false);
					}
					
				} else {
					// 调用无图片附件的接口
					StringBuffer url = new StringBuffer();
					url.append("http://203.0.113.10/salad/createOutSecondHand4MB.action?");
					url.append("type=0");
					if (price != null){
						url.append("&price=").append(Uri.encode(price));
					}
					url.append("&userId=").append(Uri.encode(userId));
					url.append("&truckModel=").append(Uri.encode(title)).append(
							"&truckDescribe=").append(Uri.encode(content));
					url.append("&linkmanTel=").append(Uri.encode(telephone));
					// 调用创建出售信息接口
					HTTPostman postman = new HTTPostman(url.toString());
					HTTPostman.BaseRtnMessage baseRtnMessage = postman
							.doWorkRtnBaseObject();

					// Failure is checked at two levels: a false isTalkingSuccess means the
					// exchange itself failed and its error text is shown; otherwise the reply is
					// parsed as JSON, whose isSuccess flag decides, with the server's message
					// shown when it is false.
					if (baseRtnMessage.isTalkingSuccess()) {
						JSONObject jsonObj = new JSONObject(baseRtnMessage
								.getData());
						if (jsonObj.getBoolean("isSuccess")) {
							bundleData.putBoolean("isSuccess", true);
						} else {
							bundleData.putString("resultMessage", jsonObj
									.getString("message"));
							bundleData.putBoolean("isSuccess", false);
						}
					} else {
						bundleData.putBoolean("isSuccess", false);
						bundleData.putString("resultMessage", baseRtnMessage.getTalkingErrMessage());
					}
				}
			} catch (Exception e) {
				// Any exception, such as malformed JSON or a missing isSuccess key, ends as a
				// failure with a generic message.
				bundleData.putBoolean("isSuccess", false);
				bundleData.putString("resultMessage","解析网络数据异常，请联系管理人员");
			}
			// The outcome is posted rather than applied here, because this code runs on the
			// background thread and views must be changed on the main thread.
			myHandler.sendMessage(msg);
		}
	}
	
	/**
	 * Static, and holding the activity only through a WeakReference, so a queued message does not
	 * keep a finished activity reachable.
	 */
	private static class UpdateHandler extends Handler{
		private WeakReference<CreateOutSecondhandActivity> rf;
		
		public UpdateHandler(CreateOutSecondhandActivity createOutSecondhandActivity) {
			rf = new WeakReference<CreateOutSecondhandActivity>(createOutSecondhandActivity);
		}
		
		@Override
		public void handleMessage(Message msg) {
			// 页面已被回收时不再处理
			if (rf.get() == null) {
				return;
			}
			Bundle bundle = msg.getData();
			rf.get().creator.hideLoadingView();

			// Success finishes with the result code; any other outcome keeps the form open so the
			// user can correct it and resubmit.
			if (bundle.getBoolean("isSuccess")) {
				rf.get().finishCreate(); // 完成出售信息创建
			} else {
				Toast.makeText(rf.get().myActivity, bundle.getString("resultMessage"), Toast.LENGTH_SHORT).show(); // 提示信息某些异常
			}
			super.handleMessage(msg);
		}
	}
}
