/*
 * Holds shared string keys and integer codes in static fields so that other classes refer to the
 * same names and numbers.
 */
package com.welbelia.traveldua.util;

public class Constants {
    public static final String PACKAGE_NAME = "com.welbelia.traveldua";
    public static final String PREFS_NAME = "WELBELIA";
    public static final String IS_START_DATE = "isStartDate";
    public static final String SKUID = "com.welbelia.traveldua.";
    public static final String IS_PLAYING = "isPlaying";
    public static final String IS_FINISH_PLAYING = "isFinish";
    public static final String PURCHASE_TOKEN = "purchaseToken";

    /**
     * These int fields are not final, so any class can reassign them at runtime; the codes 1 to 8
     * below are each distinct.
     */
    public static int IS_PLAY = 1;
    public static int IS_STOP = 2;
    public static int BLUETOOTH_DEVICE_CONNECTED = 3;
    public static int BLUETOOTH_DEVICE_DISCONNECTED = 4;
    public static int IS_START_PLAYING_IN_LOCK_SCREEN = 5;
    public static int IS_STOP_PLAYING_IN_LOCK_SCREEN = 6;
    public static int FINISH_PLAYING = 7;
    public static int MEDIA_PLAYER_TIMER = 8;
    /**
     * Shares the value 7 with FINISH_PLAYING, so it must not be mixed with those codes where they
     * are compared.
     */
    public static int NUMBER_OF_FREE_DAYS = 7;
}
