/*
 * Carries one guide page's description and image resource id across a Parcel, so it can travel in
 * intents or saved state.
 */
package com.alriro.weather.radar.weather.forecast.today.tomorrow.widget_guide;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One page of the widget guide: its text and picture.
 */
public class GuidePage implements Parcelable {
    public String description;
    public int imageRes;

    public GuidePage(String description, int imageRes) {
        this.description = description;
        this.imageRes = imageRes;
    }

    @Override
    public int describeContents() {
        // No file descriptors or other special objects are written, so no content flags are
        // reported.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Written as a string and then an int, the same order createFromParcel reads them back;
        // changing one order without the other mixes up the fields.
        dest.writeString(description);
        dest.writeInt(imageRes);
    }

    public static final Creator<GuidePage> CREATOR = new Creator<GuidePage>() {
        @Override
        public GuidePage createFromParcel(Parcel source) {
            return new GuidePage(source.readString(), source.readInt());
        }

        @Override
        public GuidePage[] newArray(int size) {
            return new GuidePage[size];
        }
    };
}
