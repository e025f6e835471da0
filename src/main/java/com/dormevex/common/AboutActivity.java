/*
 * Shows the about screen and fills its version label with the app name, " v" and the installed
 * package's versionName, for example "Name v1.2".
 */
package com.dormevex.common;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.widget.TextView;

import com.fire.gba.red.poke.monster.gameboy.emulator.R;

public class AboutActivity extends Activity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.about);

		// If the package lookup fails, the label keeps whatever text the layout gave it.
		try {
			TextView tv = (TextView) this.findViewById(R.id.textView_version);
			tv.setText(getString(R.string.app_name) + " v"
					+ getPackageManager()
							.getPackageInfo(getPackageName(), 0).versionName);
		} catch (PackageManager.NameNotFoundException e) {
			// We don't show version if exception occurred.
		}
	}
}
