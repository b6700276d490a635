/*
 * Lets the user choose an image from the gallery or take one with the camera, previews it, and
 * uploads it on a worker thread, finishing with a success result when the server accepts it.
 * onCreate reads the saved user id and the title, image path and category from the launching
 * intent, wires the click handlers, and keeps the upload button disabled until onActivityResult
 * has put a bitmap in photoBitmap. UploadFileProcessor compresses that bitmap, posts it with the
 * user id and category, and packs the outcome into a Message. MyHandler receives it on the main
 * thread, hides the loading view, and either sets the result and finishes or shows the message in
 * a toast.
 */
package com.selvonia.auth.activity;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.selvonia.R;
import com.selvonia.common.util.ImageUtil;
import com.selvonia.common.util.LoadingViewCreator;
import com.selvonia.common.view.TitleView;
import com.selvonia.entity.RtnMessage;
import com.selvonia.entity.UploadFileEntity;
import com.selvonia.util.HttpProcessor;
import com.selvonia.util.constant.Constant;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.lang.ref.WeakReference;

import org.json.JSONObject;

/**
 * 上传图片
 * 
 */
public class PictureSimpleUploadActivity extends Activity{
	/**
	 * Intent extra keys read in onCreate: the screen title, the relative path of an image already
	 * uploaded, and the category sent with the upload.
	 */
	public static final String TITLE = "title";
	public static final String IMAGE_URL = "image_url";
	public static final String ATT_CATEGORY = "attCategory";
	/** 执行照片上传 */
	private static final int UPLOAD_IMAGE = 1;
	
	/**
	 * Target size in pixels passed to ImageUtil.calculateInSampleSize, so gallery images are
	 * decoded scaled down rather than at full resolution.
	 */
	private static final int REQ_HEIGHT = 128;
	private static final int REQ_WIDTH = 128;
	
	/** 本Activity */
	private Activity myActivity;
	/** 本Handler */
	private MyHandler myHandler;
	/** 调度生成等待页 */
	private LoadingViewCreator creator;
	/** 上传图片按钮 */
	private Button todoBtn;
	/**
	 * Read from the "userInfo" preferences, so it is null if no user id was saved; it is sent
	 * unchanged with the upload.
	 */
	private String userId;
	
	/** 上传的图标 */
	private ImageView headImageView;
	
	private String imageUrl;
	
	/**
	 * Appended to the upload URL as the attCategory query parameter; a null extra is appended as
	 * the text "null".
	 */
	private String attCategory;
	
