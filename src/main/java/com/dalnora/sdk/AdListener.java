/*
 * BaseLoader passes every channel's reports to one listener; onEvent takes an action and a
 * category rather than a position, and banner reports name "Banner" as their position.
 */
package com.dalnora.sdk;

/**
 * Hears the reports of every channel; each carries the position of the placement it concerns.
 */
public interface AdListener {

    void onAdAvailable(String position);

    void onAdError(String position);

    void onAdImpressed(String position);

    void onAdPlayCompleted(String position);

    void onAdClosed(String position);

    void onAdShowFailed(String position);

    void onAdClicked(String position);

    void onEvent(String action, String category);
}
