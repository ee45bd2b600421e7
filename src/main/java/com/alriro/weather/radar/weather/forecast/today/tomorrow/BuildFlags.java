package com.alriro.weather.radar.weather.forecast.today.tomorrow;

/**
 * Build-time switches parsed once when the class loads. Only releaseMode is true, so debug, test
 * and test-ad paths stay off.
 */
public final class BuildFlags
{
    public static final boolean debugMode;
    public static final boolean testMode;
    public static final boolean releaseMode;
    public static final boolean testAds;
    
    static {
        debugMode = Boolean.parseBoolean("false");
        testMode = Boolean.parseBoolean("false");
        releaseMode = Boolean.parseBoolean("true");
        testAds = Boolean.parseBoolean("false");
    }
}
