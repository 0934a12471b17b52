/*
 * Runnable that hands a bitmap to the part view held by the handler, if that view still exists.
 */
package com.renmeren.crossfade;

import android.graphics.Bitmap;

class BitmapUpdateTask implements Runnable {
	final CollagePartView.PartBitmapHandler handler;
	final Bitmap bitmap;

	BitmapUpdateTask(CollagePartView.PartBitmapHandler handler, Bitmap bitmap) {
		this.handler = handler;
		this.bitmap = bitmap;
	}

	@Override
	public void run() {
		CollagePartView partView = handler.viewRef.get();
		// Drops the bitmap if the view now shows a different part.
		if (partView != null && handler.partId.equals(partView.getPartId()))
			partView.setPartBitmap(bitmap);
	}

}
