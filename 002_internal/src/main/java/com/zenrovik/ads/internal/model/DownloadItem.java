/*
 * Holds a download's URL and target path, fixed once built, and carries them through Parcels so
 * they can travel in Intents.
 */
package com.zenrovik.ads.internal.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.File;

/**
 * One download: the URL and the file it lands in.
 */
public class DownloadItem implements Parcelable {

    private final String url;
    private final String path;

    public DownloadItem(String url, String path) {
        this.url = url;
        this.path = path;
    }

    /**
     * Reads in the order writeToParcel writes, url then path; changing one order without the other
     * swaps the two.
     */
    public DownloadItem(Parcel in) {
        url = in.readString();
        path = in.readString();
    }

    public String getUrl() {
        return url;
    }

    public File getFile() {
        // A new File on each call, built from the stored path; nothing is checked on disk.
        return new File(path);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(url);
        dest.writeString(path);
    }

    public static final Creator<DownloadItem> CREATOR = new Creator<DownloadItem>() {
        @Override
        public DownloadItem createFromParcel(Parcel in) {
            return new DownloadItem(in);
        }

        @Override
        public DownloadItem[] newArray(int size) {
            return new DownloadItem[size];
        }
    };
}
