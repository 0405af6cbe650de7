package com.welbelia.traveldua;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.widget.TextView;

import com.welbelia.traveldua.services.MediaPlayerService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The app's start in its host here, Robolectric (README: mvn -q test -Dtest=Start). Not named
 * like a test, so the test suite leaves it out.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
    @Test
    public void start() {
        // setup() takes the activity through create, start and resume, as a real launch would.
        Activity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The service is created from the intent the activity started, as in
        // MainActivityTest.launch.
        Robolectric.buildService(MediaPlayerService.class,
                shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()).create().startCommand(0, 1);
        System.out.println(activity.getTitle());
        // Prints the three view texts one per line after the title, before any play.
        for (int id : new int[] {R.id.time, R.id.play, R.id.stop})
            System.out.println(((TextView) activity.findViewById(id)).getText());
    }
}
