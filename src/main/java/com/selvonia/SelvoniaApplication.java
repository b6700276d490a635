/*
 * Sets up the shared image loader when the process starts, so that its network image downloads
 * open their connections through HttpProcessor. Those downloads then get the same address
 * rewriting and timeouts as the app's other requests.
 */
package com.selvonia;

import android.app.Application;
import android.content.Context;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.download.BaseImageDownloader;
import com.selvonia.util.HttpProcessor;

import java.io.IOException;
import java.net.HttpURLConnection;

/**
 * 应用入口：初始化图片加载器，图片下载经由HttpProcessor建立连接
 */
public class SelvoniaApplication extends Application {

	@Override
	public void onCreate() {
		super.onCreate();
		ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(this)
				.imageDownloader(new HttpProcessorImageDownloader(this)).build();
		ImageLoader.getInstance().init(config);
	}

	private static class HttpProcessorImageDownloader extends BaseImageDownloader {

		public HttpProcessorImageDownloader(Context context) {
			super(context);
		}

		@Override
		protected HttpURLConnection createConnection(String url, Object extra) throws IOException {
			// The cast holds because assembleGetConnect builds its result with HttpProcessor's
			// open, which returns an HttpURLConnection.
			return (HttpURLConnection) HttpProcessor.assembleGetConnect(url);
		}
	}
}
