package com.zalratix.advanced.view;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.fire.gba.red.poke.monster.gameboy.emulator.R;
import com.zalratix.advanced.App;
import com.zalratix.advanced.downloader.RomItem;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * The online catalog grid: one cell per ROM (thumbnail, title, Download or Play) and a loading row at
 * the end while the next page loads.
 */
public class RomListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    public interface OnLoadMoreListener {
        void onLoadMore();
    }

    public interface OnRomClickListener {
        void onDownloadClick(int index, String title, String url, String fileName, String thumbUrl);

        void onPlayClick(String romPath);
    }

    private static final int TYPE_ROM = 0;
    private static final int TYPE_LOADING = 1;

    private final Context context;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private List<RomItem> items = new ArrayList<RomItem>();
    private OnLoadMoreListener loadMoreListener;
    private OnRomClickListener romClickListener;
    private boolean moreDataAvailable = true;
    // loadRequested: a page is being loaded; loadingRow: its row is shown (added on the next main loop turn,
    // since loadMore is called from a scroll callback, where the list must not change)
    private boolean loadRequested;
    private boolean loadingRow;

    public RomListAdapter(Context context) {
        this.context = context;
    }

    public void setOnLoadMoreListener(OnLoadMoreListener listener) {
        loadMoreListener = listener;
    }

    public void setOnRomClickListener(OnRomClickListener listener) {
        romClickListener = listener;
    }

    public void setMoreDataAvailable(boolean available) {
        moreDataAvailable = available;
    }

    public void setItems(List<RomItem> list) {
        items = new ArrayList<RomItem>(list);
        notifyDataSetChanged();
    }

    public void addItems(List<RomItem> list) {
        int start = items.size();
        items.addAll(list);
        notifyItemRangeInserted(start, list.size());
    }

    /** Asks the listener for the next page, once at a time, while more data is available. */
    public void loadMore() {
        if (!moreDataAvailable || loadRequested || loadMoreListener == null) return;
        loadRequested = true;
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (!loadRequested) return;
                loadingRow = true;
                notifyItemInserted(items.size());
                loadMoreListener.onLoadMore();
            }
        });
    }

    public void removeLoading() {
        loadRequested = false;
        if (loadingRow) {
            loadingRow = false;
            notifyItemRemoved(items.size());
        }
    }

    @Override
    public int getItemCount() {
        return items.size() + (loadingRow ? 1 : 0);
    }

    @Override
    public int getItemViewType(int position) {
        return position < items.size() ? TYPE_ROM : TYPE_LOADING;
    }

    @Override
    public void onAttachedToRecyclerView(RecyclerView recyclerView) {
        super.onAttachedToRecyclerView(recyclerView);
        if (recyclerView.getLayoutManager() instanceof GridLayoutManager) {
            final GridLayoutManager grid = (GridLayoutManager) recyclerView.getLayoutManager();
            grid.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
                @Override
                public int getSpanSize(int position) {
                    return getItemViewType(position) == TYPE_LOADING ? grid.getSpanCount() : 1;
                }
            });
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        if (viewType == TYPE_LOADING) {
            return new RecyclerView.ViewHolder(inflater.inflate(R.layout.catalog_loading, parent, false)) {
            };
        }
        return new RomHolder(inflater.inflate(R.layout.catalog_item, parent, false));
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        if (!(holder instanceof RomHolder)) return;
        final RomHolder rom = (RomHolder) holder;
        final RomItem item = items.get(position);
        rom.title.setText(item.getTitle());
        Glide.with(context).load(item.getThumbUrl()).asBitmap().transform(new ThumbnailTransformation(context)).diskCacheStrategy(DiskCacheStrategy.ALL).placeholder(R.drawable.progress_animation).into(rom.thumb);
        final String romPath = App.getInstance().getInstallationDir() + "roms/" + item.getFileName() + ".zip";
        final boolean downloaded = new File(romPath).exists();
        rom.button.setText(downloaded ? "Play" : "Download");
        rom.button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (romClickListener == null) return;
                if (downloaded) {
                    romClickListener.onPlayClick(romPath);
                } else {
                    romClickListener.onDownloadClick(rom.getAdapterPosition(), item.getTitle(), item.getUrl(), item.getFileName(), item.getThumbUrl());
                }
            }
        });
    }

    static final class RomHolder extends RecyclerView.ViewHolder {
        final ImageView thumb;
        final TextView title;
        final Button button;

        RomHolder(View view) {
            super(view);
            thumb = (ImageView) view.findViewById(R.id.catalogThumb);
            title = (TextView) view.findViewById(R.id.catalogTitle);
            button = (Button) view.findViewById(R.id.catalogButton);
        }
    }
}
