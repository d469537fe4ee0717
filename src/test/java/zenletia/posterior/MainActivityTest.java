/*
 * Checks MainActivity's first screen and its switch to counters on an empty database. With no
 * rows, each screen shows its empty-state text and sets its own title. After a recreate, the
 * content view must hold a single child.
 */
package zenletia.posterior;

import android.view.View;
import android.view.ViewGroup;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void startsOnRemindersAndSwitchesToCounters() {
        ActivityController<MainActivity> controller = Rows.start();
        MainActivity activity = controller.get();
        assertEquals("Reminders", activity.getTitle().toString());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.noRemindersText).getVisibility());

        shadowOf(activity).clickMenuItem(R.id.action_counters);
        ShadowLooper.idleMainLooper();
        assertEquals("Counters", activity.getTitle().toString());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.noCountersText).getVisibility());

        controller.recreate();
        ShadowLooper.idleMainLooper();
        // A count of one means the recreated activity shows one screen in its content, with no
        // second copy stacked on the first.
        assertEquals(1, ((ViewGroup) controller.get().findViewById(android.R.id.content)).getChildCount());
    }
}
