/*
 * Declares the reports the ad SDK sends: bid outcomes, unwanted campaigns, impressions with the
 * player's user agent, and free-form log lines.
 */
package com.zenrovik.ads.internal.core;

import com.zenrovik.ads.internal.model.Campaign;

import java.util.List;

/**
 * Reports to the ad server; each call is one request.
 */
public interface AdReportApi {

    void reportBidding(Campaign campaign, String ecpm, boolean win);

    /**
     * Campaigns the device does not want, such as those whose app is installed.
     */
    void reportDislike(List<Campaign> campaigns);

    void reportImpression(Campaign campaign, String userAgent);

    void log(String tag, String message);
}
