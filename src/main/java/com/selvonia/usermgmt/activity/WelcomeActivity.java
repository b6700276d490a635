/*
 * Splash screen that asks the server for the latest version code on a background thread, then acts
 * on the answer on the main thread through MyHandler. If the server's version is no higher than
 * the installed one, or the check fails, it routes to the main screen when a userId is cached, or
 * to login when none is. A first-time user passing a successful check sees the guide screens
 * instead. A higher server version opens a progress dialog while DownloadAPKWorker streams the
 * package to external storage and posts progress and completion messages. On completion, the
 * file's package name and signatures must match the installed app before an install screen opens
 * and the process is killed.
 */
package com.selvonia.usermgmt.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.AlertDialog.Builder;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnClickListener;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.ProgressBar;
import android.widget.Toast;

import cn.jpush.android.api.JPushInterface;

import com.selvonia.R;
import com.selvonia.common.activity.MainActivity;
import com.selvonia.common.activity.MultiScreenActivity;
import com.selvonia.common.util.HTTPostman;
import com.selvonia.common.util.HTTPostman.JsonRtnMessage;
import com.selvonia.util.HttpProcessor;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.net.SocketTimeoutException;
import java.net.URLConnection;
import java.util.Arrays;
import java.util.HashSet;

import org.json.JSONObject;

public class WelcomeActivity extends Activity {

