/*
 * Static bitmap helpers: one picks a power-of-two subsampling factor from image bounds read
 * beforehand, and the other copies a drawable into a new ARGB bitmap with rounded corners.
 */
package com.selvonia.common.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

/**
 * 图片处理工具类
 */
public class ImageUtil {

	/**
	 * 计算图片的缩放比例（2的幂），缩放后宽高都不小于要求的宽高
	 */
	public static int calculateInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight) {
		int inSampleSize = 1;
		// Unknown or zero bounds return 1, meaning no subsampling.
		if (options.outWidth <= 0 || options.outHeight <= 0) {
			return inSampleSize;
		}
		// Doubles while the next halving still meets both targets. For 4000x3000 with a 1000x700
		// target, 2000x1500 passes, 1000x750 passes and 500x375 fails, giving 4.
		while ((options.outWidth / (inSampleSize * 2)) >= reqWidth
				&& (options.outHeight / (inSampleSize * 2)) >= reqHeight) {
			inSampleSize *= 2;
		}
		return inSampleSize;
	}

	/**
	 * 把图片转为圆角图片
	 */
	public static Bitmap toRoundCorner(Drawable drawable, int pixels) {
		if (drawable == null) {
			return null;
		}
		Bitmap bitmap;
		if (drawable instanceof BitmapDrawable) {
			bitmap = ((BitmapDrawable) drawable).getBitmap();
		} else {
			// Drawables that are not bitmaps are drawn at their intrinsic size, clamped to at
			// least 1x1 because plain colors report -1.
			bitmap = Bitmap.createBitmap(Math.max(drawable.getIntrinsicWidth(), 1),
					Math.max(drawable.getIntrinsicHeight(), 1), Bitmap.Config.ARGB_8888);
			Canvas canvas = new Canvas(bitmap);
			drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
			drawable.draw(canvas);
		}
		Bitmap output = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(output);
		Paint paint = new Paint();
		paint.setAntiAlias(true);
		Rect rect = new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());
		// The rounded rectangle becomes a mask. With SRC_IN, the bitmap's pixels are kept only
		// where the mask was drawn, leaving the corners transparent.
		canvas.drawRoundRect(new RectF(rect), pixels, pixels, paint);
		paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
		canvas.drawBitmap(bitmap, rect, rect, paint);
		return output;
	}
}
