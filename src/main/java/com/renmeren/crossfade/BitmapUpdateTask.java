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
		CollagePartView d = handler.viewRef.get();
		if (d != null && handler.partId.equals(d.getPartId()))
			CollagePartView.setPartBitmap(d, bitmap);
	}

}
