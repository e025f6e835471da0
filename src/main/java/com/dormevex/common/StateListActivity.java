/*
 * Builds one list of StateItem rows: in load mode the undo state and the previous auto-save when
 * their files exist, then in both modes the ten slots, each with its state and thumbnail paths
 * from SaveFileName. The adapter shows a row's date and thumbnail only when its state file exists,
 * keeping thumbnails in bitmapCache until the activity is destroyed. A tap returns the row's title
 * and id and closes the screen; the activity itself reads and writes no state.
 */
package com.dormevex.common;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.format.DateFormat;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.fire.gba.red.poke.monster.gameboy.emulator.R;

import java.io.File;

/**
 * Lists the save-state slots of one ROM (extras "save" and "path") and returns the chosen one as
 * "state_name" and "state_id": -2 the undo state, -1 the previous auto-save, 0 to 9 the slots.
 */
public class StateListActivity extends Activity implements AdapterView.OnItemClickListener {
    /**
     * Its length sets the slot count, and each slot's id is its index in this array.
     */
    private static final int[] slotTitles = {
        R.string.title_state_slot1, R.string.title_state_slot2, R.string.title_state_slot3,
        R.string.title_state_slot4, R.string.title_state_slot5, R.string.title_state_slot6,
        R.string.title_state_slot7, R.string.title_state_slot8, R.string.title_state_slot9,
        R.string.title_state_slot10
    };

    private final BitmapCache bitmapCache = new BitmapCache();

    /**
     * One row: the id returned to the caller, the state file whose existence and time the row
     * shows, and its thumbnail file.
     */
    static class StateItem {
        String title;
        int id;
        String statePath;
        String bitmapPath;

        StateItem(String title, int id, String statePath, String bitmapPath) {
            this.title = title;
            this.id = id;
            this.statePath = statePath;
            this.bitmapPath = bitmapPath;
        }
    }

    class StateAdapter extends ArrayAdapter<StateItem> {
        StateAdapter(Context context) {
            super(context, R.layout.state_list_item);
        }

        @Override
        public View getView(int pos, View v, ViewGroup parent) {
            // A recycled row view is reused; only a missing one is inflated.
            if (v == null) {
                v = getLayoutInflater().inflate(R.layout.state_list_item, parent, false);
            }
            StateItem item = getItem(pos);
            // The state file decides what the row shows: its last-modified date and time with the
            // thumbnail, or the empty text with no image.
            File file = new File(item.statePath);
            ((TextView) v.findViewById(R.id.textView_state_title)).setText(item.title);
            ((TextView) v.findViewById(R.id.textView_state_date)).setText(file.exists()
                    ? DateFormat.getDateFormat(getContext()).format(file.lastModified()) + " "
                    + DateFormat.getTimeFormat(getContext()).format(file.lastModified())
                    : getString(R.string.title_state_empty));
            ((ImageView) v.findViewById(R.id.imageView_state_thumbnail)).setImageBitmap(
                    file.exists() ? bitmapCache.loadBitmap(item.bitmapPath) : null);
            return v;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.state_list);

        // Without the extra the list is in load mode.
        boolean save = getIntent().getBooleanExtra("save", false);
        String path = getIntent().getStringExtra("path");
        setTitle(save ? R.string.title_state_list_save : R.string.title_state_list_load);

        StateAdapter adapter = new StateAdapter(this);
        if (!save) {
            // The undo state and the previous auto-save are offered only when they exist.
            String undo = SaveFileName.getUndoSaveStatePath(this, path);
            if (new File(undo).exists()) {
                adapter.add(new StateItem(getString(R.string.title_state_undo), -2, undo,
                        SaveFileName.getUndoSaveStateBitmapPath(this, path)));
            }
            String prev = SaveFileName.getPrevAutoSaveStatePath(path);
            if (new File(prev).exists()) {
                adapter.add(new StateItem(getString(R.string.title_state_prev_auto), -1, prev,
                        SaveFileName.getPrevAutoSaveBitmapPath(path)));
            }
        }
        // Slots are listed whether or not their files exist, so saving can pick an empty slot.
        for (int i = 0; i < slotTitles.length; i++) {
            adapter.add(new StateItem(getString(slotTitles[i]), i,
                    SaveFileName.getSaveStatePath(path, i),
                    SaveFileName.getSaveStateBitmapPath(path, i)));
        }
        ListView listView = (ListView) findViewById(R.id.listView_state);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(this);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Drops the cached thumbnails along with the screen.
        bitmapCache.evictAll();
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // A row's position shifts with how many of the undo and auto-save rows were added, so the
        // id is read from the item and not from the position.
        StateItem item = (StateItem) parent.getItemAtPosition(position);
        Intent intent = new Intent();
        intent.putExtra("state_name", item.title);
        intent.putExtra("state_id", item.id);
        setResult(RESULT_OK, intent);
        finish();
    }
}
