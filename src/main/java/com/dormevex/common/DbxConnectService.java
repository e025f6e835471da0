/*
 * Handles two query intents whose actions are this class name plus a suffix: one broadcasts the
 * ROM path list to the companion, the other clears the ROM list search flag.
 */
package com.dormevex.common;

import android.app.IntentService;
import android.content.Intent;

public class DbxConnectService extends IntentService
{
    private static final String ROMLIST_QUERY_ACTION = DbxConnectService.class.getName() +
            ".QUERY_ROMLIST";
    private static final String SET_SEARCH_FLAG_QUERY_ACTION = DbxConnectService.class.getName() +
            ".QUERY_SET_SEARCH_FLAG";

    public DbxConnectService()
    {
        // IntentService uses this name for its worker thread.
        super(DbxConnectService.class.getName());
    
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        // Intents arrive one at a time off the main thread, and unmatched actions are ignored.
        String action = intent.getAction();
        if (action.equals(ROMLIST_QUERY_ACTION))
        {
            DbxConnect.sendRomListIntent(this);
        }
        else if (action.equals(SET_SEARCH_FLAG_QUERY_ACTION))
        {
            RomListActivity.setSearchFlag(this, false);
        }
    }
}
