package com.alriro.weather.radar.weather.forecast.today.tomorrow.widget_guide;

/**
 * Step data: description and image as resource ids, title as plain text.
 */
public class GuideStep {
    public int descriptionRes;
    public String title;
    public int imageRes;

    public GuideStep(int descriptionRes, String title, int imageRes) {
        this.descriptionRes = descriptionRes;
        this.imageRes = imageRes;
        this.title = title;
    }
}
