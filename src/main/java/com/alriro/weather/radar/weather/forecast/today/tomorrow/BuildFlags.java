package com.alriro.weather.radar.weather.forecast.today.tomorrow;

/**
 * Build-time switches parsed once when the class loads. Only releaseMode is true, so debug, test
 * and verbose paths stay off.
 */
public final class BuildFlags
{
    public static final boolean debugMode;
    public static final boolean testMode;
    public static final boolean releaseMode;
    public static final boolean verboseLogging;
    
    static {
        debugMode = Boolean.parseBoolean("false");
        testMode = Boolean.parseBoolean("false");
        releaseMode = Boolean.parseBoolean("true");
        verboseLogging = Boolean.parseBoolean("false");
    }
}