	/**
	 * VERSION_CHECKER and DOWN_LOADING share the value 1 but are read in different places. The
	 * first is checked as msg.what; the second is the "resultMessage" int inside
	 * DOWNLOAD_APK_WORKER messages.
	 */
	private static final int VERSION_CHECKER = 1;
	private static final int DOWN_FINISH = 0;
	private static final int DOWN_LOADING = 1;
	private static final int DOWNLOAD_APK_WORKER = 2;
	private Activity myActivity;
	private MyHandler myHandler;
	private  ProgressBar progressBar;
	private int progress;
	/**
	 * Set on the main thread by the cancel button and checked by the download loop after each
	 * chunk.
	 */
	private boolean cancelUpdate;
	/**
	 * Set by the download thread before it writes the file, and read by installAPK once the finish
	 * message arrives.
	 */
	private String fileSavePath;
	private AlertDialog downLoadDialog;
	/**
	 * Written by the VersionChecker thread before it posts its message; the handler reads it only
	 * after that message arrives.
	 */
	private int appVersion = 0;
	private String userId;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_welcome);
		myActivity = this;
		SharedPreferences preferences=getSharedPreferences("userInfo",Context.MODE_PRIVATE);
		userId = preferences.getString("userId", null);
		myHandler = new MyHandler(this);
		// Every navigation away from this screen happens later, from the handler, once this check
		// reports.
		new Thread(new VersionChecker()).start();
	}
	
	/**
	 * The dialog is created and shown before the worker starts, because the worker dismisses
	 * downLoadDialog when the stream ends.
	 */
	protected void showDownloadDialog() {  
	    AlertDialog.Builder builder = new Builder(myActivity);  
	    builder.setTitle("正在更新");  
	    // 给下载对话框增加进度条  
	    final LayoutInflater inflater = LayoutInflater.from(myActivity);  
	    if (inflater != null) {
			View v = inflater.inflate(R.layout.view_progress, null);
			progressBar = (ProgressBar) v.findViewById(R.id.progress_download);
			builder.setView(v);
			// 取消更新  
			builder.setNegativeButton("取消", new OnClickListener() {  
			    @Override  
			    public void onClick(DialogInterface dialog, int which) {  
			        // Setting the flag first makes the download loop stop after its current chunk.
			        cancelUpdate = true;
			        downLoadDialog.dismiss();
					Intent intent = new Intent();
					// On cancel, a signed-in user goes straight to MainActivity, without the
					// guide-screen check that processAppVersion makes.
					intent.setClass(myActivity, userId != null ? MainActivity.class : LoginActivity.class);
					startActivity(intent);
					overridePendingTransition(android.R.anim.fade_in,android.R.anim.fade_out);
	        		myActivity.finish();
			    }  
			});  
			downLoadDialog = builder.create();  
			downLoadDialog.show();  
			// 下载文件  
			new DownloadAPKWorker().start(); 
		}
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		JPushInterface.onResume(myActivity);
	}

	@Override
	protected void onPause() {
		super.onPause();
		JPushInterface.onPause(myActivity);
	}

    /**
     * Does nothing if the file is missing. A file that fails the signer check is deleted rather
     * than kept for a later attempt.
     */
    private void installAPK() {  
        File apkfile = new File(fileSavePath, "Selvonia.apk");  
        if (!apkfile.exists()) {  
            return;  
        }  
        if (!hasInstalledSigner(apkfile)) {
            apkfile.delete();
            return;
        }
        Intent intent = new Intent(Intent.ACTION_VIEW);  
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);  
        intent.setDataAndType(Uri.parse("file://" + apkfile.toString()), "application/vnd.android.package-archive");  
        myActivity.startActivity(intent);  
        // The app's own process is ended right after the installer is launched.
        android.os.Process.killProcess(android.os.Process.myPid());  
    }  

    /**
     * Returns true only when both packages have signatures, share a package name, and hold equal
     * sets of signatures, with order ignored. Any exception gives false. For example, an archive
     * signed with the installed app's single key passes; one signed with a different key fails.
     */
    private boolean hasInstalledSigner(File apkFile) {
        try {
            PackageManager pm = myActivity.getPackageManager();
            PackageInfo archiveInfo = pm.getPackageArchiveInfo(apkFile.getAbsolutePath(), PackageManager.GET_SIGNATURES);
            PackageInfo installedInfo = pm.getPackageInfo("com.selvonia", PackageManager.GET_SIGNATURES);
            if (archiveInfo == null || archiveInfo.signatures == null || archiveInfo.signatures.length == 0
                    || installedInfo.signatures == null || installedInfo.signatures.length == 0) {
                return false;
            }
            if (!installedInfo.packageName.equals(archiveInfo.packageName)) {
                return false;
            }
            return new HashSet<Signature>(Arrays.asList(archiveInfo.signatures))
                    .equals(new HashSet<Signature>(Arrays.asList(installedInfo.signatures)));
        } catch (Exception e) {
            return false;
        }
    }
    
    private void processAppVersion(){
    	// Stays 1 if the lookup throws, so any server version above 1 still offers the update.
    	int currAppVersion = 1;
        try {
        	currAppVersion = myActivity.getPackageManager(). getPackageInfo("com.selvonia", 0).versionCode;
		} catch (Exception e) {
		}
		// With a server version of 5 and an installed version of 4, the dialog opens; with 4 or
		// less, the user is routed onward.
		if(appVersion > currAppVersion){
			if(!myActivity.isFinishing()){ // 用户已离开时不再弹出更新对话框
				showDownloadDialog();
			}
		}else{
			Intent intent = new Intent();
			if(userId != null ){
				// 未看过引导图片时先显示引导页，引导页结束后进入主页面
				intent.setClass(myActivity, getSharedPreferences("userInfo", Context.MODE_PRIVATE).getBoolean("seeGWPic", false)
						? MainActivity.class : MultiScreenActivity.class);
				startActivity(intent);
				overridePendingTransition(android.R.anim.fade_in,android.R.anim.fade_out);
        	}else{
				intent.setClass(myActivity, LoginActivity.class);
				startActivity(intent);
				overridePendingTransition(android.R.anim.fade_in,android.R.anim.fade_out);
        	}
			myActivity.finish();
		}
    }
	
	/**
	 * Static with a weak reference, so pending messages do not keep the activity alive after it is
	 * gone.
	 */
	private static class MyHandler extends Handler{
		private WeakReference<WelcomeActivity> activityRef;
		
		
		public MyHandler(WelcomeActivity welcomeActivity) {
			super();
			this.activityRef = new WeakReference<WelcomeActivity>(welcomeActivity);
		}

		@Override
		public void handleMessage(Message msg) {
			 // 页面已被回收时不再处理
			 if (activityRef.get() == null) { return; }
			 Bundle bundle=msg.getData();
			 // A failed check skips the version comparison and the guide-screen check, and routes
			 // straight on.
			 if(msg.what == VERSION_CHECKER){
				if(bundle.getBoolean("isSuccess") ){
					activityRef.get().processAppVersion();
				}else{
					Intent intent = new Intent();
	             	if(activityRef.get().userId != null ){
	            		intent.setClass(activityRef.get().myActivity, MainActivity.class);
	            	}else{
	    				intent.setClass(activityRef.get().myActivity, LoginActivity.class);
	            	}
	    			activityRef.get().startActivity(intent);
	    			activityRef.get().overridePendingTransition(android.R.anim.fade_in,android.R.anim.fade_out);
	    			activityRef.get().finish();
				}
			}else if(DOWNLOAD_APK_WORKER == msg.what){
				if(bundle.getBoolean("isSuccess") ){
					// Progress messages move the bar; the finish message shows a toast and then
					// tries the install.
					if(DOWN_LOADING == bundle.getInt("resultMessage") ){
						activityRef.get().progressBar.setProgress(bundle.getInt("resultValue"));
		            }else if(bundle.getInt("resultMessage") == DOWN_FINISH ){
						Toast.makeText(activityRef.get().myActivity, "文件下载完成", Toast.LENGTH_SHORT).show();
						activityRef.get().installAPK();
		            }
				}else{
					Toast.makeText(activityRef.get().myActivity, bundle.getString("resultMessage"), Toast.LENGTH_SHORT).show();
				}
			}
			super.handleMessage(msg);
	    }

		
	}
	
	private class VersionChecker implements Runnable{
		@Override
		public void run() {
			// Exactly one VERSION_CHECKER message is posted per check, whatever the outcome.
			Message msg = myHandler.obtainMessage();
			Bundle bundleData = new Bundle();
			msg.what=VERSION_CHECKER;
			msg.setData(bundleData);
			HTTPostman postman = new HTTPostman("http://203.0.113.1/checkeAppVersion.action");
			JsonRtnMessage rtnMessage = postman.doWorkRtnJsonObject();
			try {
				if(rtnMessage.isTalkingSuccess() ){
					JSONObject jsnData = rtnMessage.getData();
					// A reply without "appVersion" throws a JSONException, which is caught below
					// and reported as a failure, so the user is routed onward.
					appVersion = jsnData.getInt("appVersion");
					bundleData.putBoolean("isSuccess", rtnMessage.isTalkingSuccess());
				}else{
					bundleData.putBoolean("isSuccess", rtnMessage.isTalkingSuccess());
					bundleData.putString("resultMessage", rtnMessage.getTalkingErrMessage());
				}
			} catch (Exception e) {
				bundleData.putBoolean("isSuccess",false);
				bundleData.putString("resultMessage", "返回数据异常，请联系客户人员");
			}
			myHandler.sendMessage(msg);
		}
		
	}
	
	private class DownloadAPKWorker extends Thread{
		
		@Override
		public void run() {
			Bundle bundleData = new Bundle(); 
            FileOutputStream fos = null;
            InputStream is = null;
            try {
            	// When external storage is not mounted, nothing is downloaded, bundleData stays
            	// empty and no message is sent.
            	if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)){
            		 String sdpath = Environment.getExternalStorageDirectory() + "/";  
            		 fileSavePath = sdpath + "download"; 
	                 String appPath = "http://203.0.113.1/transport/Selvonia.apk";
	                 URLConnection connection = HttpProcessor.assembleGetConnect(appPath);
		             int  length = connection.getContentLength();  
	                 is = connection.getInputStream();  
	                 File file = new File(fileSavePath);  
	                 if (!file.exists()) {  
	                     file.mkdir();  
	                 } 
	                 File apkFile = new File(fileSavePath, "Selvonia.apk");;  
					 fos = new FileOutputStream(apkFile);
	                 int count = 0;  
	                 // A 2,000,000-byte file gets a 100,000-byte buffer, about twenty full reads.
	                 // A 10,000-byte file, or an unknown length of -1, gets 1024 bytes.
	                 byte[] buf = new byte[Math.max(length/20, 1024)];  // 长度未知或文件很小时也要能读  
	                 do {
	                	 // A new message is obtained for each chunk, because a message that has
	                	 // been sent cannot be sent again.
	                	 Message msg = myHandler.obtainMessage();
	                	 msg.what=DOWNLOAD_APK_WORKER;
	                	 Bundle bundle = new Bundle();
	                	 bundle.putString("resultFlag", "DownloadAPKWorker");
	                	 msg.setData(bundle);
	                     int numread = is.read(buf);  
	                     count += numread;  
	                     // For example, 500,000 bytes read of 2,000,000 gives 25.
	                     progress = (int) (((float) count / length) * 100);  
	                     // read returns -1 at the end of the stream. That ends the loop with a
	                     // DOWN_FINISH message and closes the dialog.
	                     if (numread <= 0) {
	                    	 	downLoadDialog.dismiss();
	                    	 	bundle.putInt("resultMessage",DOWN_FINISH);
	                           	bundle.putBoolean("isSuccess", true);
	                            myHandler.sendMessage(msg);
	                            break; 
	                     }
	                     bundle.putInt("resultValue",progress);
	                     bundle.putInt("resultMessage", DOWN_LOADING);
	                     bundle.putBoolean("isSuccess", true);
	                     // The progress message is posted before its chunk is written to the file.
	                     myHandler.sendMessage(msg);
	                     fos.write(buf, 0, numread);  
	                 } while (!cancelUpdate); 
	                 
            	}
            } catch (SocketTimeoutException e) { 
    			// Each catch fills bundleData, and the check after the finally block turns it into
    			// an error message.
    			bundleData.putBoolean("isSuccess",false);
    			bundleData.putString("resultMessage",myActivity.getResources().getString(R.string.network_timeout));
	         }catch (IOException e) { 
	        	 bundleData.putBoolean("isSuccess",false);
	        	 bundleData.putString("resultMessage",myActivity.getResources().getString(R.string.network_exception));
	         }catch (Exception e) {
	        	 bundleData.putBoolean("isSuccess",false);
	        	 bundleData.putString("resultMessage",myActivity.getResources().getString(R.string.network_process_exception));
	         }finally{
	                // Both streams are closed on every path, and a close failure is only printed.
	                if (fos != null) {  
	                	try {
			         		fos.close();
			     		} catch (IOException e) {
			     			e.printStackTrace();
			     		}  
	                } 
	                if (is != null) { 
	                	try {
			         		is.close();
			     		} catch (IOException e) {
			     			e.printStackTrace();
			     		}  
	                } 
	         }
            // report a failed download to the handler
            if (!bundleData.isEmpty()) {
            	// Only the catch blocks fill bundleData, so a finished or cancelled download sends
            	// nothing here.
            	Message errMsg = myHandler.obtainMessage();
            	errMsg.what = DOWNLOAD_APK_WORKER;
            	errMsg.setData(bundleData);
            	myHandler.sendMessage(errMsg);
            }
		 }
	 }

}
