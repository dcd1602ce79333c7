/*
 * Holds one campaign's creative (video, end card, icon and texts), filled from the server's JSON
 * or carried through Parcels. It also maps the video's URL to the local file its download is
 * stored in, so the same URL always lands at the same path.
 */
package com.zenrovik.ads.internal.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.zenrovik.ads.WudiAd;

import java.io.File;
import java.lang.reflect.Type;

import okio.ByteString;

import org.json.JSONObject;

public class Media implements JsonDeserializable, Parcelable {

    private String video_url;
    private String end_card;
    private String icon;
    private String title;
    private String description;
    private String button_text;

    public Media() {
    }

    /**
     * The order must match writeToParcel exactly, since a Parcel is read by position.
     */
    public Media(Parcel in) {
        video_url = in.readString();
        end_card = in.readString();
        icon = in.readString();
        title = in.readString();
        description = in.readString();
        button_text = in.readString();
    }

    public String getVideo_url() {
        return video_url;
    }

    public String getEnd_card() {
        return end_card;
    }

    public String getIcon() {
        return icon;
    }

    public String getTitle() {
        return title;
    }

    public String getDescription() {
        return description;
    }

    public String getButton_text() {
        return button_text;
    }

    public String getStoragePath() {
        return getStorageFile().getPath();
    }

    /**
     * Where the video's download lands: the cache dir, named by the MD5 of the video's URL.
     */
    public File getStorageFile() {
        // The directory is not created here; whoever writes the file has to make it first.
        File dir = new File(WudiAd.getContext().getCacheDir(), "wudi_videos");
        // The name is the hex MD5 of the URL's UTF-8 bytes, always 32 characters, so any URL gives
        // a valid file name and two campaigns with the same video URL share one file.
        return new File(dir, ByteString.encodeUtf8(video_url).md5().hex());
    }

    @Override
    public void deserialize(String rawJson, Type tClass) throws Exception {
        JSONObject jsonObject = new JSONObject(rawJson);
        // optString turns a missing key into an empty string rather than null.
        video_url = jsonObject.optString("video_url");
        end_card = jsonObject.optString("end_card");
        icon = jsonObject.optString("icon");
        title = jsonObject.optString("title");
        description = jsonObject.optString("description");
        button_text = jsonObject.optString("button_text");
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(video_url);
        dest.writeString(end_card);
        dest.writeString(icon);
        dest.writeString(title);
        dest.writeString(description);
        dest.writeString(button_text);
    }

    public static final Creator<Media> CREATOR = new Creator<Media>() {
        @Override
        public Media createFromParcel(Parcel in) {
            return new Media(in);
        }

        @Override
        public Media[] newArray(int size) {
            return new Media[size];
        }
    };
}
