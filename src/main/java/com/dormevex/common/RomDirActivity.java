/*
 * Folder picker that moves through the file system and returns the chosen path. It starts in the
 * "StartPath" extra, or the external storage root if that is missing or empty. It lists only
 * subdirectories, sorted without regard to case, and moves into a folder on tap or up to the
 * parent with the back button. refreshList is the one place that re-reads currentDir and updates
 * the path label, the list and the back button. If a folder cannot be read, it restores currentDir
 * from the label so state and screen agree. The result carries "ResultPath": either the shown path
 * or EmuEnvironment's default ROM folder.
 */
package com.dormevex.common;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import com.fire.gba.red.poke.monster.gameboy.emulator.R;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

/**
 *  フォルダー選択Activity
 *
 */
public class RomDirActivity extends Activity implements View.OnClickListener,
		AdapterView.OnItemClickListener
{
	private ImageButton backButton; // 「一つ戻る」

	private Button selectHereButton; // 「このフォルダーを選択」

	private Button defaultButton; // 「既定」

	private TextView pathView; // パス表示

	private ListView dirList; // リスト表示

	private File currentDir; // カレントディレクトリ

	/**
	 * Names shown in the list; the adapter reads this list directly, so every change to it must be
	 * followed by notifyDataSetChanged.
	 */
	ArrayList<String> dirNames = null;

	private RomDirAdapter adapter;

	private FileNameComparator comparator;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		setContentView(R.layout.romdir);

		dirNames = new ArrayList<String>();
		adapter = new RomDirAdapter(this);
		comparator = new FileNameComparator();

		Intent intent = getIntent();
		String startPath = intent.getStringExtra("StartPath");
		if (startPath == null || startPath.length() == 0)
		{
			currentDir = Environment.getExternalStorageDirectory();
		}
		else
		{
			currentDir = new File(startPath);
		}

		backButton = (ImageButton) findViewById(R.id.buttonBack);
		selectHereButton = (Button) findViewById(R.id.buttonSelectHere);
		defaultButton = (Button) findViewById(R.id.buttonDefault);
		pathView = (TextView) findViewById(R.id.textView_path);
		dirList = (ListView) findViewById(R.id.listView_dir);

		backButton.setOnClickListener(RomDirActivity.this);
		selectHereButton.setOnClickListener(RomDirActivity.this);
		defaultButton.setOnClickListener(RomDirActivity.this);
		dirList.setAdapter(adapter);
		dirList.setOnItemClickListener(RomDirActivity.this);

		refreshList();
	}

	public void onClick(View v)
	{
		switch (v.getId())
		{
		case R.id.buttonBack:
			// At the root getParentFile returns null and nothing changes; refreshList also
			// disables the button there.
			File parent = currentDir.getParentFile();
			if (parent != null)
			{
				currentDir = parent;
				refreshList();
			}
			break;

		case R.id.buttonSelectHere:
			// Uses the label rather than currentDir; refreshList keeps the two equal once a folder
			// has been shown, even after a failed read.
			finishWithPath(pathView.getText().toString());
			break;

		case R.id.buttonDefault:
			finishWithPath(EmuEnvironment.getDefaultRomDir());

			break;
		}
	}

	public void onItemClick(AdapterView<?> parent, View v, int position, long id)
	{
		ListView listView = (ListView) parent;
		String selected = (String) listView.getItemAtPosition(position);
		// The new path joins the current path and the tapped name; if that folder cannot be
		// listed, refreshList goes back to the one shown.
		currentDir = new File(currentDir.getPath() + File.separator + selected);
		refreshList();
	}

	/**
	 * カレントディレクトリ内のフォルダー一覧を更新する
	 */
	private void refreshList()
	{
		File[] listFiles;
		try
		{
			listFiles = EmuEnvironment.listFiles(currentDir, null);
			// A null listing is handled the same way as a thrown exception.
			if (listFiles == null)
				throw new Exception();
			// Cleared only after a listing succeeds, so a failed read leaves the old names on
			// screen.
			dirNames.clear();

			for (int i = 0; i < listFiles.length; i++)
			{
				String name = listFiles[i].getName();

				// フォルダーだけを追加
				if (listFiles[i].isDirectory())
				{
					dirNames.add(name);
				}
			}
			Collections.sort(dirNames, comparator);
			pathView.setText(currentDir.getPath());
			// getParent is null only at the file system root, where Back is disabled.
			backButton.setEnabled(currentDir.getParent() != null);
			adapter.notifyDataSetChanged();
			// Scrolls back to the top for each new folder.
			dirList.setSelection(0);
		}
		catch (Exception e)
		{
			// アクセス不能: stay in the folder that is shown
			if (pathView.length() > 0)
				currentDir = new File(pathView.getText().toString());
		}
	}

	private void finishWithPath(String path)
	{
		Intent intent = new Intent();
		intent.putExtra("ResultPath", path);
		setResult(Activity.RESULT_OK, intent);
		finish();
	}

	/**
	 * フォルダ選択Activity用アダプタ
	 * 
	 * 
	 */
	class RomDirAdapter extends BaseAdapter
	{
		private LayoutInflater inflater;

		private RomDirActivity owner = RomDirActivity.this;

		RomDirAdapter(Context context)
		{
			this.inflater = (LayoutInflater) context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}

		public int getCount()
		{
			return owner.dirNames.size();
		}

		public Object getItem(int pos)
		{
			return owner.dirNames.get(pos);
		}

		public long getItemId(int pos)
		{
			// The position serves as the id, since rows have no other identity.
			return pos;
		}

		public View getView(int pos, View v, ViewGroup parent)
		{
			// A recycled row is reused and only its name text is replaced.
			if (v == null)
			{
				v = inflater.inflate(R.layout.romdir_item, null);
			}
			TextView textView = (TextView) v.findViewById(R.id.textView_dir_name);
			textView.setText(owner.dirNames.get(pos));

			return v;
		}
	}

	class FileNameComparator implements Comparator
	{
		public int compare(Object o1, Object o2)
		{
			String f1 = (String)o1;
			String f2 = (String)o2;
			// Ignoring case sorts "apps", "Backup", "cards" in that order, instead of putting
			// capitalized names first.
			return f1.compareToIgnoreCase(f2);
		}
	}
}
