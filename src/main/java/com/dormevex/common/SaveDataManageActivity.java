/*
 * Shows a two-row list of save-data actions: choosing where save files live and copying existing
 * files into the app's own folder. Both routes end in DataImporter.showCopyDialog, which reports a
 * failed copy back through the Handler as message 1, shown here as a toast. The folder choice is
 * stored through SaveFileName.setRedirectDir, and choosing the folder beside the ROMs on KitKat or
 * later also shows a notice.
 */
package com.dormevex.common;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.Toast;

import com.fire.gba.red.poke.monster.gameboy.emulator.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SaveDataManageActivity extends Activity implements AdapterView.OnItemClickListener {

    /**
     * Row order here fixes the positions onItemClick switches on: 0 chooses the folder, 1 copies.
     */
    final static private int titleIds[] = new int[]{
            R.string.title_save_data_dir,
            R.string.title_save_data_copy_to_john_dir
    };

    private SimpleAdapter adapter = null;
    private DataImporter importer = null;
    private Handler handler = null;
    private List<Map<String, String>> items = null;

    public SaveDataManageActivity() {
        // Created in the constructor, so the Handler is bound to the thread that builds the
        // activity, normally the main thread, where the toast can be shown.
        handler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                // Only message 1 is acted on; other codes are ignored.
                switch (msg.what) {
                    case 1:
                        Toast.makeText(SaveDataManageActivity.this, getString(R.string.msg_error_copyfile), Toast.LENGTH_SHORT).show();
                        break;
                }
            }
        };
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.save_data_manage);

        // The importer gets the handler made in the constructor for its error reports.
        importer = new DataImporter(this, handler);

        // アイテムリスト
        items = new ArrayList<Map<String, String>>();
        for (int resid : titleIds) {
            Map<String, String> map = new HashMap<String, String>();
            // The "Title" key must match the from-array given to the adapter below.
            map.put("Title", getString(resid));
            items.add(map);
        }
        adapter = new SimpleAdapter(
                this,
                items,
                android.R.layout.simple_list_item_1,
                new String[]{"Title"},
                new int[]{android.R.id.text1});

        ListView listView = (ListView) findViewById(R.id.listView_save_data);
        listView.setOnItemClickListener(this);
        listView.setAdapter(adapter);
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
        switch (position) {
            case 0: {
                // セーブデータの入出力先を選択する
                final String[] labels = new String[]{
                        getString(R.string.title_save_data_john_dir),
                        getString(R.string.title_save_data_rom_dir)};
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setTitle(R.string.title_save_data_dir);
                // Row 0, the John directory, is checked when redirection is on; row 1, the ROM
                // directory, is checked otherwise.
                builder.setSingleChoiceItems(labels, SaveFileName.isRedirectDir() ? 0 : 1, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        // Row 0 means redirect on; any other row, here row 1, means off.
                        final boolean newValue = which == 0;
                        boolean oldValue = SaveFileName.isRedirectDir();
                        // Stored and applied before startImport, so later path lookups through
                        // SaveFileName already use the new folder.
                        SaveFileName.setRedirectDir(SaveDataManageActivity.this, newValue);
                        // A copy toward the chosen folder is offered only on a switch, not when the
                        // same choice is picked again.
                        if (newValue != oldValue)
                            startImport(newValue);
                        // The notice appears whenever the ROM folder is picked on KitKat or later,
                        // even if the setting did not change.
                        if (!newValue && EmuEnvironment.isKitkatOrLater()) {
                            showAlert(
                                SaveDataManageActivity.this,
                                getString(R.string.title_notice),
                                getString(R.string.msg_kitkat_notice)
                            );
                        }
                    }
                });
                // Cancel only closes the dialog; nothing is stored.
                builder.setNegativeButton(R.string.button_cancel, null);
                builder.show();
                break;
            }
            case 1:
                // John側のディレクトリにコピーする
                startImport(true);
                break;
        }
    }

    /**
     * Passes the direction straight to the importer, which shows the dialog and performs the copy.
     */
    final void startImport(final boolean johnDir) {
        importer.showCopyDialog(johnDir);
    }

    /**
     * A plain message dialog whose single OK button only closes it.
     */
    static void showAlert(Context ctx, String title, String text) {
        AlertDialog.Builder builder = new AlertDialog.Builder(ctx);
        builder.setTitle(title);
        builder.setMessage(text);
        builder.setPositiveButton(R.string.button_ok, null);
        builder.show();
    }

    public static void showKitkatUpdateNoticeDlg(Context ctx) {
        // Shown only on KitKat or later when redirect is off; otherwise returns with no dialog.
        if (!EmuEnvironment.isKitkatOrLater() || SaveFileName.isRedirectDir())
            return;
        SaveDataManageActivity.showAlert(ctx,
            ctx.getString(R.string.title_notice),
            ctx.getString(R.string.msg_kitkat_update_notice)
        );
    }
}
