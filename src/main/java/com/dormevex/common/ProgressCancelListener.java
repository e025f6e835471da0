/*
 * Marks the import as cancelled when the progress dialog is cancelled; the worker checks this flag
 * before each ROM.
 */
package com.dormevex.common;

import android.content.DialogInterface;

class ProgressCancelListener implements DialogInterface.OnCancelListener {
	
	private DataImporter importer;
	
	ProgressCancelListener(DataImporter importer) {
		this.importer = importer;
	}

	public void onCancel(DialogInterface dialog) {
		// Cancels the process
		importer.cancelled = true;
    }
}
