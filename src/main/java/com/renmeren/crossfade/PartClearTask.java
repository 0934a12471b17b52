package com.renmeren.crossfade;

class PartClearTask implements Runnable {
	final CollagePartView.PartTouchHandler handler;

	PartClearTask(CollagePartView.PartTouchHandler handler) {
		this.handler = handler;
	}

	@Override
	public void run() {
		CollagePartView d = handler.viewRef.get();
		if (d != null)
			d.setTouchActive(false);
	}
}
