/*
 * Handles the copy worker's messages on the thread that created this handler. Message 2 refreshes
 * the bar from importer.progress. Messages 0 (success) and 1 (failure) wait for the worker, close
 * the dialog, clear keep-screen-on and forward the same code to the result handler.
 */
package com.dormevex.common;

import android.os.Handler;
import android.os.Message;
import android.view.WindowManager;

class ProgressHandler extends Handler {
	
	private DataImporter importer;
	
	ProgressHandler(DataImporter importer) {
		this.importer = importer;
	}

	@Override
	public void handleMessage(Message msg) {
		switch (msg.what) {

		case 0:
			// Join the worker
			if (importer.copyThread != null) {
				try {
					// The worker sends this message as the last step of run, so the join only
					// waits for that thread to end.
					importer.copyThread.join();
				} catch (InterruptedException e) {}
				importer.copyThread = null;
			}
			// Dismiss the progress dialog
			if (importer.progressDialog != null) {
				importer.progressDialog.dismiss();
				importer.progressDialog = null;
			}
			// Clear keep screen on
			importer.window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
			// Notifies that copy has been completed.
			importer.resultHandler.sendEmptyMessage(0);
			break;

		case 1:
			// Join the worker
			if (importer.copyThread != null) {
				try {
					importer.copyThread.join();
				} catch (InterruptedException e) {}
				importer.copyThread = null;
			}
			// Dismiss the progress dialog
			if (importer.progressDialog != null) {
				importer.progressDialog.dismiss();
				importer.progressDialog = null;
			}
			// Clear keep screen on
			importer.window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
			// Notifies that copy has failed.
			importer.resultHandler.sendEmptyMessage(1);
			break;
			
		case 2:
			// Update the progress
			importer.progressDialog.setProgress(importer.progress);
			break;
		}
	}
}
