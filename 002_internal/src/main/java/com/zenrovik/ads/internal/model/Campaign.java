/*
 * Holds one ad campaign that can be parsed from JSON, passed through an Android Parcel, shown
 * through UI getters and compared by ecpm bid against another campaign or a price floor. The fetch
 * time is stamped when the no-arg constructor runs, or restored from a parcel, and isValid checks
 * its age. The Parcel constructor must read fields in exactly the order writeToParcel writes them.
 * UI text and the playable file come from the nested Media object.
 */
package com.zenrovik.ads.internal.model;

import android.os.Parcel;
import android.os.Parcelable;

import androidx.annotation.Nullable;

import com.zenrovik.ads.internal.Utils;
import com.zenrovik.ads.internal.core.Biddable;

import java.lang.reflect.Type;

import org.json.JSONObject;

public class Campaign implements JsonDeserializable, UICampaign, Biddable<Campaign> {

    // 30分钟
    private static final long ADVERTISING_TIMEOUT = 1000 * 60 * 30L;

    private String ecpm;
    private String bundle_id;// 包名
    private String sub_task_id;
    private int end_type;
    private String ad_id;// 广告id
    private String download_url;
    private String is_normal;
    private String is_redirect;
    private int type;
    private Media media;
    private long play_time;// 视频播放时长
    /**
     * Set only by the constructors; deserialize does not refresh it, so the age counts from when
     * the object was created.
     */
    private long fetch_time;


    public Campaign() {
        fetch_time = Utils.getTimestamp();
    }

    /**
     * Mirrors writeToParcel field by field. Adding or reordering a field in one method without the
     * other shifts every later read.
     */
    public Campaign(Parcel in) {
        ecpm = in.readString();
        bundle_id = in.readString();
        sub_task_id = in.readString();
        end_type = in.readInt();
        ad_id = in.readString();
        download_url = in.readString();
        is_normal = in.readString();
        is_redirect = in.readString();
        type = in.readInt();
        media = in.readParcelable(Media.class.getClassLoader());
        play_time = in.readLong();
        fetch_time = in.readLong();
    }


    /**
     * The comparison is strict: a campaign whose age is exactly 1,800,000 is already invalid.
     */
    public boolean isValid() {

        long age = Utils.getTimestamp() - fetch_time;
        return age < ADVERTISING_TIMEOUT;
    }


    public String getEcpm() {
        return ecpm;
    }

    public String getBundle_id() {
        return bundle_id;
    }

    public String getSub_task_id() {
        return sub_task_id;
    }

    public Media getMedia() {
        return media;
    }

    public int getEnd_type() {
        return end_type;
    }

    public String getAd_id() {
        return ad_id;
    }

    public String getDownload_url() {
        return download_url;
    }

    public String getIs_normal() {
        return is_normal;
    }

    public String getIs_redirect() {
        return is_redirect;
    }

    public int getType() {
        return type;
    }


    public long getPlay_time() {
        return play_time;
    }

    public long getFetch_time() {
        return fetch_time;
    }

    @Override
    public void deserialize(String rawJson, Type tClass) throws Exception {
        // Missing keys do not throw, because the opt getters return "" for strings and 0 for
        // numbers. Only a malformed rawJson makes the JSONObject constructor throw.
        JSONObject jsonObject = new JSONObject(rawJson);

        ecpm = jsonObject.optString("ecpm");
        bundle_id = jsonObject.optString("bundle_id");
        sub_task_id = jsonObject.optString("sub_task_id");
        end_type = jsonObject.optInt("end_type");
        ad_id = jsonObject.optString("ad_id");
        download_url = jsonObject.optString("download_url");
        is_normal = jsonObject.optString("is_normal");
        is_redirect = jsonObject.optString("is_redirect");
        type = jsonObject.optInt("type");

        // An existing Media is reused and overwritten in place. The nested "media" value is read
        // back as text and parsed again by Media.
        if (media == null) {
            media = new Media();
        }
        play_time = jsonObject.optLong("play_time");
        media.deserialize(jsonObject.optString("media"), Media.class);


    }


    /**
     * Playable only when media is present and its storage file already exists on disk.
     */
    public boolean isPlayable() {
        Media media = getMedia();
        return media != null && media.getStorageFile().exists();
    }


    /**
     * Types 1 and 2 pass through unchanged. Any other value, such as 0 or 3, falls back to 1.
     */
    public int getUIType() {
        int type = getType();
        if (type == 1) {
            return 1;
        } else if (type == 2) {
            return 2;
        }
        return 1;
    }

    public int getUIEndType() {
        return getEnd_type();
    }

    public long getUIPlayTime() {
        return getPlay_time();
    }

    /**
     * This and the other media getters return "" when no Media has been set.
     */
    public String getUIEndCard() {
        return getMedia() != null ? getMedia().getEnd_card() : "";
    }

    public String getUIIcon() {
        return getMedia() != null ? getMedia().getIcon() : "";
    }

    public String getUITitle() {
        return getMedia() != null ? getMedia().getTitle() : "";
    }

    public String getUIDescription() {
        return getMedia() != null ? getMedia().getDescription() : "";
    }

    public String getUIButtonText() {
        return getMedia() != null ? getMedia().getButton_text() : "";
    }


    public String getUIPlayUrl() {
        return getMedia() != null ? getMedia().getStoragePath() : "";
    }

    /**
     * Only end type 7 counts as an HTML end card.
     */
    public boolean isHtmlEndCard() {
        return getUIEndType() == 7;
    }


    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(getEcpm());
        dest.writeString(getBundle_id());
        dest.writeString(getSub_task_id());
        dest.writeInt(getEnd_type());
        dest.writeString(getAd_id());
        dest.writeString(getDownload_url());
        dest.writeString(getIs_normal());
        dest.writeString(getIs_redirect());
        dest.writeInt(getType());
        dest.writeParcelable(getMedia(), 0);
        dest.writeLong(getPlay_time());
        dest.writeLong(getFetch_time());
    }

    @Override
    public boolean bidding(Campaign campaign) {
        if (campaign == null) {
            return true;
        } else {
            double myEcpm = Utils.toSafeDouble(getEcpm(), 0);
            double otherEcpm = Utils.toSafeDouble(campaign.getEcpm(), 0);
            return myEcpm >= otherEcpm;
        }
    }

    @Override
    public boolean bidding(double ecpm) {
        double myEcpm = Utils.toSafeDouble(getEcpm(), 0);
        return myEcpm >= ecpm;
    }


    @Override
    public boolean equals(@Nullable Object obj) {
        return super.equals(obj);
    }

    /**
     * Rebuilds instances through the Parcel constructor, so it relies on the same field order.
     */
    public static final Parcelable.Creator<Campaign> CREATOR = new Parcelable.Creator<Campaign>() {
        @Override
        public Campaign createFromParcel(Parcel in) {
            return new Campaign(in);
        }

        @Override
        public Campaign[] newArray(int size) {
            return new Campaign[size];
        }
    };
}
