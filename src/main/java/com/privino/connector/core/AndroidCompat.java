package com.privino.connector.core;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;

/**
 * SDK level and Drawable helpers shared by the connector and the other parts.
 */
public class AndroidCompat {
	public static int getSdkVersion() {
		return Build.VERSION.SDK_INT;
	}

	public static Bitmap toBitmap(Drawable drawable) {
		if (drawable instanceof BitmapDrawable && ((BitmapDrawable) drawable).getBitmap() != null)
			return ((BitmapDrawable) drawable).getBitmap();
		int w = Math.max(1, drawable.getIntrinsicWidth());
		int h = Math.max(1, drawable.getIntrinsicHeight());
		Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);
		drawable.setBounds(0, 0, w, h);
		drawable.draw(canvas);
		return bitmap;
	}
}
