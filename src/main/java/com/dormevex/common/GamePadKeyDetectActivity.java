package com.dormevex.common;

import android.annotation.SuppressLint;
import android.app.ActionBar;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.widget.TextView;
import android.widget.Toast;

import com.fire.gba.red.poke.monster.gameboy.emulator.R;

//==============================================================================
// ゲームパッドキー検出Activity
//==============================================================================
public class GamePadKeyDetectActivity extends Activity implements MogaHelper.Callback {
	/**
	 * Seconds left before the screen closes on its own without a result.
	 */
	private int countdown = 15;
	private Handler handler = new Handler();
	private TextView messageView = null;

	private String deviceName = "";
	private String expectedDescriptor = "";
	private int position = -1;
	private boolean moga = false;
	private MogaHelper mogaHelper = new MogaHelper();

	//--------------------------------------------------------------------------
	// オーバーライド
	// Activity
	//--------------------------------------------------------------------------
	@Override
	@SuppressLint("NewApi")
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.gamepad_keydetect);

		mogaHelper.start(this, this);
		deviceName = getIntent().getStringExtra("DeviceName");
		if (deviceName == null) {
			deviceName = "";
		}
		position = getIntent().getIntExtra("Position", -1);
		moga = getIntent().getBooleanExtra("Moga", false);
		// Unlike DeviceName this has no null fallback, so matchesDevice() needs the caller to pass
		// a Descriptor extra.
		expectedDescriptor = getIntent().getStringExtra("Descriptor");

		messageView = (TextView)findViewById(R.id.textView_gamepad_keydetect_msg);

		updateCountdownText();
		scheduleCountdown();

		if (EmuEnvironment.isHoneycombOrLater()) {
			// アプリケーションアイコンなしにする
			ActionBar bar = getActionBar();
			bar.setDisplayOptions(0, ActionBar.DISPLAY_SHOW_HOME);
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();

		mogaHelper.stop();
		handler.removeCallbacksAndMessages(null);
	}

	@Override
	public void onPause() {
		super.onPause();

		mogaHelper.pause();
	}

	@Override
	public void onResume() {
		super.onResume();

		mogaHelper.resume();
	}

	private void updateCountdownText() {
		messageView.setText(String.format(getString(R.string.msg_gamepad_keydetect), countdown));
	}

	private void scheduleCountdown() {
		handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				countdown--;
				updateCountdownText();
				// Finishing without setResult returns RESULT_CANCELED to the caller.
				if (countdown <= 0) {
					finish();
				} else {
					scheduleCountdown();
				}
			}
		}, 1000);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		finish();
		return super.onTouchEvent(event);
	}

	/**
	 * With no device assigned yet, any controller is accepted. Otherwise the input type must
	 * match, then descriptors are compared if both exist, then names; with neither pair present
	 * the key is refused.
	 */
	private boolean matchesDevice(boolean mogaInput, String name, String descriptor) {
		// 何も割り当てられていない場合、同一のキーなのでOK
		if (deviceName.isEmpty() && expectedDescriptor.isEmpty()) {
			return true;
		}

		if (moga != mogaInput) {
			return false;
		}
		if (!expectedDescriptor.isEmpty() && !descriptor.isEmpty()) {
			return expectedDescriptor.equals(descriptor);
		}
		if (!deviceName.isEmpty() && !name.isEmpty()) {
			return deviceName.equals(name);
		}
		return false;
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Home, power and menu stay with the system and are never recorded as a mapping.
		switch (keyCode) {
			case KeyEvent.KEYCODE_HOME:
			case KeyEvent.KEYCODE_POWER:
			case KeyEvent.KEYCODE_MENU:
				return super.onKeyDown(keyCode, event);

			default:
				break;
		}

		String name = GamePadDevice.getInputDeviceName(event.getDeviceId());
		String descriptor = GamePadDevice.getInputDeviceDescriptor(event.getDeviceId());
		// Keys from an unidentifiable source are swallowed without closing the screen or showing
		// the mismatch toast.
		if (name.isEmpty() && descriptor.isEmpty()) {
			return true;
		}

		if (matchesDevice(false, name, descriptor)) {
			Intent intent = new Intent();
			intent.putExtra("DeviceName", name);
			intent.putExtra("Position", position);
			intent.putExtra("Moga", false);
			intent.putExtra("KeyCode", keyCode);
			intent.putExtra("Descriptor", descriptor);
			setResult(Activity.RESULT_OK, intent);
			finish();
		} else {
			Toast.makeText(this, R.string.msg_gamepad_different, Toast.LENGTH_SHORT).show();
		}

		return true;
	}

	//--------------------------------------------------------------------------
	// コールバック
	// MogaHelper.Callback
	//--------------------------------------------------------------------------
	@Override
	public final void onMogaKeyDown(int controllerId, String name, int keyCode) {
		// Moga input has no descriptor, so matching falls back to the device name.
		if (matchesDevice(true, name, "")) {
			Intent intent = new Intent();
			intent.putExtra("DeviceName", name);
			intent.putExtra("Position", position);
			intent.putExtra("Moga", true);
			intent.putExtra("KeyCode", keyCode);
			intent.putExtra("Descriptor", "");
			setResult(Activity.RESULT_OK, intent);
			finish();
		} else {
			Toast.makeText(this, R.string.msg_gamepad_different, Toast.LENGTH_SHORT).show();
		}
	}

	@Override
	public final void onMogaKeyUp(int controllerId, String name, int keyCode) {
	}
}
