/*
 * Outcomes of an ad request or display, sent to Unity as strings.
 */
package com.gartalin.vire_library;

public enum AdResult {
    Finished, Skipped, Failed, NoAd, HasAd
}
