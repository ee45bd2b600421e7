package com.alriro.weather.radar.weather.forecast.today.tomorrow.widget_guide;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One page of the widget guide: its text and picture.
 */
public class GuideStep2 implements Parcelable {
    public String description;
    public int imageRes;

    public GuideStep2(String description, int imageRes) {
        this.description = description;
        this.imageRes = imageRes;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(description);
        dest.writeInt(imageRes);
    }

    public static final Creator<GuideStep2> CREATOR = new Creator<GuideStep2>() {
        @Override
        public GuideStep2 createFromParcel(Parcel source) {
            return new GuideStep2(source.readString(), source.readInt());
        }

        @Override
        public GuideStep2[] newArray(int size) {
            return new GuideStep2[size];
        }
    };
}
