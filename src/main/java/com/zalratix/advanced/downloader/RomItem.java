package com.zalratix.advanced.downloader;

/**
 * One ROM of the online catalog: its title, download url, file name (saved as roms/<fileName>.zip)
 * and thumbnail url.
 */
public final class RomItem {

    private final String title;
    private final String url;
    private final String fileName;
    private final String thumbUrl;

    public RomItem(String title, String url, String fileName, String thumbUrl) {
        this.title = title;
        this.url = url;
        this.fileName = fileName;
        this.thumbUrl = thumbUrl;
    }

    public String getTitle() {
        return title;
    }

    public String getUrl() {
        return url;
    }

    public String getFileName() {
        return fileName;
    }

    public String getThumbUrl() {
        return thumbUrl;
    }
}
