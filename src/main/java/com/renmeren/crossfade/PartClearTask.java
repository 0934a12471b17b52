/*
 * Runnable that switches off the touch-active state of the handler's part view, and does nothing
 * once that view is gone.
 */
package com.renmeren.crossfade;

class PartClearTask implements Runnable {
	final CollagePartView.PartTouchHandler handler;

	PartClearTask(CollagePartView.PartTouchHandler handler) {
		this.handler = handler;
	}

	@Override
	public void run() {
		CollagePartView partView = handler.viewRef.get();
		if (partView != null)
			partView.setTouchActive(false);
	}
}
