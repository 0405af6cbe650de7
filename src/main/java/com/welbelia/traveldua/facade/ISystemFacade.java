/*
 * Contract for persisted app state: playback flags, the trial start date and free-period check,
 * and the stored in-app purchase token.
 */
package com.welbelia.traveldua.facade;

import com.android.billingclient.api.Purchase;

public interface ISystemFacade {
    void setIsFinish(boolean isFinish);

    boolean getStatus();

    void setIsPlaying(boolean isPlaying);

    boolean getIsPlaying();

    void saveAppStartDate(String startDate);

    boolean isSaveAppStartDate();

    int isAppFree();

    void saveInAppPurchaseInfo(Purchase purchase);

    String isAppPurchasedToken();
}
