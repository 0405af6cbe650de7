/*
 * Checks the free-period edge of isAppFree. A start date 0 or 7 days back yields a value of at
 * most zero, and 8 days back yields a positive one, which is the value MainActivity.play compares
 * against zero.
 */
package com.welbelia.traveldua.facade;

import static org.junit.Assert.assertTrue;

import java.time.LocalDate;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SystemFacadeTest {
    private int isAppFreeFromDaysBack(int days) {
        SystemFacade facade = new SystemFacade(RuntimeEnvironment.getApplication());
        // LocalDate.toString gives yyyy-MM-dd, the same form DateUtil writes.
        facade.saveAppStartDate(LocalDate.now().minusDays(days).toString());
        return facade.isAppFree();
    }

    @Test
    public void playsForTheFreeDaysOnly() {
        assertTrue(isAppFreeFromDaysBack(0) <= 0);
        assertTrue(isAppFreeFromDaysBack(7) <= 0);
        assertTrue(isAppFreeFromDaysBack(8) > 0);
    }
}
