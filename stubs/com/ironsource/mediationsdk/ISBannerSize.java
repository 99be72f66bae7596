// Stand-in for the ironSource mediation SDK, which no registry here serves; only what IronsourceLoader calls.
package com.ironsource.mediationsdk;

/**
 * Holds no width or height in this stub, unlike the SDK's class, which carries the banner's size.
 */
public class ISBannerSize {

    // Full width, with the height the screen suits.
    public static final ISBannerSize SMART = new ISBannerSize();
}
