/*
 * Value holder for a playback position split into minutes and seconds. The constructor sets
 * minutes and seconds; the amplitude stays 0f until its setter is called.
 */
package com.welbelia.traveldua.event;

public class MediaPlayerEvent {
    private long mSeconds;
    private long mMinutes;
    private float mAmplitude;

    public MediaPlayerEvent(long milis, long min, long sec) {
        mMinutes = min;
        mSeconds = sec;
    }

    public long getmMinutes() {
        return mMinutes;
    }

    public void setmMinutes(long mMinutes) {
        this.mMinutes = mMinutes;
    }

    public long getmSeconds() {
        return mSeconds;
    }

    public void setmSeconds(long mSeconds) {
        this.mSeconds = mSeconds;
    }

    public float getmAmplitude() {
        return mAmplitude;
    }

    public void setmAmplitude(float mAmplitude) {
        this.mAmplitude = mAmplitude;
    }
}
