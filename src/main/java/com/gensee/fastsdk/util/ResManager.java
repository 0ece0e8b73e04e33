/*
 * Holds one static night/day flag, night by default, and returns one of two fixed colour values
 * for the background and for text accordingly.
 */
package com.gensee.fastsdk.util;

/**
 * 观看页面的夜间/日间配色
 */
public class ResManager {
    private static boolean isSkinTypeNight = true;

    public static void setIsSkinTypeNight(boolean night) {
        isSkinTypeNight = night;
    }

    public static int getBgColor() {
        return isSkinTypeNight ? 0xFF1E1E1E : 0xFFFFFFFF;
    }

    public static int getTextColor() {
        return isSkinTypeNight ? 0xFFE0E0E0 : 0xFF212121;
    }
}
