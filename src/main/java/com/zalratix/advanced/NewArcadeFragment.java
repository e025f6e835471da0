package com.zalratix.advanced;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.e.a.DefaultRetryPolicy;
import com.e.a.DownloadManager;
import com.e.a.DownloadRequest;
import com.e.a.DownloadStatusListener;
import com.solravia.ROMManager;
import com.fire.gba.red.poke.monster.gameboy.emulator.R;
import com.zalratix.advanced.view.RomListAdapter;
import com.zalratix.advanced.view.ThumbnailTransformation;
import com.dormevex.common.EmuEnvironment;
import com.dormevex.common.SaveFileName;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import pub.devrel.easypermissions.AfterPermissionGranted;
import pub.devrel.easypermissions.AppSettingsDialog;
import pub.devrel.easypermissions.EasyPermissions;

public class NewArcadeFragment extends Fragment implements EasyPermissions.PermissionCallbacks, EasyPermissions.RationaleCallbacks {

    static Context context;
    static Activity activity;
    private RecyclerView romListView;
    static int pageNumber;
    TextView noInternetText;
    static RomListAdapter adapter;

    static int selectedIndex;
    static String romTitle;
    static String romUrl;
    static String romFileName;
    static String romThumbUrl;
    static int downloadId;

    static boolean cancelInProgress;
    static ProgressBar progressBar;
    static TextView statusText;
    static AlertDialog progressDialog;
    static String romPath;

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        context = getContext();
        activity = getActivity();
        pageNumber = 1;
        downloader = new DownloadManager();
        Log.d("fragment", "panggil oncreate");
    }

    static final class GetRomListTask extends AsyncTask {

        @Override
        protected final void onPreExecute() {

        }

        @Override
        protected final Object doInBackground(Object[] params) {
            return AppHelpers.parseRomPage(AppHelpers.httpGet(((String[]) params)[0]));
        }

        @Override
        protected final void onPostExecute(Object result) {
            ArrayList romList = (ArrayList) result;
            if (romList == null) {
                adapter.setMoreDataAvailable(false);
                adapter.removeLoading();
                Toast.makeText(context, "No More Data Available", Toast.LENGTH_LONG).show();
            } else {
                adapter.removeLoading();
                if (pageNumber == 1) adapter.setItems(romList);
                else adapter.addItems(romList);
                adapter.setMoreDataAvailable(true);
                pageNumber++;
            }
        }
    }

    public static void gojob(String url) {
        new GetRomListTask().execute(new String[]{url});
    }

    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_newarcade, container, false);
        final NewArcadeFragment fragment = this;
        romListView = (RecyclerView) v.findViewById(R.id.romlistview);
        final GridLayoutManager gridLayoutManager = new GridLayoutManager(getContext(), 2, GridLayoutManager.VERTICAL, false);
        romListView.setLayoutManager(gridLayoutManager);
        adapter = new RomListAdapter(getContext());
        // A new view starts its empty list from the first page again.
        pageNumber = 1;
        noInternetText = (TextView) v.findViewById(R.id.txtNoInternet);

        adapter.setOnLoadMoreListener(new RomListAdapter.OnLoadMoreListener() {
            @Override
            public final void onLoadMore() {
                if (isNetworkAvailable()) {
                    ROMManager.LoadJSON(String.valueOf(pageNumber));
                    fragment.noInternetText.setVisibility(View.GONE);
                } else {
                    adapter.removeLoading();
                    fragment.noInternetText.setVisibility(View.VISIBLE);
                }
            }

        });
        adapter.setOnRomClickListener(new RomListAdapter.OnRomClickListener() {
            @Override
            public void onDownloadClick(int index, String title, String url, String fileName, String thumbUrl) {
                selectedIndex = index;
                romTitle = title;
                romUrl = url;
                romFileName = fileName;
                romThumbUrl = thumbUrl;
                fragment.requiredPermsTask();
            }

            @Override
            public void onPlayClick(String path) {
                romPath = path;
                ROMManager.playGame(fragment.getActivity());
            }
        });
        romListView.setAdapter(adapter);
        romListView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public final void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);

                // load the next page once the last item is fully visible
                GridLayoutManager gridLayoutManager = (GridLayoutManager) recyclerView.getLayoutManager();
                if (dy > 0 && gridLayoutManager.findLastCompletelyVisibleItemPosition() == adapter.getItemCount() - 1) {
                    adapter.loadMore();
                    Log.d("posisi", "go loading");
                }
                if (dy > 0) {
                    Log.d("posisi", gridLayoutManager.getChildCount() + " " + gridLayoutManager.getItemCount() + " " + gridLayoutManager.findFirstVisibleItemPosition() + " " + gridLayoutManager.findLastCompletelyVisibleItemPosition());
                }
            }
        });
        if (isNetworkAvailable()) {
            ROMManager.LoadJSON(String.valueOf(pageNumber));
            noInternetText.setVisibility(View.GONE);
        } else {
            noInternetText.setVisibility(View.VISIBLE);
        }

        Log.d("fragment", "panggil oncreate view");
        return v;
    }

    static DownloadManager downloader;

    public static void startBinder()
    {
        final int romIndex = selectedIndex;
        final String url = romUrl;
        final String fileName = romFileName;
        final String romTittle = romTitle;
        String romThumb = romThumbUrl;
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        View view = LayoutInflater.from(context).inflate(R.layout.custom_progress_dialog,null);
        builder.setView(view);
        builder.setCancelable(false);
        progressBar = (ProgressBar) view.findViewById(R.id.progressBar);
        TextView tittleText = (TextView) view.findViewById(R.id.tittleText);
        tittleText.setText(romTittle);
        statusText = (TextView) view.findViewById(R.id.statusText);
        statusText.setText("wait...");
        ImageView imgThumb=(ImageView) view.findViewById(R.id.imageThumb);
        Glide.with(context).load(romThumb).asBitmap().transform(new ThumbnailTransformation(context)).diskCacheStrategy(DiskCacheStrategy.ALL).placeholder(R.drawable.progress_animation).into(imgThumb);
        Button btnCancel=(Button)view.findViewById(R.id.btnCancel);
        btnCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(!cancelInProgress) {
                    cancelInProgress=true;
                    downloader.cancel(downloadId);
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            progressDialog.dismiss();
                            cancelInProgress=false;
                        }
                    }, 2000);
                }
            }
        });
        progressDialog = builder.create();
        progressDialog.show();
        Uri uri = Uri.parse(url);
        Uri fileUri = Uri.parse(App.getInstance().getInstallationDir()+ "CachedDownload/" + fileName);
        DownloadRequest request = new DownloadRequest(uri).setRetryPolicy(new DefaultRetryPolicy()).setDestinationURI(fileUri).setPriority(DownloadRequest.Priority.b).setStatusListener(new DownloadStatusListener() {
            @Override
            public void onDownloadComplete() {
                File downFolder = new File(App.getInstance().getInstallationDir() + "roms/");
                if(!downFolder.exists())
                {
                    downFolder.mkdirs();
                }
                try {
                    File oldfile = new File(App.getInstance().getInstallationDir() + "CachedDownload/" + fileName);
                    File newfile = new File(App.getInstance().getInstallationDir() + "roms/" + fileName + ".zip");
                    if (oldfile.renameTo(newfile)) {
                        progressDialog.dismiss();
                        adapter.notifyDataSetChanged();
                        ROMManager.exit(activity);
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                    Log.d("failed move", ex.getMessage());
                }
            }

            @Override
            public void onDownloadFailed()
            {
                //failed / canceled
                statusText.setText("download failed/cancelled...");
            }

            @Override
            public void onProgress(long fileSize, long totalRead, int progress) {
                progressBar.setProgress(progress);
                statusText.setText(App.getInstance().getFileSize(totalRead) + "/" + App.getInstance().getFileSize(fileSize));
            }
        });
        downloadId = downloader.add(request,romIndex);
    }

    public static void openActivity() {

        File file = new File(romPath);
        if (file.exists()) {
            SaveFileName.init(activity);
            SaveFileName.importSaveFile(romPath);
            if (EmuEnvironment.isKitkatOrLater()) {
                String directory = SaveFileName.getCurrentSaveDir();
                if (directory != null) {
                    if (!isWritableDir(directory)) return;
                } else {
                    if (!isWritableDir(file.getParent())) return;
                }
            }
            Intent intent = new Intent(activity, com.dormevex.johngba.MainActivity.class);
            intent.putExtra("Path", romPath);
            activity.startActivity(intent);
        }
    }
    private static boolean isWritableDir(String dir) {
        if (!dir.endsWith("/")) dir = dir + "/";
        File file = new File(dir + "test.tmp");
        try {
            file.createNewFile();
            file.delete();
        } catch (IOException e) {
            file.delete();
            return false;
        }
        return true;
    }
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                           int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        EasyPermissions.onRequestPermissionsResult(requestCode, permissions, grantResults, this);
    }

    @Override
    public final void onPermissionsGranted(int requestCode, List<String> perms) {
    }

    @Override
    public final void onPermissionsDenied(int requestCode, List<String> perms) {
        if (EasyPermissions.somePermissionPermanentlyDenied(this, perms)) {
            new AppSettingsDialog.Builder(this).build().show();
        }
    }
    @Override
    public final void onRationaleAccepted(int requestCode) {
    }

    @Override
    public final void onRationaleDenied(int requestCode) {
    }

    @Override
    public final void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == AppSettingsDialog.DEFAULT_SETTINGS_REQ_CODE) {
            if (App.getInstance().hasStoragePermission()) {
                boolean instalasidone;
                instalasidone = App.getInstance().getInstallationDir() != null;
                if (!instalasidone) {
                    instalasidone = App.ensureInstallationDir(App.getDefaultInstallationDIR());
                    if (!instalasidone) return;
                    App.getInstance().setInstallationDir(App.getDefaultInstallationDIR());
                    App.getInstance().ensureMarkerFile();
                }
                ROMManager.downloadROM(getActivity());
            }
        }
    }

    @AfterPermissionGranted(124)
    public void requiredPermsTask() {
        boolean instaldone;
        if (App.getInstance().hasStoragePermission()) {
            instaldone = App.getInstance().getInstallationDir() != null;
            if (!instaldone) {
                instaldone = App.ensureInstallationDir(App.getDefaultInstallationDIR());
                if (!instaldone) return;
                App.getInstance().setInstallationDir(App.getDefaultInstallationDIR());
                App.getInstance().setRomsDir(App.getDefaultInstallationDIR() + "roms/");
                App.getInstance().ensureMarkerFile();
            }
            ROMManager.downloadROM(getActivity());
        } else {
            EasyPermissions.requestPermissions(this, "This app needs access to your storage and internets.", 124, App.getInstance().permissions);
        }
    }

    @Override
    public final void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    private static boolean isNetworkAvailable() {
        ConnectivityManager connectivityManager
                = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        return connectivityManager.getActiveNetworkInfo() != null && connectivityManager.getActiveNetworkInfo().isConnected();
    }


}
