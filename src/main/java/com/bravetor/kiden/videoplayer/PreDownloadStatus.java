/*
 * Mutable record of a URL, its progress count and a caching flag that starts false.
 */
package com.bravetor.kiden.videoplayer;

public class PreDownloadStatus {
    public String url;
    public int progress;
    public boolean isCaching;

    public PreDownloadStatus(String url, int progress) {
        this.url = url;
        this.progress = progress;
        this.isCaching = false;
    }
}
