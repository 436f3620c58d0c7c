/*
 * Carries the options for one ad: a VR flag and the ad payload. They are parsed from a JSON string
 * and passed between components as a Parcelable. The service later fills adData with the fetched
 * ad, and the activity reads it back from its intent extras.
 */
package com.gartalin.vire_library;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONException;
import org.json.JSONObject;

public class AdSettings implements Parcelable {
    private static final String TAG = "VIRE_AdSettings";

    public static final Creator<AdSettings> CREATOR = new Creator<AdSettings>() {
        @Override
        public AdSettings createFromParcel(Parcel in) {
            return new AdSettings(in);
        }

        @Override
        public AdSettings[] newArray(int size) {
            return new AdSettings[size];
        }
    };

    public boolean vrEnabled = true;
    String adData = null;

    /**
     * Reads the fields in the same order that writeToParcel writes them: one byte for vrEnabled,
     * then the adData string.
     */
    protected AdSettings(Parcel in) {
        this.vrEnabled = in.readByte() != 0;
        this.adData = in.readString();
    }

    public AdSettings(String jsonString) {
        try {
            JSONObject json = new JSONObject(jsonString);

            vrEnabled = json.optBoolean("vrEnabled", true);
            // optString returns an empty string, not null, when the key is missing. On a JSON
            // parse failure the exception is only printed, so vrEnabled stays true and adData
            // stays null.
            adData = json.optString("adData");
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeByte((byte) (vrEnabled ? 1 : 0));
        dest.writeString(adData);
    }
}