	/** 照片上传时，首先保存图片的二进制 */
	private Bitmap photoBitmap;
	/** 相册控件点击 */
	private static final int PHOTO_PICKED_WITH_DATA = 1;
	/** 相机控件点击 */
	private static final int CAMERA_WITH_DATA = 3023;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		myActivity = this;
		// Created on the main thread, so the handler's default constructor binds it to the main
		// looper and handleMessage can touch views.
		myHandler = new MyHandler(this);
		creator = new LoadingViewCreator(myActivity);
		// requestWindowFeature has to be called before setContentView, or the framework throws.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_common_simple_pic_btn);
		DisplayMetrics dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);
		SharedPreferences msharedPreferences =  myActivity.getSharedPreferences("userInfo", Context.MODE_PRIVATE);
		userId = msharedPreferences.getString("userId", null);
		
		String title = this.getIntent().getStringExtra(TITLE);
		imageUrl = this.getIntent().getStringExtra(IMAGE_URL);
		attCategory = this.getIntent().getStringExtra(ATT_CATEGORY);
		
		TitleView mTitle = (TitleView) findViewById(R.id.title);
		mTitle.setTitle(title);
		mTitle.setLeftButton("用户中心", new TitleView.OnLeftButtonClickListener() {
			@Override
			public void onClick(View button) {
				myActivity.finish();
			}
		});
		//上传图片
		todoBtn = (Button) findViewById(R.id.common_todo_btn);
		todoBtn.setText("上传图片");
		todoBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				// The loading view is hidden only when MyHandler receives the UPLOAD_IMAGE
				// message.
				creator.showLoadingView();
				new Thread(new UploadFileProcessor()).start();
			}
		});
		// Stays disabled until onActivityResult has a bitmap to upload.
		todoBtn.setEnabled(false);
		
		headImageView = (ImageView)findViewById(R.id.head_pic);
		// imageUrl is a path relative to the image host, and ImageLoader fetches and shows it
		// asynchronously.
		if (imageUrl != null) { // 显示已上传的图片
			ImageLoader.getInstance().displayImage("http://203.0.113.10/" + imageUrl, headImageView);
		}
		headImageView.setOnClickListener(new OnClickListener()
        {
            public void onClick(View v)
            {
            	//点击图片上传照片
            	doPickPhotoFromGallery();
            }
        });

        //相册
        LinearLayout albumLL = (LinearLayout)findViewById(R.id.album_modular);
        albumLL.setOnClickListener(new OnClickListener()
        {
            public void onClick(View v)
            {
            	//相册
            	doPickPhotoFromGallery();
            }
        });
        //照相机
        LinearLayout cameraLL = (LinearLayout)findViewById(R.id.camera_modular);
        cameraLL.setOnClickListener(new OnClickListener()
        {
            public void onClick(View v)
            {
            	//照相机
            	takePicture();
            }
        });
	}

	/**
	 * 开启照相机，可以拍照
	 */
	private void takePicture()
    {
        // No output URI is given, so the camera app returns a small thumbnail bitmap in the "data"
        // extra, which the CAMERA_WITH_DATA branch reads.
        Intent intent = new Intent("android.media.action.IMAGE_CAPTURE", null);
        startActivityForResult(intent, CAMERA_WITH_DATA);
    }
	
	/**
	 * 从相册中获取照片
	 */
	private void doPickPhotoFromGallery()
    {
        // ActivityNotFoundException is caught so that a device without a gallery picker shows a
        // toast instead of crashing.
        try {
            Intent intent = new  Intent(Intent.ACTION_PICK,android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI) ;
            startActivityForResult(intent, PHOTO_PICKED_WITH_DATA);
        } catch(ActivityNotFoundException e){
            Toast.makeText(this, "调用照片图库异常，请检查您的设备", Toast.LENGTH_LONG).show();
        }
    }
	
	@Override  
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {  
        // A cancelled pick leaves the previous bitmap and the button state as they were.
        if (resultCode == RESULT_OK) {  
            switch (requestCode) {  
            	case PHOTO_PICKED_WITH_DATA:
            	{
            		 // The gallery returns a content URI, and its DATA column gives the file path.
            		 // The path stays null if the cursor is null or empty.
            		 Uri selectedImage = data.getData();
                     String[] filePathColumn = { MediaStore.Images.Media.DATA };
                     Cursor cursor = getContentResolver().query(selectedImage, filePathColumn,  
                             null, null, null);
                     String picturePath = null;
                     if (cursor != null && cursor.moveToFirst()) {
                         int columnIndex = cursor.getColumnIndex(filePathColumn[0]);     
                         picturePath = cursor.getString(columnIndex); 
                     }
                     if (cursor != null) {
                         cursor.close();
                     }
					
					BitmapFactory.Options options = new BitmapFactory.Options();  
	                // This first decode only fills outWidth and outHeight without allocating
	                // pixels, so the sample size can be worked out before the real decode.
	                options.inJustDecodeBounds = true;  
	                BitmapFactory.decodeFile(picturePath, options);  
	                // Calculate inSampleSize  
	                options.inSampleSize = ImageUtil.calculateInSampleSize(options, REQ_WIDTH, REQ_HEIGHT);  
	                // Decode bitmap with inSampleSize set  
	                options.inJustDecodeBounds = false;  
					// The second decode applies the sample size, so an inSampleSize of 4 turns a
					// 1024x768 image into 256x192. decodeFile returns null for a null or
					// unreadable path, and the next lines then keep the button disabled.
					photoBitmap = BitmapFactory.decodeFile(picturePath, options);
		        	headImageView.setImageBitmap(photoBitmap);
		        	todoBtn.setEnabled(photoBitmap != null); // 图片读不出时不能上传
            	}
        		break;
                case CAMERA_WITH_DATA:
                {
                	// Holds the thumbnail bitmap from the camera's "data" extra.
                	photoBitmap = (Bitmap) data.getExtras().get("data");
                	headImageView.setImageBitmap(photoBitmap);
                	todoBtn.setEnabled(true);
                }
                break; 
            }                
        }  
    }  
	
	/**
	 * 在后台线程中上传图片，结果交给Handler处理
	 *
	 */
	private class UploadFileProcessor implements Runnable {
		@Override
		public void run() {
			// When there is no bitmap, the runnable returns without posting any message.
			if(photoBitmap != null) {
				Message msg = myHandler.obtainMessage();
				Bundle bundle = new Bundle();
				// The message and bundle are built before the try block, so a message is still
				// sent when the upload throws.
				msg.what = UPLOAD_IMAGE;
				msg.setData(bundle);
				ByteArrayOutputStream baos = null;
				try {
					baos = new ByteArrayOutputStream();
					photoBitmap.compress(Bitmap.CompressFormat.PNG, 70, baos);
					byte[] uploadFileInfos = baos.toByteArray();
					/**组装URL*/
					StringBuffer url = new StringBuffer();
					url.append("http://203.0.113.1/uploadAuthImage.action?attCategory=").append(attCategory);
					//调用http协议的工具类，完成上传
					UploadFileEntity ufe = new UploadFileEntity();
					ufe.setUserId(userId);
					ufe.setFile(uploadFileInfos);
					ufe.setFileLb("uploadImage");
					ufe.setFileName("upload.png");
					ufe.setFileNameLb("uploadImageFileName");
					ufe.setUrl(url.toString());
					// Only a result the transport reports as successful is parsed as JSON.
					// Otherwise the bundle gets no isSuccess key, which MyHandler reads as false.
					RtnMessage rtnMsg = HttpProcessor.assembleUploadPicConnect(ufe);
					if(rtnMsg.getIsSuccess()){
						JSONObject userJObj = new JSONObject(rtnMsg.getRtnObj().toString());
						if(userJObj != null)
						{
							// The server's message is copied only on failure, while isSuccess is
							// stored whenever the JSON is parsed.
							if(!userJObj.getBoolean("isSuccess"))
							{
								bundle.putString("resultMessage", userJObj.getString("message"));
							}
							bundle.putBoolean("isSuccess", userJObj.getBoolean("isSuccess"));
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
					// Any exception, including a JSON parse error or a missing key, is reported
					// with the network exception string.
					bundle.putString("resultMessage", myActivity.getString(R.string.network_exception));
				} finally {
					if (baos != null) {
						try {
							baos.close();
						} catch (IOException e) {
							e.printStackTrace();
						}
					}
				}
				// Sent from the worker thread; handleMessage then runs on the main thread.
				myHandler.sendMessage(msg);
			}
		}
	}

	
	static class MyHandler extends Handler
	{
		/**
		 * A weak reference, so a pending message does not keep a finished activity alive.
		 */
		private final WeakReference<PictureSimpleUploadActivity> rf;
		
		public MyHandler(PictureSimpleUploadActivity pictureSimpleUploadActivity){
			rf = new WeakReference<PictureSimpleUploadActivity>(pictureSimpleUploadActivity);
		}
		
		/**
		 * 异步提交执行结束后，显示执行结果
		 * 
		 */
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			// 页面已被回收时不再处理
			if (rf.get() == null) { return; }
			switch (msg.what) {
				case UPLOAD_IMAGE:
				{
					rf.get().creator.hideLoadingView();
					Bundle bundle = msg.getData();
					// getBoolean returns false when the key is absent, so a transport failure or
					// an exception takes the toast branch.
					if(bundle.getBoolean("isSuccess")){
						// Returns Constant.SUCCESS as the result code to the activity that started
						// this one.
						rf.get().setResult(Constant.SUCCESS);
						rf.get().myActivity.finish();
					}else{
						Toast.makeText(rf.get().myActivity, bundle.getString("resultMessage"), Toast.LENGTH_LONG).show();
					}
				}
				break;
			}
		}
	}
}
