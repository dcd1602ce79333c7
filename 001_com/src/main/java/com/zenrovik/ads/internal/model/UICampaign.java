/*
 * Read-only campaign data for the player screen; as a Parcelable it can travel inside an Intent or
 * Bundle.
 */
package com.zenrovik.ads.internal.model;

import android.os.Parcelable;

/**
 * What the player screen shows of a campaign.
 */
public interface UICampaign extends Parcelable {

    boolean isPlayable();

    int getUIType();

    int getUIEndType();

    long getUIPlayTime();

    String getUIEndCard();

    String getUIIcon();

    String getUITitle();

    String getUIDescription();

    String getUIButtonText();

    /**
     * The local path of the downloaded video.
     */
    String getUIPlayUrl();

    boolean isHtmlEndCard();
}
