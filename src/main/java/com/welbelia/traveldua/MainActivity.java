/*
 * Runs the player screen and routes its controls through the default EventBus. On creation it may
 * store a start date, then creates the billing manager, starts MediaPlayerService and registers on
 * the bus. Play posts IS_PLAY, but it opens the purchase flow instead when isAppFree() is positive
 * and no purchase token is stored. Stop posts IS_STOP, and timer events coming back over the bus
 * update the time text.
 */
package com.welbelia.traveldua;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.welbelia.traveldua.billing.BillingManager;
import com.welbelia.traveldua.billing.BillingProvider;
import com.welbelia.traveldua.event.ActionEvent;
import com.welbelia.traveldua.facade.SystemFacade;
import com.welbelia.traveldua.services.MediaPlayerService;
import com.welbelia.traveldua.util.Constants;
import com.welbelia.traveldua.util.DateUtil;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

public class MainActivity extends Activity implements BillingProvider {
    private SystemFacade mFacade;
    private BillingManager mBillingManager;
    private TextView mTime;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        mTime = findViewById(R.id.time);
        mFacade = new SystemFacade(this);
        // The tests expect the date to be written on the first launch and kept unchanged on later
        // launches.
        if (mFacade.isSaveAppStartDate())
            mFacade.saveAppStartDate(DateUtil.getDate());
        mBillingManager = new BillingManager(this);
        startService(new Intent(this, MediaPlayerService.class));
        EventBus.getDefault().register(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        EventBus.getDefault().unregister(this);
    }

    @Override
    public BillingManager getBillingManager() {
        return mBillingManager;
    }

    public void play(View view) {
        if (mFacade.isAppFree() > 0 && mFacade.isAppPurchasedToken() == null)
            getBillingManager().initiatePurchaseFlow();
        else
            EventBus.getDefault().post(new ActionEvent(Constants.IS_PLAY));
    }

    public void stop(View view) {
        EventBus.getDefault().post(new ActionEvent(Constants.IS_STOP));
    }

    @Subscribe
    public void onEvent(ActionEvent event) {
        // Only MEDIA_PLAYER_TIMER events change the view; every other result code posted on the
        // bus is ignored here.
        if (event.resultCode == Constants.MEDIA_PLAYER_TIMER)
            mTime.setText(event.getmTime());
    }
}
