/*
 * Animates a loading bird: a background Runnable cycles three bitmaps and moves a horizontal
 * offset every 100 ms, then postInvalidate makes onDraw paint that frame on the UI thread.
 * startLoading reads height and the loop reads width, so set both first; stopAnimate clears the
 * shared flag that ends the loop.
 */
package com.selvonia.common.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.View;

import com.selvonia.R;

/**
 * 读取中
 */
public class LoadingView extends View {
	private int dx = 0;
	private int width = 300;
	private int height = 200;
	private int birdTop = 5;
	private boolean isLoading = true;
	
	private View myView = this;
	private Bitmap bird1Bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.loading_1);
	private Bitmap bird2Bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.loading_2);
	private Bitmap bird3Bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.loading_3);
	private Bitmap currBitmap;

	public LoadingView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		if (currBitmap != null) {
			canvas.drawBitmap(currBitmap, dx + 0, birdTop, null);
		}
	}
	
	public void startLoading(){
		// Centres the bitmap for an 80-pixel-tall frame: with the default height 200, the top is
		// (200-80)/2 = 60.
		this.birdTop = (height-80)/2;
		this.isLoading = true;
		Engineer engineer = new Engineer();
		// Every call starts another thread, which runs until stopAnimate.
		new Thread(engineer).start();
	}
	
	public void stopAnimate(){
		this.isLoading = false;
	}
	
	public void setWidth(int width){
		this.width = width;
	}

	public void setHeight(int height){
		this.height = height;
	}
	
	private class Engineer implements Runnable{
		int bitmapIndex = 0;
		@Override
		public void run() {
			while (isLoading) {
				switch (bitmapIndex) {
				case 0:
					currBitmap = bird1Bitmap;
					bitmapIndex++;
					break;
				case 1:
					currBitmap = bird2Bitmap;
					bitmapIndex++;
					break;
				case 2:
					currBitmap = bird3Bitmap;
					bitmapIndex = 0;
					break;
				}
				
				// The offset grows by 15 each tick until it reaches width, then wraps: with width
				// 300 it goes 0, 15, …, 300, then back to 0.
				if (dx < width) {
					dx += 15;
				} else {
					dx = 0;
				}
				
				try {
					Thread.sleep(100);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				myView.postInvalidate();
			}
		}
		
	}

}
