package com.zalratix.advanced;

import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.e.a.DefaultRetryPolicy;
import com.e.a.DownloadManager;
import com.e.a.DownloadRequest;
import com.e.a.DownloadStatusListener;
import com.fire.gba.red.poke.monster.gameboy.emulator.R;

import java.io.File;

public class UpdateActivity extends AppCompatActivity {

    static Context context;
    static ProgressBar progressBar;
    static TextView progressText;
    private static DownloadManager downloader;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        context=this;
        int cpuCore = Runtime.getRuntime().availableProcessors();
        downloader = new DownloadManager(cpuCore);
        setContentView(R.layout.activity_update);
        progressBar=(ProgressBar)findViewById(R.id.updateProgressBar);
        progressText=(TextView)findViewById(R.id.progressText);
        String updateUrl = App.getInstance().getSetupModel().getUpdateUrl();
        final String ts = String.valueOf(System.currentTimeMillis()/1000);
        final String fileName=App.getInstance().getSetupModel().getUpdatePackage()+"_"+ ts + ".apk";
        Uri uri = Uri.parse(updateUrl);
        Uri fileUri = Uri.parse(App.getInstance().getInstallationDir()+ "CachedDownload/" + fileName);
        DownloadRequest request = new DownloadRequest(uri).setRetryPolicy(new DefaultRetryPolicy()).setDestinationURI(fileUri).setPriority(DownloadRequest.Priority.b).setStatusListener(new DownloadStatusListener() {
            @Override
            public final void onDownloadComplete() {
                try {
                    File newfile = new File(App.getInstance().getInstallationDir()+ "CachedDownload/" + fileName);
                    AppHelpers.installApk(context,newfile);
                    System.exit(0);
                } catch (Exception ex) {
                    ex.printStackTrace();
                    Log.d("failed move", String.valueOf(ex.getMessage()));
                    progressText.setText("install failed...");
                    return;
                }
                progressText.setText("Installing...");
            }

            @Override
            public final void onDownloadFailed() {
            }

            @Override
            public final void onProgress(long fileSize, long totalRead, int progress) {
                progressBar.setProgress(progress);
                progressText.setText(App.getInstance().getFileSize(totalRead)+" / "+App.getInstance().getFileSize(fileSize));
            }
        });
        downloader.add(request,0);
    }
}
