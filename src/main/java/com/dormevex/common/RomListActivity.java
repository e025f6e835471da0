/*
 * Shows the ROM files that a background search has found, and launches the emulator for the one
 * the user picks. startSearch runs a SearchRomRunnable on its own thread, and it reports to
 * searchHandler. When the search finishes, the handler stores the found paths in the default
 * SharedPreferences as indexed "RomList_Path<i>" keys. reloadRomList then reads those keys back
 * into romInfo, sorts them, and shows them through one RomListAdapter in either a ListView or a
 * GridView chosen by viewType. The preference keys, romInfo, lastPosition and the busy flag tie
 * search, display, renaming, deletion and launch together.
 */
package com.dormevex.common;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.app.SearchManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.util.TypedValue;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.RatingBar;
import android.widget.SectionIndexer;
import android.widget.TextView;
import android.widget.Toast;

import com.solravia.ROMManager;
import com.fire.gba.red.poke.monster.gameboy.emulator.R;
import com.dormevex.engine.GbaEngine;
import com.dormevex.johngba.MainActivity;

import java.io.File;
import java.io.IOException;
import java.text.DateFormat;
import java.util.ArrayList;

/**
 * The list view and the grid view both send taps here, so one onItemClick handles either display
 * mode.
 */
public class RomListActivity extends Activity implements AdapterView.OnItemClickListener {
	/**
	 * One adapter serves both views; its rows read romInfo and viewType each time they are bound.
	 */
	RomListAdapter adapter = null;
	private boolean autoLoad = false;
	/**
	 * Stays null below API 12, where no thumbnails are shown and getView hides the image area
	 * instead.
	 */
	private BitmapCache thumbnailCache = null;
	/**
	 * Placeholder shown in a row while its thumbnail is still loading in a BitmapLoadTask.
	 */
	private Bitmap blankBitmap = null;
	/**
	 * True from the moment a launch begins until onActivityResult clears it, so a second tap
	 * cannot start another ROM; onSaveInstanceState keeps it across recreation.
	 */
	private boolean busy = false;
	private DateFormat dateFormat = null;
	/**
	 * Shown when a thumbnail load returns null, and recycled in onDestroy.
	 */
	private Bitmap defaultBitmap = null;
	/**
	 * Stays -1 until updateGridColumns first measures the grid; as a column count, -1 matches
	 * GridView.AUTO_FIT.
	 */
	private int gridColumns = -1;
	private GridView gridView = null;

