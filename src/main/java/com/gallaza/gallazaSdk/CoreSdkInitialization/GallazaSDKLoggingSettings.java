package com.gallaza.gallazaSdk.CoreSdkInitialization;

/**
 * How much the SDK logs; GallazaSettings.sdkLogging holds the chosen level.
 */
public class GallazaSDKLoggingSettings {

    public enum GallazaSDKLoggingEnum {
        NONE,
        FULL
    }

    public static class GallazaSDKLoggingConstants {
        public static final String gallazaLivenessFeatureLogging = "GallazaLiveness";
    }
}
