package zenletia.posterior;

import android.database.sqlite.SQLiteDatabase;
import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Test data: the app's database, as MainActivity creates it, and rows put in it.
 */
class Rows {

    static SQLiteDatabase database() {
        return RuntimeEnvironment.getApplication().openOrCreateDatabase("Posterior", 0, null);
    }

    /** Starts the app, which creates the tables, and shows its screen. */
    static ActivityController<MainActivity> start() {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup().visible();
        ShadowLooper.idleMainLooper();
        return controller;
    }

    /** The time hoursFromNow hours away, as AT and LAST_MODIFIED store it. */
    static String at(int hoursFromNow) {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date(System.currentTimeMillis() + hoursFromNow * 3600000L));
    }

    static void reminder(long id, String title, String description, String type, String repeat, String at, String contact, int autoSend) {
        database().execSQL("INSERT INTO REMINDERS VALUES(?,?,?,?,?,?,?,?)", new Object[]{String.valueOf(id), title, description, type, repeat, at, contact, autoSend});
    }

    static void counter(long id, String title, String lastModified, int count, int init, int step) {
        database().execSQL("INSERT INTO COUNTERS VALUES(?,?,?,?,?,?)", new Object[]{String.valueOf(id), title, lastModified, count, init, step});
    }

    /** The list that the shown fragment added to its layout. */
    static RecyclerView list(MainActivity activity, int layoutId) {
        ViewGroup layout = (ViewGroup) activity.findViewById(layoutId);
        return (RecyclerView) layout.getChildAt(layout.getChildCount() - 1);
    }
}
