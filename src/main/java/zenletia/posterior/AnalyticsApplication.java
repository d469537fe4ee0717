package zenletia.posterior;

import android.app.Application;

import com.google.android.gms.analytics.Tracker;

/**
 * Holds the one analytics Tracker that every screen and service sends its hits to.
 */
public class AnalyticsApplication extends Application {

    private Tracker tracker;

    synchronized public Tracker getDefaultTracker() {
        if (tracker == null) {
            tracker = new Tracker();
        }
        return tracker;
    }
}
