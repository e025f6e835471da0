/*
 * Lists the cheat codes loaded from the file named by the intent's "path" extra as a
 * multiple-choice list whose checked rows mirror each cheat's enabled flag. Adapter positions and
 * EmuCheat indexes must stay aligned, because clicks, edits and deletes map a list position
 * straight to cheats.getCheat(position). A dialog adds or edits a cheat after normalizing and
 * validating its code. Changes are written back by saveCheats each time the activity pauses, and
 * the cheats are cleared on destroy.
 */
package com.dormevex.common;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.solravia.ROMManager;
import com.fire.gba.red.poke.monster.gameboy.emulator.R;

public class CheatListActivity extends Activity  implements AdapterView.OnItemClickListener {
	
	// Cheat manager to manage cheats
	protected EmuCheat cheats = new EmuCheat();
	/**
	 * Holds the same CheatCode objects that EmuCheat holds, so changing a cheat's fields and
	 * calling notifyDataSetChanged updates its row without re-adding it.
	 */
	protected ArrayAdapter<EmuCheat.CheatCode> cheatAdapter = null;

	///////////////////////////////////////////////////////////////////////////
	//: Event Handlers
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.cheatlist);
		
		ROMManager.addCheat(this);

		// Add button
		final CheatListActivity activity = this;
		((Button) this.findViewById(R.id.buttonAdd)).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				activity.showCheatDialog(null);
			}
		});

		// Help button
		((Button) this.findViewById(R.id.buttonHelp)).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				activity.showHelpDialog();
			}
		});

		// Load cheats
		cheats.loadCheatFile(this.getIntent().getStringExtra("path"), false);

		// Create an array adapter and set it to the list view
		cheatAdapter = new ArrayAdapter<EmuCheat.CheatCode>(
				this, android.R.layout.simple_list_item_multiple_choice);

		// List view
		ListView listView = (ListView) this.findViewById(R.id.listView_cheat);
		listView.setOnItemClickListener(this);
		listView.setOnCreateContextMenuListener(this);
		listView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
		listView.setItemsCanFocus(false);

		// Refresh the view
		int nCount = cheats.getCheatCount();
		for (int iCheat = 0; iCheat < nCount; iCheat++) {
			cheatAdapter.add(cheats.getCheat(iCheat));
		}
		listView.setAdapter(cheatAdapter);
		cheatAdapter.notifyDataSetChanged();
		
		// Check enabled cheats
		for (int iCheat = 0; iCheat < nCount; iCheat++) {
			listView.setItemChecked(iCheat, cheats.getCheat(iCheat).enabled);
		}
	}

	@Override
	public void onPause() {
		// Save the cheats
		cheats.saveCheats();
		super.onPause();
	}

	@Override
	public void onDestroy() {
		cheats.clearCheats(false);
		cheats = null;
		super.onDestroy();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.cheatlist, menu);
		return true;
	}

	public boolean onOptionsItemSelected(MenuItem item) {
		// Handle item selection
		switch (item.getItemId()) {
		case R.id.menu_cheatlist_add:
			showCheatDialog(null);
			return true;
		case R.id.menu_cheatlist_help:
			showHelpDialog();
			return true;
		default:	break;
		}
		// Every item reports as consumed, whether it was handled or not.
		return true;
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		
		// Sets the enabled flag to the cheat object
		ListView listView = (ListView) parent;
		// The list view has already toggled the row when this runs, so its checked state is copied
		// into the cheat at the same index.
		cheats.getCheat(position).enabled = listView.isItemChecked(position);
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		// Create a context menu
		getMenuInflater().inflate(R.menu.cheatlist_ctx, menu);
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		AdapterView.AdapterContextMenuInfo menuInfo =
				(AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
		EmuCheat.CheatCode cheat = cheats.getCheat(menuInfo.position);
		switch (item.getItemId()) {
			case R.id.menu_cheatlist_edit:
				showCheatDialog(cheat);
				break;
			case R.id.menu_cheatlist_delete:
				// Both the adapter and EmuCheat drop the entry, so later positions still match
				// cheat indexes; the checked rows move up with them.
				cheatAdapter.remove(cheat);
				cheats.removeCheat(menuInfo.position);
				ListView listView = (ListView) findViewById(R.id.listView_cheat);
				listView.clearChoices();
				for (int iCheat = 0; iCheat < cheats.getCheatCount(); iCheat++) {
					listView.setItemChecked(iCheat, cheats.getCheat(iCheat).enabled);
				}
				break;
		}
		return super.onContextItemSelected(item);
	}

	@Override
	public void onBackPressed() {
		// Check if any cheat enabled.
		int nCount = cheats.getCheatCount();
		boolean bCheckEnabled = false;
		for (int iCheat = 0; iCheat < nCount; iCheat++) {
			if (cheats.getCheat(iCheat).enabled) {
				bCheckEnabled = true;
				break;
			}
		}
		if (bCheckEnabled) {
			// Show a confirmation dialog
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle(R.string.title_cheat);
			builder.setMessage(R.string.msg_cheat_confirm);
	        builder.setNegativeButton(R.string.button_cancel, null);
	        final CheatListActivity activity = this;
	        builder.setPositiveButton(R.string.button_ok,
	        	new DialogInterface.OnClickListener() {
	        		public void onClick(DialogInterface dialog, int which) {
	        			activity.finish();
	        		}
	        });
			builder.show();
		} else {
			super.onBackPressed();
		}
	}
	
	///////////////////////////////////////////////////////////////////////////
	//: Private Methods
	
	/**
	 * Shows the help dialog that explains the usage of cheat dialog.
	 */
	protected final void showHelpDialog() {
		LayoutInflater inflater = LayoutInflater.from(this);
		LinearLayout ll = (LinearLayout) inflater.inflate(R.layout.help_dialog, null);
		((TextView) ll.findViewById(R.id.textView_help)).setText(R.string.msg_cheat_help);
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setView(ll);
		builder.setTitle(R.string.menu_help);
		builder.setPositiveButton(R.string.button_ok, null);
		builder.show();
	}
	
	/**
	 * Makes a cheat string be the normalized format.
	 * @param src	The source cheat string
	 * @return The normalized cheat string
	 */
	protected static String normalizeCheatCode(String src) {
		// Removes CR and converts SPACE to LF
		src = src.toUpperCase().replace("\r", "").replace(" ", "\n");
		String dst = "";
		// The loop has no bound of its own and ends only when EmuCheat.getStringLine returns null
		// for index i.
		for (int i = 0; ; i++) {
			String str = EmuCheat.getStringLine(src, i);
			if (str == null) {
				break;
			}
			if (str.length() != 0) {
				if (dst.length() != 0) {
					dst += '\n';
				}
				dst += str.trim();
			}
		}
		return dst;
	}
	
	/**
	 * Shows the cheat dialog.
	 * @param cheat	The cheat to be edit. If null, add the new cheat.
	 */
	protected void showCheatDialog(final EmuCheat.CheatCode cheat) {
		LayoutInflater inflater = LayoutInflater.from(this);
		LinearLayout ll = (LinearLayout) inflater.inflate(R.layout.cheat_dialog, null);
		final EditText nameEdit = (EditText) ll.findViewById(R.id.editTextCheatName);
		final EditText codeEdit = (EditText) ll.findViewById(R.id.editTextCheatCode);
		// The name starts as the default new-cheat title and is replaced only by non-null fields
		// of the cheat being edited. selectAll lets typing replace the whole name.
		nameEdit.setText(R.string.title_new_cheat_code);
		if (cheat != null) {
			if (cheat.name != null) {
				nameEdit.setText(cheat.name);
			}
			if (cheat.code != null) {
				codeEdit.setText(cheat.code);
			}
		}
		nameEdit.selectAll();
		
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setView(ll);
		builder.setTitle(cheat == null ? R.string.menu_add : R.string.menu_edit);
		builder.setPositiveButton(R.string.button_ok, null);
		builder.setNeutralButton(R.string.menu_help, null);
        builder.setNegativeButton(R.string.button_cancel, null);
		
		// The OK and Help handlers are attached after show(), in place of the builder's null
		// listeners, so these buttons no longer close the dialog by themselves. OK closes it only
		// after a valid save, and Help opens on top of it.
		final AlertDialog dialog = builder.show();
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
			private CheatListActivity activity;
			private EditText nameField;
			private EditText codeField;
			private EmuCheat.CheatCode editedCheat;
			private AlertDialog editDialog;
			{
				activity = CheatListActivity.this;
				nameField = nameEdit;
				codeField = codeEdit;
				editedCheat = cheat;
				editDialog = dialog;
			}

			@Override
			public void onClick(View v) {
				
				// Get results
				String name = nameField.getText().toString();
				String code = normalizeCheatCode(codeField.getText().toString());
				// An invalid code only shows a toast and returns, which leaves the dialog open
				// with the entered text.
				if (!EmuCheat.isValidCheatCode(code)) {
					// Shows invalid message
					Toast.makeText(
							activity,
							R.string.msg_error_invalid_cheat_code,
							Toast.LENGTH_SHORT).show();
					return;
				}

				if (editedCheat != null) {

					// Modify the existing cheat
					editedCheat.name = name;
					editedCheat.code = code;
					
					// Refresh the list
					cheatAdapter.notifyDataSetChanged();

				} else {

					// Add the new cheat
					if (!cheats.addCheat(name, code, true)) {
						Toast.makeText(
								activity,
								R.string.msg_error_add_cheat,
								Toast.LENGTH_SHORT).show();
						return;
					}

					// Get the cheat (This must be the last one.)
					int index = cheats.getCheatCount() - 1;
					EmuCheat.CheatCode newCheat = cheats.getCheat(index);

					// Add the cheat
					cheatAdapter.add(newCheat);

					cheatAdapter.notifyDataSetChanged();
					if (newCheat.enabled) {
						// Activate item
						ListView listView = (ListView) activity
								.findViewById(R.id.listView_cheat);
						listView.setItemChecked(index, true);
					}

				}

				ROMManager.start(activity);
				editDialog.dismiss();
			}
		});
		final CheatListActivity activity = this;
		dialog.getButton(DialogInterface.BUTTON_NEUTRAL).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				activity.showHelpDialog();
			}
		});
	}
}
