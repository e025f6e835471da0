package com.dormevex.common;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.fire.gba.red.poke.monster.gameboy.emulator.R;

import java.util.Comparator;

/**
 * Lists saved controllers; each row's check box is bound to the device's enabled flag.
 */
public class GamePadDeviceActivity extends Activity implements AdapterView.OnItemClickListener {
	ArrayAdapter<GamePadDevice> adapter = null;
	private ListView listView = null;
	private TextView emptyText = null;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.gamepad_device);

		emptyText = (TextView)findViewById(R.id.textView_gamepad_device_nothing);

		listView = (ListView)this.findViewById(R.id.listView_gamepad_device);
		adapter = new ArrayAdapter<GamePadDevice>(this, android.R.layout.simple_list_item_multiple_choice);
		listView.setOnItemClickListener(this);
		listView.setOnCreateContextMenuListener(this);
		listView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
		listView.setItemsCanFocus(false);
		listView.setAdapter(adapter);

		Button btn = (Button)this.findViewById(R.id.buttonAdd);
		btn.setOnClickListener(new View.OnClickListener() {
			// ボタン押下時
			@Override
			public void onClick(View v) {
				openKeyMap(null);
			}
		});

		// The add button is hidden on Honeycomb or later with a touch screen, where the options
		// menu offers the same action.
		boolean hideAddButton = false;
		if (EmuEnvironment.isHoneycombOrLater()) {
			if (EmuEnvironment.isExistTouchScreen(this)) {
				hideAddButton = EmuEnvironment.isHoneycombOrLater();
			}
		}
		if (hideAddButton) {
			btn.setVisibility(View.GONE);
		}

		reloadDevices();
	}

	final void updateEmptyState() {
		if (adapter.getCount() == 0) {
			emptyText.setVisibility(View.VISIBLE);
			listView.setVisibility(View.GONE);
			return;
		} else {
			emptyText.setVisibility(View.GONE);
			listView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Rebuilds the whole list from preferences, sorts it by name ignoring case, then re-applies
	 * the checks, since positions change after sorting.
	 */
	private void reloadDevices() {
		adapter.clear();

		GamePadDevice[] devices = GamePadDevice.loadPreferences(this);
		if (devices != null) {
			for (GamePadDevice d : devices) {
				adapter.add(d);
			}
		}

		// The raw Comparator<Object> with casts works because the adapter only ever holds
		// GamePadDevice items.
		adapter.sort(new Comparator<Object>() {
			@Override
			public int compare(Object object1, Object object2) {
				GamePadDevice m1 = (GamePadDevice)object1;
				GamePadDevice m2 = (GamePadDevice)object2;
				String str1 = m1.getName();
				String str2 = m2.getName();

				return str1.compareToIgnoreCase(str2);
			}
		});
		adapter.notifyDataSetChanged();

		// Must run after the sort; setItemChecked works by position, so checks set before sorting
		// would land on the wrong rows.
		syncChecks();

		updateEmptyState();
	}

	final void syncChecks() {
		for (int i = 0; i < adapter.getCount(); i++) {
			listView.setItemChecked(i, adapter.getItem(i).isEnabled());
		}
	}

	//--------------------------------------------------------------------------
	// リストイベント
	// ListView.OnItemClickListener
	//--------------------------------------------------------------------------
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int pos, long id) {
		GamePadDevice dev = adapter.getItem(pos);
		ListView lv = (ListView)parent;
		// Toggling a row saves immediately, so a device never saved before would take a new slot
		// here.
		dev.setEnabled(lv.isItemChecked(pos));
		dev.save(this);
	}

	//--------------------------------------------------------------------------
	// オプションメニューの作成
	// @see android.app.Activity#onCreateOptionsMenu(android.view.Menu)
	//--------------------------------------------------------------------------
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.gamepad_device, menu);
		return true;
	}

	//--------------------------------------------------------------------------
	// オプションメニュー押下時
	// @see android.app.Activity#onOptionsItemSelected(android.view.MenuItem)
	//--------------------------------------------------------------------------
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case R.id.menu_gamepad_device_add:
				openKeyMap(null);
				return true;

			default:
				return false;
		}
	}

	//--------------------------------------------------------------------------
	// コンテキストメニューの作成
	// @see android.app.Activity#onCreateContextMenu(android.view.ContextMenu,
	// android.view.View, android.view.ContextMenu.ContextMenuInfo)
	//--------------------------------------------------------------------------
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		getMenuInflater().inflate(R.menu.gamepad_device_ctx, menu);
	}

	//--------------------------------------------------------------------------
	// コンテキストメニュー押下時
	// @see android.app.Activity#onContextItemSelected(android.view.MenuItem)
	//--------------------------------------------------------------------------
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo)item.getMenuInfo();
		switch (item.getItemId()) {
			case R.id.menu_gamepad_device_edit:
				openKeyMap(adapter.getItem(info.position));
				return true;

			case R.id.menu_gamepad_device_delete:
			{
				int position = info.position;
				// Captured as final so the dialog callback deletes the device that was
				// long-pressed even if the list changes meanwhile.
				final GamePadDevice dev = adapter.getItem(position);
	
				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				builder.setTitle(R.string.menu_delete);
				builder.setMessage(this.getString(R.string.msg_gamepad_device_delete) + dev.getName());
				builder.setNegativeButton(R.string.button_cancel,  null);
				builder.setPositiveButton(R.string.button_ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dev.delete(GamePadDeviceActivity.this);
						adapter.remove(dev);
						// Rows shift after the removal, so the checks are re-applied by position.
						syncChecks();
						updateEmptyState();
					}
				});
				builder.show();
				return true;
			}

			default:
				return false;
		}
	}

	final void openKeyMap(GamePadDevice device) {
		Intent intent = new Intent(this, GamePadKeyMapActivity.class);
		// -1 asks the key map screen for a new device; otherwise it is the stored slot to edit.
		intent.putExtra("SaveID", (device == null ? -1 : device.getSlot()));
		startActivityForResult(intent, 1);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
			case 1:
				// Reloads whatever the result code, so a cancelled edit still refreshes the list.
				reloadDevices();
				break;

			default:
				break;
		}
	}
}
