/*
 * Copies or moves per-ROM save files between the default directory and the app's save directory on
 * a background thread while a progress dialog is shown. On OK, showCopyDialog reads the ROM list
 * from preferences, creates the progress dialog, a ProgressHandler and a CopyWorker thread, and
 * then starts the thread. The worker, the handler and the dialog listeners all share this object's
 * package-private fields. The handler passes the outcome to the caller's handler as message 0 for
 * success or 1 for failure.
 */
package com.dormevex.common;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.Window;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;

import com.fire.gba.red.poke.monster.gameboy.emulator.R;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.channels.FileChannel;
import java.util.ArrayList;

/**
 * Includes several utility routines that copy save data between
 * the default directory and the app's save directory.
 */
public class DataImporter {
	
	private Context context = null;

	///////////////////////////////////////////////////////////////////////////
	//: Members for Copy
	
	boolean copyToAppDir = true;
	/**
	 * These flags are cleared when the dialog opens and set by its check-box listeners, so a copy
	 * applies what the dialog shows.
	 */
	boolean deleteSource = false;
	boolean overwriteDestination = false;
	Window window = null;
	ProgressDialog progressDialog = null;
	/**
	 * Index of the ROM the worker is on; the worker thread writes it and ProgressHandler reads it
	 * when message 2 arrives.
	 */
	int progress = 0;
	boolean cancelled = false;
	ArrayList<String> romPaths = null;
	Handler progressHandler = null;
	Handler resultHandler = null;
	Thread copyThread = null;

	///////////////////////////////////////////////////////////////////////////
	//: Public Methods
	
	/**
	 * Constructor
	 * @param activity Activity that utilizes this class. It's used as context.
	 * @param handler Handler for receiving notification.
	 */
	public DataImporter(Activity activity, Handler handler) {
		context = activity;
		resultHandler = handler;
		// The window is kept so the keep-screen-on flag can be set when copying starts and cleared
		// by ProgressHandler when it ends.
		window = activity.getWindow();
	}

	/**
	 * Shows the copy dialog.
	 * @param toAppDir If true, copy ROM save data from default directory to the app's save directory.
	 * Otherwise, copy from the app's save directory to default directory.
	 */
	public final void showCopyDialog(boolean toAppDir) {
		copyToAppDir = toAppDir;
		deleteSource = false;
		overwriteDestination = false;
		LayoutInflater inflater = LayoutInflater.from(context);
		LinearLayout ll = (LinearLayout) inflater.inflate(R.layout.save_data_copy_dlg, null);
		CheckBox overwriteBox = (CheckBox) ll.findViewById(R.id.checkBox_overwrite_dst);
		final DataImporter importer = this;
		overwriteBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				importer.overwriteDestination = isChecked;
			}
        });
		CheckBox deleteSourceBox = (CheckBox) ll.findViewById(R.id.checkBox_delete_src);
		deleteSourceBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				importer.deleteSource = isChecked;
			}
        });
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setTitle(R.string.title_copy_data);
		builder.setMessage(toAppDir ? R.string.msg_copy_data_to_john_dir : R.string.msg_copy_data_from_john_dir);
		builder.setView(ll);
		builder.setPositiveButton(R.string.button_ok, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				
				// Get ROM paths from preference
				romPaths = new ArrayList<String>();
				SharedPreferences prefs =
						PreferenceManager.getDefaultSharedPreferences(context);
				// Keys RomList_Path0, RomList_Path1 and so on are read until the first missing or
				// empty one, so a gap ends the list. An entry of exactly "/" is skipped.
				for (int index = 0; ; index++) {
					String path = prefs.getString("RomList_Path" + index, "");
					if (path.length() == 0) {
						// End of ROM paths.
						break;
					}
					if (path.equals("/")) {
						// Skip the root path entry.
						continue;
					}
					romPaths.add(path);
				}
				
				// Create a progress dialog
				cancelled = false;
				progress = 0;
				progressDialog = new ProgressDialog(context);
				progressDialog.setCancelable(false);
				progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
				progressDialog.setProgress(0);
				progressDialog.setMax(romPaths.size());
				progressDialog.setTitle(R.string.title_copy_data);
				progressDialog.setMessage(context.getString(R.string.msg_copy_data_progress));
				progressDialog.setCancelable(true);
				progressDialog.setButton(ProgressDialog.BUTTON_NEGATIVE,
						context.getString(R.string.button_cancel), new CancelButtonListener(importer));
				progressDialog.setOnCancelListener(new ProgressCancelListener(importer));
				progressDialog.setProgress(progress);
				
				// Create a handler to monitor the copy progress
				progressHandler = new ProgressHandler(importer);
				// Create a copy thread
				copyThread = new Thread(new CopyWorker(importer));

				// Show the dialog
				progressDialog.show();
				
				// Keep the screen on while copying
				window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
				
				// Start to copy
				copyThread.start();
            }
		});
		builder.setNegativeButton(R.string.button_cancel, null);
		builder.show();
	}
	
	/**
	 * Copies a file.
	 * @param src	Source file
	 * @param dst	Destination file
	 * @return True if the copy succeeded.
	 */
	static public boolean copyFile(File src, File dst) {

		FileChannel fcSrc = null;	// Source file channel
		FileChannel fcDst = null;	// Destination file channel
		try {
			// Open channels
			fcSrc = ( new FileInputStream(src) ).getChannel();
			fcDst = ( new FileOutputStream(dst) ).getChannel();
			// Copy
			if ( fcSrc.size() == fcSrc.transferTo(0, fcSrc.size(), fcDst) ) {
				// Return true if successful
				return ( true );
			}
		} catch (Exception e) {
			// Do nothing
		} finally {
			// Close channels
			if ( fcSrc != null ) {
				try {
					fcSrc.close();
				} catch ( IOException e ) {
					// Do nothing
				}
			}
			if ( fcDst != null ) {
				try {
					fcDst.close();
				} catch ( IOException e ) {
					// Do nothing
				}
			}
		}

		// Delete the destination file if the copy isn't perfect.
		dst.delete();
		return false;
	}
}
