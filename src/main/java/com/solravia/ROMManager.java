/*
 * Declares entry points implemented in the native rommanager library, which the static initializer
 * loads once when the class is first used. The class also has one plain Java check that reads the
 * app's ads setting.
 */
package com.solravia;

import android.app.Activity;

import com.zalratix.advanced.App;

public class ROMManager {
   public static native String init();
   public static native void register(Activity activity);
   public static native void LoadJSON(String page);
   public static native void LoadJSONROM();
   public static native void LoadSetup();
   public static native void start(Activity activity);
   public static native void exit(Activity activity);
   public static native void playGame(Activity activity);
   public static native void searchROM(Activity activity);
   public static native void downloadROM(Activity activity);
   public static native void downloadInROM(Activity activity);
   public static native void playInGame(Activity activity);
   public static native void addCheat(Activity activity);

   static {
      try {
         // A load Error is only printed, so the class still initializes. The native methods would
         // then throw UnsatisfiedLinkError when they are called.
         System.loadLibrary("rommanager");
      }catch (Error e){
         e.printStackTrace();
      }
   }

   public static boolean isAdsEnabled(){
      // Depends on App.getInstance() returning an instance that holds ads settings.
      return App.getInstance().getAdsSettings().isEnabled();
   }
}
