/*
 * Handles the progress dialog's cancel button. Cancelling the dialog runs its cancel listener,
 * which stops the copy.
 */
package com.dormevex.common;

import android.content.DialogInterface;

class CancelButtonListener implements DialogInterface.OnClickListener {
	CancelButtonListener(DataImporter importer) {
	}
	public void onClick(DialogInterface dialog, int which) {
		dialog.cancel();
    }
}