	/**
	 * The handler is built while the activity is constructed, so messages posted to it from the
	 * search thread run on the main thread.
	 */
	private Handler searchHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 1: // search finished
				// A cancelled search throws away its paths and keeps the stored list, but the
				// dialog and search state below are still torn down.
				if (searchTask != null && !searchTask.cancelled) {
					// Save RomList.
					if (foundPaths != null) {
						SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(RomListActivity.this);
						SharedPreferences.Editor editor = pref.edit();
						// Removes the old entries from index 0 up to the first empty value,
						// because readers of the list stop at that point too.
						int i = 0;
						while (true) {
							String s = pref.getString("RomList_Path" + i, "");
							if (s.length() == 0) {
								break;
							}
							editor.remove("RomList_Path" + i);
							i++;
						}
						// The removals are committed on their own before the new paths are
						// written.
						editor.commit();
						for (i = 0; i < foundPaths.size(); i++) {
							editor.putString("RomList_Path" + i, foundPaths.get(i));
						}
						// A search that finds nothing stores false, so onResume starts a new
						// search on the next resume instead of reloading an empty list.
						editor.putBoolean("RomList_Search", foundPaths.size() > 0);
						// Indices change after a new search, so the saved cursor goes back to the
						// top.
						editor.putInt("RomList_LastPosition", 0);
						// Marks that a search has run on API 23 or later; onResume forces a new
						// search while this flag is missing.
						if (EmuEnvironment.isMarshmallowOrLater())
							editor.putBoolean("RomList_Search6", true);
						editor.commit();
					}
					// Reads back the paths that were just committed, so the list comes from the
					// stored keys and not from foundPaths.
					reloadRomList();
				}
				if (searchDialog != null) {
					searchDialog.dismiss();
				}
				// Undoes the keep-screen-on flag that startSearch set.
				getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
				foundPaths = null;
				searchDialog = null;
				// Clearing searchThread is what lets startSearch start a search again.
				searchTask = null;
				searchThread = null;
				break;
			// Messages 2 and 3 only redraw the dialog text with the current count and folder.
			case 2: // search progress changed
			case 3:
				updateSearchMessage();
				break;
			}
		}
	};

	int lastPosition = 0;
	private ListView listView = null;
	private ProgressDialog searchDialog = null;
	RomInfo romInfo = new RomInfo();
	private ArrayList<String> foundPaths = null;
	private SearchRomRunnable searchTask = null;
	private String romRootDir;
	boolean sortReverse = true;
	int sortType = 0;
	private TextView infoView = null;
	private Thread searchThread = null;

	private boolean hideDuplicates = true;

	// 0: list, 1: small icons, 2: large icons
	int viewType = 0;

	/** 検索処理のメッセージを更新する */
	private void updateSearchMessage() {
		// Progress messages can arrive after the finish message has cleared the dialog; the guard
		// makes them do nothing.
		if (searchTask != null && searchDialog != null) {
			searchDialog.setMessage(
					getString(R.string.msg_romlist_searching) + "\n\n"
					+ getString(R.string.msg_romlist_search_count) + foundPaths.size() + "\n"
					+ getString(R.string.msg_romlist_search_location) + searchTask.currentDirName);
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Captured so the popup menu listener below can use it as the menu's context.
		RomListActivity activity = this;

		super.onCreate(savedInstanceState);
		setContentView(R.layout.romlist);
		ROMManager.searchROM(this);
		setTitle(R.string.title_romlist);

		// If the engine is already open, the list is not shown: the activity finishes before any
		// view or preference setup.
		if (GbaEngine.isOpened()) {
			finish();
			return;
		}

		SaveFileName.init(this);
		GbaEngine.loadLib(this);
		EmuService.createNotificationChannel(this);
		EmuActivity.setDefaultPreferences(this);

		// Restores busy so that a recreated activity still refuses a second launch.
		if (savedInstanceState != null) {
			busy = savedInstanceState.getBoolean("Busy");
		}

		dateFormat = android.text.format.DateFormat.getMediumDateFormat(this);

		((Button) findViewById(R.id.buttonSearch)).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				startSearch();
			}
		});

		((ImageButton) findViewById(R.id.buttonRomDir)).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				openRomDirPicker();
			}
		});

		((ImageButton) findViewById(R.id.buttonHelp)).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				showHelpDialog();
			}
		});

		((Button) findViewById(R.id.buttonMenu)).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// The popup is built only on Honeycomb or later, and the button does nothing below
				// that. onPrepareOptionsMenu sets the duplicate check mark, and each pick goes
				// through onOptionsItemSelected, the same path as the options menu.
				if (EmuEnvironment.isHoneycombOrLater()) {
					PopupMenu popupMenu = new PopupMenu(activity, (Button) findViewById(R.id.buttonMenu));
					getMenuInflater().inflate(R.menu.romlist_tv, popupMenu.getMenu());
					onPrepareOptionsMenu(popupMenu.getMenu());
					popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
						public boolean onMenuItemClick(MenuItem item) {
							return onOptionsItemSelected(item);
						}
					});
					popupMenu.show();
				}
			}
		});

		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(this);

		adapter = new RomListAdapter(this);
		listView = (ListView) findViewById(R.id.listView_rom);
		listView.setFocusableInTouchMode(true);
		listView.setOnItemClickListener(this);
		listView.setOnCreateContextMenuListener(this);
		infoView = (TextView) findViewById(R.id.textView_list_info);

		// Grid and thumbnails exist only on API 12 and later. Below that, gridView stays null, and
		// refreshList, onCreateOptionsMenu and the menu's view and sort items all take the
		// list-only path.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR1) {
			defaultBitmap = BitmapUtil.createDefaultBitmap(getResources(), R.drawable.icon);
			blankBitmap = BitmapUtil.createBlankBitmap();
			thumbnailCache = new BitmapCache();

			gridView = (GridView) findViewById(R.id.gridView_rom);
			gridView.setFocusableInTouchMode(true);
			gridView.setOnItemClickListener(this);
			gridView.setOnCreateContextMenuListener(this);
			// Runs on every layout pass; updateGridColumns acts only once the grid has a size, is
			// visible, and needs a different column count.
			gridView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
				public void onGlobalLayout() {
					updateGridColumns();
				}
			});

			// When RomList_ViewType has never been stored, RomList_ShowGrid chooses large icons
			// (2) over the list (0).
			int defaultViewType = 0;
			if (pref.getBoolean("RomList_ShowGrid", false)) {
				defaultViewType = 2;
			}
			viewType = pref.getInt("RomList_ViewType", defaultViewType);
		}

		romRootDir = pref.getString("RomList_RomRootDir", EmuEnvironment.getDefaultRomDir());

		// A stored search result is reloaded right away. Without one and without permission,
		// request code 1 makes the permission result start a search. With permission held,
		// onResume starts the search.
		if (pref.getBoolean("RomList_Search", false)) {
			SaveFileName.setDefRedirectDir(this, false);
			reloadRomList();
		} else if (!hasStoragePermission()) {
			// request code 1: start a search once granted
			requestStoragePermission(1);
		}
	}

	/** ViewTypeに応じてリストを再構築する */
	final void refreshList() {
		// Below API 12 only the list exists, and it returns to lastPosition.
		if (gridView == null) {
			infoView.setVisibility(View.GONE);
			listView.setVisibility(View.VISIBLE);
			listView.setAdapter(adapter);
			listView.setSelection(lastPosition);
		} else {
			// Remembers the scroll spot of the view now showing, so switching between list and
			// grid keeps about the same place.
			int pos = -1;
			if (gridView.getVisibility() == View.VISIBLE) {
				pos = gridView.getFirstVisiblePosition();
			} else {
				pos = listView.getFirstVisiblePosition();
			}
			// Both views drop the adapter so that only the one chosen below holds it.
			listView.setAdapter(null);
			gridView.setAdapter(null);

			if (viewType == 0) {
				gridView.setVisibility(View.GONE);
				listView.setVisibility(View.VISIBLE);
				listView.setAdapter(adapter);
			} else {
				listView.setVisibility(View.GONE);
				gridView.setVisibility(View.VISIBLE);
				gridView.setAdapter(adapter);
				// Before the first measurement this is -1; scrollToPosition still works because
				// pos % -1 is 0.
				gridView.setNumColumns(gridColumns);
			}
			scrollToPosition(pos);

			// No permission, or an empty romInfo, hides both views and shows a message in infoView
			// instead.
			if (!hasStoragePermission()) {
				listView.setVisibility(View.GONE);
				gridView.setVisibility(View.GONE);
				infoView.setText(R.string.msg_romlist_no_permission);
				infoView.setVisibility(View.VISIBLE);
			} else if (romInfo.getSize() == 0) {
				listView.setVisibility(View.GONE);
				gridView.setVisibility(View.GONE);
				infoView.setText(R.string.msg_romlist_no_game_file);
				infoView.setVisibility(View.VISIBLE);
			} else {
				infoView.setVisibility(View.GONE);
			}
		}
	}

	/** 画面サイズに応じて、GridViewの桁数を変更する */
	@SuppressLint("NewApi")
	final void updateGridColumns() {
		if (gridView != null) {
			int gridWidth = gridView.getWidth();
			int gridHeight = gridView.getHeight();
			// A width or height of 0 means the grid has not been laid out yet; a hidden grid is
			// not measured either.
			if (gridWidth != 0 && gridHeight != 0 && gridView.getVisibility() == View.VISIBLE) {
				Display display = getWindowManager().getDefaultDisplay();
				Point size = new Point();
				// getRealSize includes the system bars; older APIs fall back to the display's
				// width and height.
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
					display.getRealSize(size);
				} else {
					size.x = display.getWidth();
					size.y = display.getHeight();
				}
				// Uses the shorter screen side so the cell size does not change on rotation.
				int nSize = (size.x < size.y) ? size.x : size.y;
				int div = (viewType == 1) ? 3 : 2;
				// Example: with a shorter side of 1080 and small icons (viewType 1), the target
				// cell is 360. A grid 1920 wide gives 1920/360 = 5 columns, and 1920/5 = 384 > 360
				// raises that to 6.
				int columns = gridWidth / (nSize / div);
				// One more column whenever cells would be wider than the target, so cells are
				// never wider than nSize/div. A grid 1080 wide gives 1080/3 = 360, which stays at
				// 3 columns.
				if ((gridWidth / columns) > (nSize / div)) {
					columns++;
				}
				// Only a real change resets the columns, which avoids extra work on each layout
				// pass; the first visible item is kept in view.
				if (gridColumns != columns) {
					int pos = gridView.getFirstVisiblePosition();
					gridView.setNumColumns(columns);
					adapter.notifyDataSetChanged();
					gridColumns = columns;
					scrollToPosition(pos);
				}
			}
		}
	}

	/** ソートし直して前回の位置にカーソルを移動する */
	private void reselectItem(RomInfo.Item lastItem) {
		// Takes the cursor's item before sorting, so lastPosition can follow that item to its new
		// index and be saved.
		RomInfo.Item prev = romInfo.getItem(lastPosition);
		romInfo.sortItems(sortType, sortReverse);
		if (prev != null) {
			lastPosition = romInfo.indexOfItem(prev);
			PreferenceManager.getDefaultSharedPreferences(this).edit().putInt("RomList_LastPosition", lastPosition).commit();
		}
		// The scroll target is passed in separately, so it can differ from the cursor item.
		if (lastItem != null) {
			scrollToPosition(romInfo.indexOfItem(lastItem));
		}
	}

	/** 指定位置にスクロールする */
	private void scrollToPosition(int pos) {
		if (viewType == 0) {
			listView.setAdapter(adapter);
			listView.setSelection(pos);
		} else {
			gridView.setAdapter(adapter);
			// Grid selection is rounded down to the start of a row: position 7 with 3 columns
			// selects 6.
			gridView.setSelection(pos - (pos % gridColumns));
		}
	}

	/** ROMリストを再構築する */
	@SuppressLint("NewApi")
	private void reloadRomList() {
		// Both views let go of the adapter while romInfo is cleared and rebuilt.
		listView.setAdapter(null);
		if (gridView != null) {
			gridView.setAdapter(null);
		}

		// Thumbnails are reloaded from disk after a rebuild.
		if (thumbnailCache != null)
			thumbnailCache.evictAll();

		// Without permission, request code 2 reloads the list once permission is granted;
		// meanwhile refreshList shows the no-permission message.
		if (!hasStoragePermission()) {
			// request code 2: reload the list once granted
			requestStoragePermission(2);
			refreshList();
			return;
		}

		// ROMリストを再構築する
		SaveFileName.init(this);

		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(this);
		// Position and sort order always come from preferences, so changes saved by other handlers
		// take effect here.
		lastPosition = pref.getInt("RomList_LastPosition", 0);
		sortType = pref.getInt("RomList_SortType", 0);
		sortReverse = pref.getBoolean("RomList_SortReverse", false);

		romInfo.clearItems();
		// Entries marked "/" are left out by getRomPathList.
		ArrayList<String> list = getRomPathList(pref);
		// Read before loading, so the menu check mark in onPrepareOptionsMenu matches what is
		// shown.
		hideDuplicates = pref.getBoolean("RomList_HideDuplicateFiles", true);
		romInfo.loadItems(list, hideDuplicates);
		romInfo.sortItems(sortType, sortReverse);

		if (romInfo.getSize() == 0) {
		}

		// Columns are set first, then the views are swapped and scrolled to the saved position.
		updateGridColumns();
		refreshList();
		scrollToPosition(lastPosition);
		adapter.notifyDataSetChanged();

		if (romInfo.getSize() == 0) {
			// The not-found dialog is skipped while finishing, because it would have no live
			// window to show in.
			if (!isFinishing()) {
				AlertDialog.Builder dialog = new AlertDialog.Builder(this);
				dialog.setTitle(getString(R.string.app_name));
				dialog.setMessage(R.string.msg_rom_not_found);
				dialog.setPositiveButton(R.string.button_ok, null);
				dialog.setNegativeButton(R.string.menu_help, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						dialog.dismiss();
						showHelpDialog();
					}
				});
				dialog.show();
			}
		}
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	@Override
	public void onResume() {
		super.onResume();
		// The orientation preference is applied on every resume, so a change made in settings
		// takes effect on return.
		setRequestedOrientation(EmuPreferences.getInt(this, R.string.pref_key_other_orientation, ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED));

		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(this);
		// A search is needed when no result is stored, or on API 23 and later when no search has
		// run there yet.
		boolean newSearch = !pref.getBoolean("RomList_Search", false);
		if (EmuEnvironment.isMarshmallowOrLater() && !pref.getBoolean("RomList_Search6", false))
			newSearch = true;

		if (hasStoragePermission() && newSearch) {
			SaveFileName.setDefRedirectDir(this, SaveFileName.isRedirectDir());
			startSearch();
		}
	}

	@Override
	public void onStop() {
		super.onStop();
		// With cancelled set, the finish message discards its paths, so leaving the screen
		// mid-search keeps the old list.
		if (searchTask != null) {
			searchTask.cancelled = true;
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putBoolean("Busy", busy);
	}

	@SuppressLint("NewApi")
	@Override
	public void onDestroy() {
		if (searchTask != null)
			searchTask.cancelled = true;
		// Waits for the search thread to see the cancel flag and end before the dialog and bitmaps
		// are released.
		if (searchThread != null) {
			try {
				searchThread.join();
			} catch (InterruptedException e) {
			}
			searchThread = null;
		}
		if (searchDialog != null) {
			searchDialog.dismiss();
			searchDialog = null;
		}

		if (thumbnailCache != null) {
			thumbnailCache.evictAll();
		}
		if (defaultBitmap != null) {
			defaultBitmap.recycle();
		}

		super.onDestroy();
	}

	/** ROM検索を開始する */
	final void startSearch() {
		// Only one search runs at a time; searchThread is non-null until the finish message clears
		// it.
		if (searchThread == null) {
			if (hasStoragePermission()) {
				// This list is shared: the runnable appends to it, and the handler reads its size
				// and saves it.
				foundPaths = new ArrayList<String>();
				searchDialog = new ProgressDialog(this);
				// The back key cannot close the dialog; the Cancel button only sets the flag, and
				// the thread's finish message then drops the results.
				searchDialog.setCancelable(false);
				searchDialog.setButton(DialogInterface.BUTTON_NEGATIVE, getString(R.string.button_cancel),
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int whichButton) {
								dialog.cancel();
							}
						});
				searchDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					public void onCancel(DialogInterface dialog) {
						if (searchTask != null && searchThread != null) {
							searchTask.cancelled = true;
						}
					}
				});
				searchTask = new SearchRomRunnable(romRootDir, searchHandler, foundPaths);
				// The message is set before show, so the dialog opens with a count of 0.
				updateSearchMessage();
				searchDialog.show();
				getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
				searchThread = new Thread(searchTask);
				searchThread.start();
			} else {
				requestStoragePermission(1);
			}
		}
	}

	/** ROMリストを作成する */
	public static ArrayList<String> getRomPathList(SharedPreferences pref) {
		ArrayList<String> romList = new ArrayList<String>();
		// Reads keys in order until the first missing or empty value, skipping "/" markers.
		// Example: Path0=a, Path1="/", Path2=b and no Path3 give [a, b].
		for (int i = 0; ; i++) {
			String s = pref.getString("RomList_Path" + i, "");
			if (s.length() == 0)
				break;
			if (!s.equals("/"))
				romList.add(s);
		}
		return romList;
	}

	/** ROMリストの再構築が必要であることをマークする */
	public static void setSearchFlag(Context context, boolean value) {
		// false makes the next onResume start a new search; true keeps using the stored paths.
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
		pref.edit().putBoolean("RomList_Search", value).commit();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.romlist, menu);
		// Without a grid (below API 12), the view-type and sort choices are removed.
		if (gridView == null) {
			menu.removeItem(R.id.menu_romlist_view_type);
			menu.removeItem(R.id.menu_romlist_sort_type);
		}
		if (!EmuEnvironment.isJellyBeanOrLater()) {
			menu.removeItem(R.id.menu_romlist_dbxsync);
		}
		return true;
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// The item may be missing from a menu, so the check mark is set only when it is found.
		MenuItem item = menu.findItem(R.id.menu_romlist_hide_duplicate_files);
		if (item != null) {
			item.setCheckable(true);
			item.setChecked(hideDuplicates);
		}
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case R.id.menu_romlist_dbxsync:
			DbxConnect.showPreferences(this, 1000);
			break;
		case R.id.menu_romlist_search:
			startSearch();
			break;
		case R.id.menu_romlist_romdir:
			openRomDirPicker();
			break;
		case R.id.menu_romlist_manage_save_data:
			if (hasStoragePermission()) {
				// Save management opens only while no engine is open; its result (code 2) reloads
				// the list.
				if (!GbaEngine.isOpened())
					startActivityForResult(new Intent(this, SaveDataManageActivity.class), 2);
			} else {
				Toast.makeText(this, getString(R.string.msg_romlist_no_permission), Toast.LENGTH_SHORT).show();
			}
			break;
		case R.id.menu_romlist_preferences:
			startActivityForResult(new Intent(this, EmuPrefActivity.class), 0);
			break;
		case R.id.menu_romlist_help:
			showHelpDialog();
			break;
		case R.id.menu_romlist_sort_type:
			{
				AlertDialog.Builder dialog = new AlertDialog.Builder(this);
				dialog.setTitle(R.string.menu_romlist_sort_type);
				dialog.setNegativeButton(R.string.button_cancel, null);
				// Picking the current sort type again flips the reverse flag, and picking another
				// type starts it unreversed. Example: type 1 → type 1 reverses; type 1 → type 2
				// gives type 2 with reverse false. Both values are saved, then reselectItem keeps
				// the cursor on the same item.
				dialog.setSingleChoiceItems(R.array.title_array_sort_type, sortType, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int item) {
						if (item != -1) {
							if (sortType == item) {
								sortReverse = !sortReverse;
							} else {
								sortReverse = false;
							}
							sortType = item;
							SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(RomListActivity.this);
							pref.edit().putInt("RomList_SortType", sortType).commit();
							pref.edit().putBoolean("RomList_SortReverse", sortReverse).commit();
							reselectItem(romInfo.getItem(lastPosition));
							adapter.notifyDataSetChanged();
							dialog.dismiss();
						}
					}
				});
				dialog.show();
			}
			break;
		case R.id.menu_romlist_view_type:
			{
				AlertDialog.Builder dialog = new AlertDialog.Builder(this);
				dialog.setTitle(R.string.menu_romlist_view_type);
				dialog.setNegativeButton(R.string.button_cancel, null);
				dialog.setSingleChoiceItems(R.array.title_array_view_type, viewType, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int item) {
						if (item != -1) {
							// The choice is saved, and refreshList swaps to the list or the grid.
							viewType = item;
							PreferenceManager.getDefaultSharedPreferences(RomListActivity.this).edit().putInt("RomList_ViewType", viewType).commit();

							refreshList();
							adapter.notifyDataSetChanged();
							dialog.dismiss();
						}
					}
				});
				dialog.show();
			}
			break;
		case R.id.menu_romlist_hide_duplicate_files:
			// The visible set changes, so the position resets to 0 and the whole list is rebuilt.
			hideDuplicates = !hideDuplicates;
			SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(this);
			pref.edit().putBoolean("RomList_HideDuplicateFiles", hideDuplicates).commit();
			pref.edit().putInt("RomList_LastPosition", 0).commit();
			reloadRomList();
			break;
		case R.string.menu_purchase:
			String keyword = "com.example.emulator";
			// Failure to start the store activity, such as when nothing handles the market scheme,
			// is ignored.
			try {
				Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + keyword));
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				startActivity(intent);
			} catch (Exception e) {
			}
			break;
		}
		return true;
	}

	/** ヘルプダイアログを表示する */
	final void showHelpDialog() {
		LinearLayout layout = (LinearLayout) LayoutInflater.from(this).inflate(R.layout.help_dialog, null);
		((TextView) layout.findViewById(R.id.textView_help)).setText(R.string.msg_rom_help);

		AlertDialog.Builder dialog = new AlertDialog.Builder(this);
		dialog.setView(layout);
		dialog.setTitle(R.string.menu_help);
		dialog.setPositiveButton(R.string.button_ok, null);
		final RomListActivity activity = this;
		// Starts a web search for the app name plus a usage keyword; a failure to start it is
		// ignored.
		dialog.setNeutralButton(R.string.button_romlist_search_usage, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				try {
					Intent intent = new Intent(Intent.ACTION_WEB_SEARCH);
					intent.putExtra(SearchManager.QUERY, activity.getString(R.string.app_name) + " " + activity.getString(R.string.keyword_search_usage));
					intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					activity.startActivity(intent);
				} catch (Exception e) {
				}
			}
		});
		dialog.show();
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
		// A tap follows the auto-load preference; the context menu's "start new" passes false
		// instead.
		startRom(position, EmuActivity.isAutoLoadEnabled(this));
	}

	/** ROMを起動する */
	private void startRom(int position, boolean autoLoad) {
		// Does nothing while finishing, while the engine is open, or while a launch is already in
		// progress.
		if (isFinishing() || GbaEngine.isOpened() || busy)
			return;

		lastPosition = position;
		// Saved before launch, so the list comes back to this row afterwards.
		PreferenceManager.getDefaultSharedPreferences(this).edit().putInt("RomList_LastPosition", lastPosition).commit();

		RomInfo.Item item = romInfo.getItem(position);
		File f = new File(item.path);
		if (f.exists()) {
			SaveFileName.init(this);
			SaveFileName.importSaveFile(item.path);
			ROMManager.start(this);
			if (EmuEnvironment.isKitkatOrLater()) {
				String dir = SaveFileName.getCurrentSaveDir();
				// Checks the redirected save folder when one is set, otherwise the ROM's own
				// folder. If it is not writable, the user must confirm before launch. That path
				// sets busy and autoLoad once confirmed.
				if (dir != null ? !isDirectoryWritable(dir) : !isDirectoryWritable(f.getParent())) {
					final String path = item.path;
					AlertDialog.Builder dialog = new AlertDialog.Builder(this);
					dialog.setTitle(getString(R.string.title_notice));
					dialog.setMessage(R.string.msg_error_savedir);
					dialog.setNegativeButton(R.string.button_cancel, null);
					dialog.setPositiveButton(R.string.button_ok, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {
							dialog.dismiss();
							busy = true;
							RomListActivity.this.autoLoad = autoLoad;
							launchRomFile(path);
						}
					});
					dialog.show();
					return;
				}
			}
			// busy is cleared again by onActivityResult, on request 3 or on an unhandled 1001 or
			// 1003 result.
			busy = true;
			this.autoLoad = autoLoad;
			launchRomFile(item.path);
		} else {
			// A missing file leaves busy unchanged, so another ROM can still be picked.
			Toast.makeText(this, R.string.msg_main_error_open_file, Toast.LENGTH_SHORT).show();
		}
	}

	/** MainActivityを起動する */
	private void launchEmulator(String path) {
		Intent i = new Intent(this, MainActivity.class);
		i.putExtra("Path", path);
		// Passes on the autoLoad field that startRom set just before this launch.
		i.putExtra("AutoLoad", autoLoad);
		startActivityForResult(i, 3);
	}

	/** Dropboxからファイルを取得して、エミュレータを起動する */
	private void launchRomFile(String path) {
		// A true return from DbxConnect.startDlUlActivity leaves the launch to the 1001 case in
		// onActivityResult.
		if (!DbxConnect.startDlUlActivity(this, path, 1001, false)) {
			launchEmulator(path);
		}
	}

	/** 指定フォルダに書き込み可能かどうか調べる */
	private static boolean isDirectoryWritable(String dir) {
		// Example: "/sdcard/roms" becomes "/sdcard/roms/test.tmp". Writability is tested by
		// creating and then deleting that file.
		if (!dir.endsWith("/"))
			dir += "/";

		File f = new File(dir + "test.tmp");
		try {
			f.createNewFile();
			f.delete();
			return true;
		} catch (IOException e) {
			f.delete();
		}
		return false;
	}

	/** フォルダ選択画面を開く */
	private void openRomDirPicker() {
		if (hasStoragePermission()) {
			Intent i = new Intent(this, RomDirActivity.class);
			// The picker opens at the current root; its result arrives as request code 1.
			i.putExtra("StartPath", romRootDir);
			startActivityForResult(i, 1);
		} else {
			Toast.makeText(this, getString(R.string.msg_romlist_no_permission), Toast.LENGTH_SHORT).show();
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		boolean handled = false;
		switch (requestCode) {
		case 1001: // Dropbox download before starting
		case 1003:
			String path = null;
			// The thumbnail and row are refreshed whenever a path comes back. Only a 1001 result
			// with RESULT_OK launches the emulator and keeps busy set; every other outcome clears
			// busy so the list accepts taps again.
			if (data != null) {
				path = data.getStringExtra("RomPath");
				if (path != null) {
					evictSaveBitmap(path);
					romInfo.refreshItem(path);
					adapter.notifyDataSetChanged();

					if (requestCode == 1001) {
						if (resultCode == Activity.RESULT_OK) {
							launchEmulator(path);
							handled = true;
						}
					} else {
						handled = true;
					}
				}
			}
			if (!handled)
				busy = false;
			break;
		case 1: // ROM folder picker
			if (resultCode == Activity.RESULT_OK) {
				// The new root is stored, and a search of it starts at once.
				romRootDir = data.getStringExtra("ResultPath");
				PreferenceManager.getDefaultSharedPreferences(this).edit().putString("RomList_RomRootDir", romRootDir).commit();
				startSearch();
			}
			break;
		case 2: // save data management
			reloadRomList();
			break;
		case 3: // emulator finished
			try {
				// busy is cleared first, so it stays cleared even if a null data or path throws
				// below and the catch rebuilds the whole list.
				busy = false;
				path = data.getStringExtra("Path");
				evictSaveBitmap(path);
				romInfo.refreshItem(path);
				// The last-played order is re-sorted here after a successful run, because the run
				// changes that item's place in the order.
				if (resultCode == Activity.RESULT_OK && sortType == RomInfo.IDX_PLAYED)
					reselectItem(romInfo.getItem(lastPosition));
				adapter.notifyDataSetChanged();
			} catch (Exception e) {
				reloadRomList();
			}
			break;
		}
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		// No context menu is offered while the engine is open.
		if (!GbaEngine.isOpened()) {
			getMenuInflater().inflate(R.menu.romlist_ctx, menu);
			if (!EmuEnvironment.isJellyBeanOrLater()) {
				menu.removeItem(R.id.menu_romlistctx_manage_dropbox);
			}
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		final AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
		// info.position is an index into romInfo in its current sort order.
		final RomInfo.Item romItem = romInfo.getItem(info.position);
		switch (item.getItemId()) {
		case R.id.menu_romlistctx_start_new:
			startRom(info.position, false);
			break;
		case R.id.menu_romlistctx_manage_dropbox:
			DbxConnect.showManageDropboxDialog(this, romItem.path);
			break;
		case R.id.menu_romlistctx_rename:
			{
				// ROMの名前を変更する
				int pos = romItem.fileName.lastIndexOf(".");
				String directory = romItem.directory;
				String suffix = (pos == -1) ? "" : romItem.fileName.substring(pos);

				AlertDialog.Builder ad = new AlertDialog.Builder(this);
				ad.setTitle(getString(R.string.menu_romlistctx_rename));

				final EditText editText = new EditText(this);
				editText.setText(romItem.baseName);
				editText.setSingleLine();
				ad.setView(editText);
				ad.setNegativeButton(R.string.button_cancel, null);
				ad.setPositiveButton(R.string.button_ok, null);

				AlertDialog dialog = ad.show();
				// The listener is set on the button after show, because a listener given to the
				// builder would close the dialog even when the name is rejected.
				dialog.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(
						new RenameButtonListener(
						editText,
						romItem,
						directory,
						suffix,
						dialog));
			}
			break;
		case R.id.menu_romlistctx_show_info: // ROMの情報を表示する
			{
				// The size reported by the engine is shown next to the file's size on disk.
				long romSize = GbaEngine.getROMSize(romItem.path);
				AlertDialog.Builder dialog = new AlertDialog.Builder(this);
				dialog.setTitle(getString(R.string.title_romlist_rom_info));
				dialog.setNegativeButton(R.string.button_ok, null);
				dialog.setMessage(String.format(
						getString(R.string.format_romlist_rom_info),
						romItem.fileName,
						romItem.directory,
						formatFileSize(romItem.fileSize),
						formatFileSize(romSize),
						formatLastPlayed(romItem.daysSincePlayed, romItem.lastPlayed)));
				dialog.show();
			}
			break;
		case R.id.menu_romlistctx_del_rom: // ROMを削除する
			{
				AlertDialog.Builder dialog = new AlertDialog.Builder(this);
				dialog.setTitle(romItem.baseName);
				dialog.setNegativeButton(R.string.button_cancel, null);
				dialog.setPositiveButton(R.string.button_ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// ROMメニューの項目を取得する
						AlertDialog ad = (AlertDialog) dialog;
						ListView listView = ad.getListView();
						// The OK button stays disabled until a choice is made, so -1 only appears
						// if no item is checked.
						int checkedPos = listView.getCheckedItemPosition();
						switch (checkedPos) {
						case -1:
							break;
						case 0: // ROMリストから削除する
							// Choice 0 only removes the entry from the list, leaving the file
							// itself. The stored path becomes "/", and an empty list clears the
							// search flag so the next resume searches again.
							replaceRomPath(romItem.path, "/");
							romInfo.removeItem(romItem);
							romInfo.refreshIndex();
							adapter.notifyDataSetChanged();
							if (romInfo.getSize() == 0) {
								PreferenceManager.getDefaultSharedPreferences(RomListActivity.this).edit().putBoolean("RomList_Search", false).commit();
							}
							break;
						case 1: // ROMを削除する
							deleteRomFile(romItem);
							break;
						case 2: // ROMファイルと関連ファイルをすべて削除する
							// The related data goes first, while the item is still in romInfo,
							// because deleteAutoSaveFiles re-sorts and scrolls to it.
							deleteAllData(romItem);
							deleteRomFile(romItem);
							break;
						}
					}
				});
				// Any choice enables OK; the button starts disabled by the show call below.
				dialog.setSingleChoiceItems(R.array.title_array_del_rom, -1, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						((AlertDialog) dialog).getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(which != -1);
					}
				});
				dialog.show().getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(false);
			}
			break;
		case R.id.menu_romlistctx_del_data: // 関連ファイルを削除する
			{
				AlertDialog.Builder dialog = new AlertDialog.Builder(this);
				dialog.setTitle(romItem.baseName);
				dialog.setNegativeButton(R.string.button_cancel, null);
				dialog.setPositiveButton(R.string.button_ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// 関連ファイルメニューの項目を取得する
						AlertDialog ad = (AlertDialog) dialog;
						ListView listView = ad.getListView();
						int checkedPos = listView.getCheckedItemPosition();
						switch (checkedPos) {
						case -1:
							break;
						case 0: // 自動セーブファイルを消す
							deleteAutoSaveFiles(romItem);
							break;
						case 1: // セーブステートファイルを消す
							deleteSaveStates(romItem);
							break;
						case 2: // セーブデータを消す
							deleteSaveFile(romItem);
							break;
						case 3: // チートファイルを消す
							deleteCheatFile(romItem);
							break;
						case 4: // 全部消す
							deleteAllData(romItem);
							break;
						}
					}
				});
				// Same pattern as the delete-ROM dialog: OK stays disabled until one of the five
				// choices is picked.
				dialog.setSingleChoiceItems(R.array.title_array_del_data, -1, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						((AlertDialog) dialog).getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(which != -1);
					}
				});
				dialog.show().getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(false);
			}
			break;
		}
		return super.onContextItemSelected(item);
	}

	@SuppressLint("NewApi")
	private void evictSaveBitmap(String path) {
		if (thumbnailCache != null) {
			// After a download or a play session the auto-save image may have changed, so the
			// cached entry for that key is replaced.
			String bitmapPath = SaveFileName.getAutoSaveBitmapPath(path);
			thumbnailCache.remove(bitmapPath);
			thumbnailCache.loadBitmap(bitmapPath);
		}
	}

	/** 自動セーブに関連するファイルを削除する */
	@SuppressLint("NewApi")
	private void deleteAutoSaveFiles(RomInfo.Item romItem) {
		// 自動セーブデータを消す
		File file = new File(SaveFileName.getAutoSaveStatePath(romItem.path));
		if (file.exists()) {
			file.delete();
		}
		// 自動セーブ画像を消す
		String path = SaveFileName.getAutoSaveBitmapPath(romItem.path);
		file = new File(path);
		if (file.exists()) {
			file.delete();
			if (thumbnailCache != null)
				thumbnailCache.remove(path);
		}
		// The item is reloaded and re-sorted, because its data can move it in the current sort
		// order.
		romItem.reload();
		reselectItem(romItem);
		adapter.notifyDataSetChanged();
	}

	/** セーブステートファイルを削除する */
	private static void deleteSaveStates(RomInfo.Item romItem) {
		// Covers state slots 0 through 9, each with its state file and its image.
		for (int i = 0; i < 10; i++) {
			File file = new File(SaveFileName.getSaveStatePath(romItem.path, i));
			if (file.exists())
				file.delete();
			file = new File(SaveFileName.getSaveStateBitmapPath(romItem.path, i));
			if (file.exists())
				file.delete();
		}
	}

	/** セーブデータを削除する */
	private static void deleteSaveFile(RomInfo.Item romItem) {
		// セーブデータを消す
		File file = new File(SaveFileName.getSaveFilePath(romItem.path));
		// Removes both the save data and the clock data for the ROM.
		if (file.exists())
			file.delete();
		// 時刻データを消す
		file = new File(SaveFileName.getRtcFilePath(romItem.path));
		if (file.exists())
			file.delete();
	}

	static void deleteCheatFile(RomInfo.Item romItem) {
		File file = new File(SaveFileName.getCheatFilePath(romItem.path));
		if (file.exists())
			file.delete();
	}

	final void deleteAllData(RomInfo.Item romItem) {
		// Order matters only for the first call, which also refreshes and re-sorts the item.
		deleteAutoSaveFiles(romItem);
		deleteSaveFile(romItem);
		deleteSaveStates(romItem);
		deleteCheatFile(romItem);
	}

	final void deleteRomFile(RomInfo.Item romItem) {
		// ROMファイルを消す
		File file = new File(romItem.path);
		if (file.exists()) {
			file.delete();
		}
		// ROMリストから除外する
		replaceRomPath(romItem.path, "/");
		romInfo.removeItem(romItem);
		romInfo.refreshIndex();
		adapter.notifyDataSetChanged();
		// An empty list clears the search flag, so onResume starts a new search.
		if (romInfo.getSize() == 0) {
			SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(this);
			pref.edit().putBoolean("RomList_Search", false).commit();
		}
	}

	private void replaceRomPath(String oldPath, String newPath) {
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(this);
		// Only the first matching entry is changed, and the scan stops at the first empty value,
		// the same end rule as getRomPathList.
		for (int i = 0; ; i++) {
			String s = pref.getString("RomList_Path" + i, "");
			if (s.length() == 0)
				break;
			if (!s.equals("/") && s.equals(oldPath)) {
				pref.edit().putString("RomList_Path" + i, newPath).commit();
				break;
			}
		}
	}

	/** ROMアダプタ */
	public class RomListAdapter extends BaseAdapter implements SectionIndexer {
		private RomListActivity activity;
		private LayoutInflater inflater;

		public RomListAdapter(Context context) {
			activity = RomListActivity.this;
			inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}

		public int getCount() {
			return activity.romInfo.getSize();
		}

		public Object getItem(int pos) {
			return activity.romInfo.getItem(pos);
		}

		public long getItemId(int pos) {
			return pos;
		}

		public View getView(int pos, View convertView, ViewGroup parent) {
			View view = convertView;
			// The layout is chosen only when a new row is inflated; refreshList detaches the
			// adapter so that switching view type rebuilds the rows.
			if (view == null) {
				view = inflater.inflate(activity.viewType == 0 ? R.layout.romlist_item : R.layout.romlist_item2, null);
			}

			RomInfo.Item romItem = activity.romInfo.getItem(pos);

			TextView textView = (TextView) view.findViewById(R.id.textView_romitem_name);
			// Small icons (1) use 9sp text and large icons (2) use 12sp; the list keeps the
			// layout's own size.
			switch (activity.viewType) {
			case 1:
				textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 9.0f);
				break;
			case 2:
				textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12.0f);
				break;
			}
			textView.setText(romItem.baseName);

			textView = (TextView) view.findViewById(R.id.textView_romitem_subinfo);
			// Only the list layout may have this view; null means the icon layouts leave it out.
			if (textView != null) {
				textView.setText(String.format(activity.getString(R.string.format_romlist_sub_info),
						formatLastPlayed(romItem.daysSincePlayed, romItem.lastPlayed),
						formatFileSize(romItem.fileSize)));
			}

			RatingBar ratingBar = (RatingBar) view.findViewById(R.id.ratingBar_romitem);
			if (ratingBar != null) {
				// Rows that were not played recently enough get 0 stars and hide the bar.
				int numStars = getRatingStars(romItem.daysSincePlayed);
				if (numStars == 0) {
					ratingBar.setVisibility(View.GONE);
				} else {
					ratingBar.setVisibility(View.VISIBLE);
					ratingBar.setNumStars(numStars);
					ratingBar.setRating(numStars);
				}
			}

			ImageView imageView = (ImageView) view.findViewById(R.id.imageView_romitem_image);
			// A cache hit is shown at once. A miss shows the blank image and loads on a background
			// task, and the tag holds the key so the task can tell whether the view has been
			// reused for another row.
			if (thumbnailCache != null) {
				String key = SaveFileName.getAutoSaveBitmapPath(romItem.path);
				Bitmap bitmap = thumbnailCache.get(key);
				if (bitmap != null) {
					imageView.setImageBitmap(bitmap);
				} else {
					new BitmapLoadTask(key, imageView, thumbnailCache, defaultBitmap).execute();
					imageView.setImageBitmap(blankBitmap);
				}
				imageView.setTag(key);
				imageView.setVisibility(View.VISIBLE);
			} else {
				// Without a cache (below API 12), the whole image area is hidden.
				view.findViewById(R.id.layout_romitem_image).setVisibility(View.GONE);
				imageView.setVisibility(View.GONE);
			}

			return view;
		}

		@Override
		public Object[] getSections() {
			// Section lookups go to romInfo's indexer, which drives the fast-scroll sections.
			return activity.romInfo.getIndexer().getSections();
		}

		@Override
		public int getPositionForSection(int sec) {
			return activity.romInfo.getIndexer().getPositionForSection(sec);
		}

		@Override
		public int getSectionForPosition(int pos) {
			return activity.romInfo.getIndexer().getSectionForPosition(pos);
		}
	}

	public class BitmapLoadTask extends AsyncTask {
		private String key;
		private ImageView imageView;
		private BitmapCache cache;
		private Bitmap defaultBitmap;

		public BitmapLoadTask(String key, ImageView imageView, BitmapCache cache, Bitmap defaultBitmap) {
			this.key = key;
			this.imageView = imageView;
			this.cache = cache;
			this.defaultBitmap = defaultBitmap;
		}

		@Override
		protected Object doInBackground(Object[] params) {
			// Runs off the main thread; the result goes to onPostExecute on the main thread.
			return cache.loadBitmap(key);
		}

		@Override
		protected void onPostExecute(Object result) {
			Bitmap bitmap = (Bitmap) result;
			// A row recycled for another ROM while loading has a different tag and is left alone;
			// a null bitmap shows the default icon.
			if (((String) imageView.getTag()).equals(key))
				imageView.setImageBitmap((bitmap == null) ? defaultBitmap : bitmap);
		}
	}

	/** ファイルサイズを整形する */
	public final String formatFileSize(long fileSize) {
		// -1 marks a size that could not be read. Example: 1,572,864 bytes is at least 1024*1024
		// and is shown as 1.5 in the MB format; 1023 bytes is shown as a plain byte count.
		if (fileSize == -1) {
			return getString(R.string.format_romlist_filesize_error);
		} else if (fileSize >= 1024 * 1024 * 1024) {
			return String.format(getString(R.string.format_romlist_filesize_gb), ((float) fileSize) / 1024f / 1024f / 1024f);
		} else if (fileSize >= 1024 * 1024) {
			return String.format(getString(R.string.format_romlist_filesize_mb), ((float) fileSize) / 1024f / 1024f);
		} else if (fileSize >= 1024) {
			return String.format(getString(R.string.format_romlist_filesize_kb), ((float) fileSize) / 1024f);
		} else {
			return String.format(getString(R.string.format_romlist_filesize_b), fileSize);
		}
	}

	/** 最終プレイ日時を整形する */
	private String formatLastPlayed(int daysSincePlayed, long lastPlayed) {
		// -1 means never played. In that case the list shows a "not played" text and the icon
		// views show nothing.
		if (lastPlayed != -1) {
			String diff = "";
			if (daysSincePlayed < 0) {
				diff = String.format(getString(R.string.format_romlist_future), -daysSincePlayed);
			} else if (daysSincePlayed == 0) {
				diff = getString(R.string.format_romlist_today);
			} else if (daysSincePlayed == 1) {
				diff = getString(R.string.format_romlist_yesterday);
			} else if (daysSincePlayed < 30) {
				diff = String.format(getString(R.string.format_romlist_days), daysSincePlayed);
			} else if (daysSincePlayed < 60) {
				diff = String.format(getString(R.string.format_romlist_month), daysSincePlayed / 30);
			} else if (daysSincePlayed < 365) {
				diff = String.format(getString(R.string.format_romlist_months), daysSincePlayed / 30);
			} else if (daysSincePlayed < 730) {
				diff = String.format(getString(R.string.format_romlist_year), daysSincePlayed / 365);
			} else {
				diff = String.format(getString(R.string.format_romlist_years), daysSincePlayed / 365);
			}
			return dateFormat.format(lastPlayed) + " (" + diff + ")";
		} else {
			if (viewType == 0)
				return getString(R.string.msg_romlist_not_played);
			else
				return "";
		}
	}

	/** 星の数を取得する */
	private static int getRatingStars(long daysSincePlayed) {
		// Stars: 0 to 3 days gives 3, 4 to 14 gives 2, 15 to 29 gives 1, and older gives 0. Below
		// Jelly Bean, or for negative day counts, the result is 0.
		if (!EmuEnvironment.isJellyBeanOrLater() || daysSincePlayed < 0)
			return 0;
		if (daysSincePlayed <= 3)
			return 3;
		if (daysSincePlayed <= 14)
			return 2;
		if (daysSincePlayed < 30)
			return 1;
		return 0;
	}

	/**
	 * prefix holds the ROM's directory; the new path is prefix + typed name + the old suffix.
	 */
	private class RenameButtonListener implements View.OnClickListener {
		private EditText nameInput;
		private RomInfo.Item romItem;
		private String prefix;
		private String suffix;
		private AlertDialog dialog;

		RenameButtonListener(EditText nameInput, RomInfo.Item romItem, String prefix, String suffix, AlertDialog dialog) {
			this.nameInput = nameInput;
			this.romItem = romItem;
			this.prefix = prefix;
			this.suffix = suffix;
			this.dialog = dialog;
		}

		@Override
		public void onClick(View v) {
			String fileName = nameInput.getText().toString();
			if (fileName.length() == 0)
				return;
			// '.' is refused along with the path characters, so the typed name cannot change the
			// extension that is added back. Example: typing "New" for "Game.gba" gives directory +
			// "New.gba".
			char[] invalidChars = { '.', '*', '/', '\\', '"', ':', '?', '<', '>', '|' };
			for (int i = 0; i < 10; i++) {
				if (fileName.contains("" + invalidChars[i])) {
					Toast.makeText(RomListActivity.this, R.string.msg_romlist_error_invalidchar, Toast.LENGTH_SHORT).show();
					return;
				}
			}
			if (renameRomFiles(RomListActivity.this, romItem, prefix + fileName + suffix)) {
				dialog.dismiss();
			} else {
				Toast.makeText(RomListActivity.this, R.string.msg_romlist_error_rename, Toast.LENGTH_SHORT).show();
			}
		}
	}

	static boolean renameRomFiles(
			RomListActivity activity,
			RomInfo.Item romItem, // 選択しているROMアイテム
			String newPath) { // 新しいROMパス
		// ROMファイルを変更する
		final String romPath = romItem.path;
		// Index 0 holds the ROM, and the rest hold its save files in matching order, so
		// oldPaths.get(i) renames to newPaths.get(i).
		ArrayList<String> oldPaths = SaveFileName.createSaveFileList(romPath);
		ArrayList<String> newPaths = SaveFileName.createSaveFileList(newPath);
		oldPaths.add(0, romPath);
		newPaths.add(0, newPath);
		// 事前にすべてのファイルが存在しないか調べる
		for (int i = 0; i < oldPaths.size(); i++) {
			File oldFile = new File(oldPaths.get(i));
			File newFile = new File(newPaths.get(i));
			if (!newFile.equals(oldFile) && newFile.exists())
				return false;
		}
		for (int i = 0; i < oldPaths.size(); i++) {
			File oldFile = new File(oldPaths.get(i));
			File newFile = new File(newPaths.get(i));
			// Source files that do not exist are skipped. A rename that fails stops the loop, the
			// files renamed so far get their old names back, and the list entry is left unchanged.
			if (!newFile.equals(oldFile) && oldFile.exists() && !oldFile.renameTo(newFile)) {
				for (int j = 0; j < i; j++)
					new File(newPaths.get(j)).renameTo(new File(oldPaths.get(j)));
				return false;
			}
		}
		// The item, the stored path entry and the index are updated only after every rename has
		// succeeded; the item is then re-sorted so the cursor follows it.
		romItem.setPath(newPath);

		activity.replaceRomPath(romPath, newPath);
		activity.romInfo.refreshIndex();
		activity.reselectItem(romItem);
		activity.adapter.notifyDataSetChanged();

		return true;
	}

	@SuppressLint("NewApi")
	private boolean hasStoragePermission() {
		// Below API 23 the permission is granted at install time, so the check passes.
		return !EmuEnvironment.isMarshmallowOrLater()
				|| (checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED);
	}

	@SuppressLint("NewApi")
	private void requestStoragePermission(int requestCode) {
		requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		// An empty result, as when the request is interrupted, or a denial refreshes the list so
		// that it shows the no-permission message. Once granted, code 1 starts a search and code 2
		// reloads the stored list.
		if (grantResults.length == 0)
			refreshList();
		else if (grantResults[0] != PackageManager.PERMISSION_GRANTED)
			refreshList();
		else if (requestCode == 1)
			startSearch();
		else if (requestCode == 2)
			reloadRomList();
	}
}
