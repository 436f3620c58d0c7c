/*
 * Holds the app identity, the ad page URL and two timeouts, and carries them between components as
 * a Parcelable. Callers set the public identity fields, while the URL and the timeouts start at
 * class defaults. Both the service and the activity receive this object: the service through
 * initialize, the activity through intent extras.
 */
package com.gartalin.vire_library;

import android.os.Parcel;
import android.os.Parcelable;

public final class VireSettings implements Parcelable {
    private static final String TAG = "VIRE_Settings";

    /**
     * Defaults in milliseconds: 10 s for a page load and 1 s for an ad request.
     */
    private static final long defaultPageLoadTimeoutMillis = 10000;
    private static final long defaultAdTimeoutMillis = 1000;

    public static final Creator<VireSettings> CREATOR = new Creator<VireSettings>() {
        @Override
        public VireSettings createFromParcel(Parcel in) {
            return new VireSettings(in);
        }

        @Override
        public VireSettings[] newArray(int size) {
            return new VireSettings[size];
        }
    };

    public String app_id = ""; // Overwritten by init fct.
    public String app_version = ""; // Overwritten by init fct.
    public String advertisingId = "";
    public String bundleId = ""; // Overwritten by init fct.

    String adUrl = "https://server.adroom.example/content/ad.room/";
    /**
     * Milliseconds allowed for the ad page to load. These settings are passed to page loading.
     */
    long pageLoadTimeoutMillis = VireSettings.defaultPageLoadTimeoutMillis;
    /**
     * Default timeout for VIRE.requestAd and for replays that were queued with timeout 0.
     */
    long adTimeoutMillis = VireSettings.defaultAdTimeoutMillis;
    
    public VireSettings() {
        // Init with default values
    }

    /**
     * The field order must match writeToParcel exactly: four identity strings, then the URL, then
     * both longs.
     */
    public VireSettings(Parcel p) {
        app_id = p.readString();
        app_version = p.readString();
        advertisingId = p.readString();
        bundleId = p.readString();

        adUrl = p.readString();
        pageLoadTimeoutMillis = p.readLong();
        adTimeoutMillis = p.readLong();
    }

    @Override
    public void writeToParcel(Parcel p, int i) {
        // Keep this order in step with the Parcel constructor. Changing one without the other
        // shifts every later field.
        p.writeString(app_id);
        p.writeString(app_version);
        p.writeString(advertisingId);
        p.writeString(bundleId);

        p.writeString(adUrl);
        p.writeLong(pageLoadTimeoutMillis);
        p.writeLong(adTimeoutMillis);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public String toString() {
        // Includes every field, identity values too, for the log lines in VIRE_Service and
        // VIRE_Activity.
        StringBuilder b = new StringBuilder();

        b.append("VireSettings{")
        .append(" app_id=").append(app_id)
        .append(" app_version=").append(app_version)
        .append(" advertisingId=").append(advertisingId)
        .append(" bundleId=").append(bundleId)
        
        .append(" adUrl=").append(adUrl)
        .append(" pageLoadTimeoutMillis=").append(pageLoadTimeoutMillis)
        .append(" adTimeoutMillis=").append(adTimeoutMillis)
        .append("}");

        return b.toString();
    }
}
