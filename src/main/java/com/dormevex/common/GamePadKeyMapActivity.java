/*
 * Lets the user see and change which physical key is bound to each button of one gamepad profile.
 * A GamePadDevice is loaded from the slot given as "SaveID", and its buttons fill a ListView. A
 * header row above the buttons holds the profile name and a footer row below them holds the player
 * choice. Tapping a button row, or choosing Edit for it, starts GamePadKeyDetectActivity. Its
 * result binds the detected key, fills in the device name, descriptor and profile name if they are
 * still blank, and saves. Clear, rename and player changes also save at once through saveDevice,
 * and updateHeader redraws the header after any name or device change.
 */
package com.dormevex.common;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.fire.gba.red.poke.monster.gameboy.emulator.R;

/**
 *  ゲームパッドのキー割り当てを行うActivity
 *
 */
public class GamePadKeyMapActivity extends Activity implements
        View.OnCreateContextMenuListener, AdapterView.OnItemClickListener
{
    /**
     * Adapterクラス
     * 
     */
    class KeyMapAdapter extends ArrayAdapter<GamePadDevice.Button>
    {
        /**
         * Outer activity, used for its shared inflater and for string lookups.
         */
        private GamePadKeyMapActivity owner = GamePadKeyMapActivity.this;

        KeyMapAdapter(Context context)
        {
            super(context, android.R.layout.simple_list_item_2);
        }

        public View getView(int pos, View v, ViewGroup parent)
        {
            if (v == null)
            {
                v = owner.inflater.inflate(android.R.layout.simple_list_item_2,
                        null);
            }
            GamePadDevice.Button button = getItem(pos);

            TextView textView1 = (TextView) v.findViewById(android.R.id.text1);
            textView1.setText(owner.getString(button.labelId));

            TextView textView2 = (TextView) v.findViewById(android.R.id.text2);

            textView2.setText(KeyName.getKeyName(owner, button.code));

            return v;
        }
    }

    /**
     * Set in onCreate before the adapter is attached, and shared with KeyMapAdapter for building
     * rows.
     */
    private LayoutInflater inflater;

    private KeyMapAdapter keyMapAdapter = null;

    /**
     * Profile being edited. The adapter holds these same Button objects, so setting button.code
     * through a row changes this device directly and the next save writes it.
     */
    GamePadDevice gamePadDevice = null;

    private ListView listView = null;

    private View headerView = null;

    private View footerView = null;

    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.gamepad_keymap);

        inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        // A saved state overrides the intent, so a recreated screen reopens the slot it last saved
        // to. The value -1 means no slot, and the device is then left as constructed, without
        // loading.
        int saveId = getIntent().getIntExtra("SaveID", -1);
        if (savedInstanceState != null)
            saveId = savedInstanceState.getInt("SaveID", -1);

        gamePadDevice = new GamePadDevice(this);
        if (saveId != -1)
            gamePadDevice.load(this, saveId);

        listView = (ListView) findViewById(R.id.listView_keymap);
        listView.setOnItemClickListener(this);
        listView.setOnCreateContextMenuListener(this);

        // The header shows the title in text1, and updateHeader fills text2 with the profile name.
        headerView = inflater
                .inflate(android.R.layout.simple_list_item_2, null);
        TextView textView = (TextView) headerView
                .findViewById(android.R.id.text1);
        textView.setText(R.string.title_gamepad_name);
        listView.addHeaderView(headerView);

        footerView = inflater.inflate(android.R.layout.simple_list_item_1, null);
        ((TextView) footerView).setText(R.string.title_gamepad_player);
        listView.addFooterView(footerView);

        keyMapAdapter = new KeyMapAdapter(this);
        // Rows are added in getButtons order, so a row's index in the adapter is also the button's
        // index in the device.
        for (int i = 0; i < gamePadDevice.getButtons().size(); i++)
        {
            keyMapAdapter.add(gamePadDevice.getButtons().get(i));
        }
        listView.setAdapter(keyMapAdapter);

        updateHeader();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);

        // Read back in onCreate, so a recreated activity reloads this slot instead of the
        // intent's.
        outState.putInt("SaveID", gamePadDevice.getSlot());
    }

    /**
     * デバイスを保存する
     */
    final void saveDevice()
    {
        // Nothing is saved while the profile has neither a device name nor a descriptor, for
        // example a new profile before its first detected key.
        if (gamePadDevice.getDevice().isEmpty()
                && gamePadDevice.getDescriptor().isEmpty())
            return; // デバイスが指定されていない

        // ゲームパッド名が空の場合、デバイス名か既定の名前を設定する
        if (gamePadDevice.getName().isEmpty())
        {
            // A blank name becomes the device name, or the default new-profile title when only a
            // descriptor is known.
            gamePadDevice
                    .setName(gamePadDevice.getDevice().isEmpty() ? getString(R.string.title_gamepad_name_new)
                            : gamePadDevice.getDevice());
            updateHeader();
        }

        gamePadDevice.save(this);
    }

    /**
     * Shows the profile name, or the default title if it is blank, followed by the device name in
     * parentheses when one is set; name "Pad" with device "Foo" gives "Pad (Foo)".
     */
    final void updateHeader()
    {
        TextView textView = ((TextView) headerView
                .findViewById(android.R.id.text2));
        String name = gamePadDevice.getName().isEmpty() ? getString(R.string.title_gamepad_name_new)
                : gamePadDevice.getName();
        if (!gamePadDevice.getDevice().isEmpty())
            name += " (" + gamePadDevice.getDevice() + ")";
        textView.setText(name);
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v,
            ContextMenu.ContextMenuInfo menuInfo)
    {
        // The header and footer rows get no menu, so info.id below always refers to an adapter
        // row.
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;

        // ヘッダービューと空のビューは除外
        if (info.targetView == headerView || info.targetView == footerView)
            return;

        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.gamepad_keymap_ctx, menu);
    }

    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item
                .getMenuInfo();

        switch (item.getItemId())
        {
        // info.id is used rather than the list position because the header row shifts list
        // positions by one, while ArrayAdapter's id is the row's index inside the adapter.
        case R.id.menu_gamepad_keymap_edit:
            startKeyDetect((int) info.id);
            break;

        case R.id.menu_gamepad_keymap_clear:
            int pos = (int) info.id;
            GamePadDevice.Button button = keyMapAdapter.getItem(pos);
            // Code 0 marks the button as unbound; the list is redrawn and the change is saved at
            // once.
            button.code = 0;
            keyMapAdapter.notifyDataSetChanged();
            saveDevice();
            break;
        }

        return super.onContextItemSelected(item);
    }

    /**
     * キー判定Activityを起動する
     * 
     * @param pos
     */
    private void startKeyDetect(int pos)
    {
        // Position is read back from the result to choose which button to bind; the device extras
        // pass on what is already known about the pad.
        Intent intent = new Intent(this, GamePadKeyDetectActivity.class);
        intent.putExtra("Position", pos);
        intent.putExtra("DeviceName", gamePadDevice.getDevice());
        intent.putExtra("Moga", gamePadDevice.isMoga());
        intent.putExtra("Descriptor", gamePadDevice.getDescriptor());

        startActivityForResult(intent, 0);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View v, int position, long id)
    {
        // The header row opens a name dialog; the footer row opens the player choice; all others
        // start key detection.
        if (v == headerView)
        {
            // ヘッダービュー
            // ダイアログを表示して、ゲームパッド名を入力させる
            AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this);
            dialogBuilder.setTitle(getString(R.string.title_gamepad_name));

            final EditText text = new EditText(this);
            text.setText(gamePadDevice.getName());
            text.setSingleLine();
            dialogBuilder.setView(text);

            dialogBuilder.setNegativeButton(R.string.button_cancel, null);
            dialogBuilder.setPositiveButton(R.string.button_ok, null);

            final AlertDialog dialog = dialogBuilder.show();
            // The button exists only after show(). Replacing its click listener stops the dialog
            // from closing by itself, so it is dismissed only once a name passes the checks below.
            View button = dialog.getButton(Dialog.BUTTON_POSITIVE);
            button.setOnClickListener(new View.OnClickListener()
            {
                public void onClick(View v)
                {
                    String name = text.getText().toString();
                    if (name.length() == 0)
                        return; // 0文字の場合何もしない

                    // 入力値が有効かチェックする
                    // ファイル名として使えない文字をチェックする
                    char[] invalidChars = { '.', '*', '/', '\\', '"', ':', '?',
                            '<', '>', '|' };
                    // Any of these characters rejects the name with a toast and keeps the dialog
                    // open; for example "Pad.1" fails on '.'.
                    for (int i = 0; i < invalidChars.length; i++)
                    {
                        if (name.contains("" + invalidChars[i]))
                        {
                            Toast.makeText(GamePadKeyMapActivity.this,
                                    R.string.msg_gamepad_error_invalidchar,
                                    Toast.LENGTH_SHORT).show();
                            return; // NG
                        }
                    }

                    // The name stays in memory even when saveDevice skips saving a profile that
                    // has no device yet, and updateHeader shows it either way.
                    gamePadDevice.setName(name);

                    saveDevice();
                    updateHeader();
                    dialog.dismiss();
                }
            });
        }
        else if (v == footerView)
        {
            //フッタービュー
            //ラジオボタンを表示
            final String[] radioList = {
                    getString(R.string.title_gamepad_player_auto),
                    getString(R.string.title_gamepad_player1),
                    getString(R.string.title_gamepad_player2) };
            AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this);
            dialogBuilder.setTitle(R.string.title_gamepad_player);
            dialogBuilder.setNegativeButton(R.string.button_cancel, null);
            // getPlayer() is the checked index and the chosen index is stored unchanged, so 0, 1
            // and 2 stand for auto, player 1 and player 2. Tapping an item saves and closes the
            // dialog without an OK button.
            dialogBuilder.setSingleChoiceItems(radioList,
                    gamePadDevice.getPlayer(),
                    new DialogInterface.OnClickListener()
                    {
                        @Override
                        public void onClick(DialogInterface dialog, int which)
                        {
                            gamePadDevice.setPlayer(which);
                            saveDevice();
                            dialog.dismiss();
                        }
                    });
            dialogBuilder.show();
        }
        else
        {
            // キー判定Activityを起動する
            startKeyDetect((int) id);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // キー判定Activityを終了後、キーを設定する
        if (data == null)
            return;

        if (resultCode != RESULT_OK)
            return;

        int pos = data.getIntExtra("Position", -1);
        String deviceName = data.getStringExtra("DeviceName");
        boolean isMoga = data.getBooleanExtra("Moga", gamePadDevice.isMoga());
        int newKeyCode = data.getIntExtra("KeyCode", 0);
        String descriptor = data.getStringExtra("Descriptor");

        if (pos == -1)
            return; // ここには来ないはず

        if (deviceName.isEmpty() && descriptor.isEmpty())
        {
            return; // デバイスが指定されていない
        }

        if (newKeyCode == 0)
            return; // キーが指定されていない

        // デバイスがまだ設定されていなければ設定する
        if (gamePadDevice.getDevice().isEmpty())
        {
            gamePadDevice.setDevice(deviceName);
            updateHeader();
        }

        // descriptorがまだ設定されていなければ設定する
        if (gamePadDevice.getDescriptor().isEmpty())
        {
            gamePadDevice.setDescriptor(descriptor);
        }

        // ゲームパッド名がなければデバイス名をゲームパッド名にする
        if (gamePadDevice.getName().isEmpty())
        {
            // deviceName may be empty here when only a descriptor came back. The name then stays
            // blank, and saveDevice replaces it with the device name or the default title.
            gamePadDevice.setName(deviceName);
            updateHeader();
        }

        // キーの割り当てを変更する
        for (int i = 0; i < keyMapAdapter.getCount(); i++)
        {
            GamePadDevice.Button button = keyMapAdapter.getItem(i);

            // 既に割り当てられているキーは無効にする
            if (button.code == newKeyCode)
                button.code = 0;
        }
        // Clearing matches first keeps each key on at most one button. If A holds code 96 and 96
        // is detected for B, A drops to 0 and B gets 96.
        GamePadDevice.Button button = keyMapAdapter.getItem(pos);
        button.code = newKeyCode;
        // The Moga flag from the result replaces the device's; when the extra is absent it
        // defaults to the current value.
        gamePadDevice.setMoga(isMoga);

        // 変更を保存
        saveDevice();

        // Redrawing after the save shows both the cleared rows and the newly bound key.
        keyMapAdapter.notifyDataSetChanged();
    }
}
