// Stand-in for Google Mobile Ads' LoadAdError: what a failed load hands to its callback.
package com.google.android.gms.ads;

/**
 * Carries no code or message in this stub, unlike the real LoadAdError, which has getCode and
 * getMessage.
 */
public class LoadAdError {
}
