package com.alriro.weather.radar.weather.forecast.today.tomorrow.widget_guide;

/**
 * One widget in the guide's list: its preview and background as resource ids, title as plain text.
 */
public class GuideStep {
    public int previewRes;
    public String title;
    public int backgroundRes;

    public GuideStep(int previewRes, String title, int backgroundRes) {
        this.previewRes = previewRes;
        this.backgroundRes = backgroundRes;
        this.title = title;
    }
}
