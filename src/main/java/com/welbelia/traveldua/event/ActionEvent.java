/*
 * Message object posted on the event bus, where resultCode selects the meaning. Each constructor
 * fills only the fields that meaning needs and leaves the rest at Java defaults (0, 0f, null,
 * false). The media service posts state changes with the code-only form and timer ticks with the
 * time-and-duration form.
 */
package com.welbelia.traveldua.event;

public class ActionEvent {
    public int resultCode;
    private long mDuration;
    private float mAmplitude;
    private String mTime;
    private boolean isAppFree;

    public ActionEvent(int resultCode) {
        this.resultCode = resultCode;
    }

    public ActionEvent(int resultCode, boolean appFree) {
        this.resultCode = resultCode;
        isAppFree = appFree;
    }

    /**
     * time is the formatted elapsed position such as "2:00", and duration is the track length in
     * whole seconds, as posted by the service's countdown timer.
     */
    public ActionEvent(int resultCode, String time, long duration) {
        this.resultCode = resultCode;
        this.mDuration = duration;
        mTime = time;
    }

    public int getResultCode() {
        return resultCode;
    }

    public void setResultCode(int resultCode) {
        this.resultCode = resultCode;
    }

    public long getmDuration() {
        return mDuration;
    }

    public void setmDuration(long mDuration) {
        this.mDuration = mDuration;
    }

    public float getmAmplitude() {
        return mAmplitude;
    }

    public void setmAmplitude(float mAmplitude) {
        this.mAmplitude = mAmplitude;
    }

    public String getmTime() {
        return mTime;
    }

    public void setmTime(String mTime) {
        this.mTime = mTime;
    }

    public boolean isAppFree() {
        return isAppFree;
    }

    public void setAppFree(boolean appFree) {
        isAppFree = appFree;
    }
}
