/*
 * Stand-in for the Google Mobile Ads SDK's start-up status.
 */
package com.google.android.gms.ads.initialization;

/**
 * Carries no adapter statuses, unlike the SDK's getAdapterStatusMap.
 */
public class InitializationStatus {
}
