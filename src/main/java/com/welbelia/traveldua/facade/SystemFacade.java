/*
 * Keeps all app state as keys in one private SharedPreferences file. Writes use apply, so a value
 * is visible in memory at once while the disk write finishes in the background. The media service
 * reads the trial start date and the purchase token from here to decide whether it may play, and
 * records its playing and finished flags here.
 */
package com.welbelia.traveldua.facade;

import android.content.Context;
import android.content.SharedPreferences;

import com.android.billingclient.api.Purchase;
import com.welbelia.traveldua.util.Constants;
import com.welbelia.traveldua.util.DateUtil;

public class SystemFacade implements ISystemFacade {
    private SharedPreferences mPreferences;

    public SystemFacade(Context context) {
        mPreferences = context.getSharedPreferences("WELBELIA", Context.MODE_PRIVATE);
    }

    @Override
    public void setIsFinish(boolean isFinish) {
        mPreferences.edit().putBoolean("isFinish", isFinish).apply();
    }

    @Override
    public boolean getStatus() {
        return mPreferences.getBoolean("isFinish", false);
    }

    @Override
    public void setIsPlaying(boolean isPlaying) {
        mPreferences.edit().putBoolean("isPlaying", isPlaying).apply();
    }

    @Override
    public boolean getIsPlaying() {
        return mPreferences.getBoolean("isPlaying", false);
    }

    @Override
    public void saveAppStartDate(String startDate) {
        mPreferences.edit().putString("isStartDate", startDate).apply();
    }

    @Override
    public boolean isSaveAppStartDate() {
        // Returns true when no start date has been saved or the saved value is an empty string.
        String isSave = mPreferences.getString("isStartDate", null);
        return isEmpty(isSave);
    }

    @Override
    public int isAppFree() {
        String startDate = mPreferences.getString("isStartDate", null);
        long days = DateUtil.getDaysBetweenDates(startDate, DateUtil.getDate());
        // Integer.compareTo yields -1, 0 or 1. Fewer elapsed days than NUMBER_OF_FREE_DAYS gives
        // -1, an equal count gives 0 and more gives 1. The service treats only 1 as an expired
        // trial.
        Integer numberFoDays = new Integer((int) days);
        Integer freeDays = new Integer(Constants.NUMBER_OF_FREE_DAYS);
        return numberFoDays.compareTo(freeDays);
    }

    @Override
    public void saveInAppPurchaseInfo(Purchase purchase) {
        mPreferences.edit().putString("purchaseToken", purchase.getPurchaseToken()).apply();
    }

    @Override
    public String isAppPurchasedToken() {
        // The contains check means a token that was never saved yields null, which the service
        // reads as not purchased.
        if (mPreferences.contains("purchaseToken"))
            return mPreferences.getString("purchaseToken", null);
        return null;
    }

    public static boolean isEmpty(final CharSequence str) {
        if (str == null || str.length() == 0) {
            return true;
        }
        return false;
    }
}
