/*
 * Tests the reminder list MainActivity shows on start, using rows inserted through Rows. The list
 * orders upcoming reminders soonest first, then past ones latest first. Each row shows a colour
 * for its type and a fallback text when the description is blank. The icons on call and message
 * rows start a dial or SMS Intent. Once three reminders exist, the add buttons show a dialog and
 * start no editor.
 */
package zenletia.posterior;

import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.TimeZone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class RemindersTest {

    private String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    /**
     * The colour strip's background must be a ColorDrawable, or this cast throws.
     */
    private int colour(View row) {
        return ((ColorDrawable) row.findViewById(R.id.reminderColor).getBackground()).getColor();
    }

    /**
     * Resolves a colour resource id; the View overload above reads the colour actually shown.
     */
    private int colour(int id) {
        return ContextCompat.getColor(RuntimeEnvironment.getApplication(), id);
    }

    @Test
    public void listsUpcomingSoonestFirstThenPastLatestFirst() {
        TimeZone.setDefault(TimeZone.getTimeZone("GMT+10:00"));
        Rows.start().pause().stop();
        // Hours from now are -48, +48, +24 and -1, so the expected order is Mum (+24) and Later
        // (+48), then Dad (-1) and Past long ago (-48).
        Rows.reminder(1, "Past long ago", "old", "STANDARD", "No repeat", Rows.at(-48), null, 0);
        // A description of a single space counts as blank, and the row shows the noDescription
        // string instead.
        Rows.reminder(2, "Later", " ", "STANDARD", "No repeat", Rows.at(48), null, 0);
        Rows.reminder(3, "Mum", "555 0101", "CALL", "No repeat", Rows.at(24), "555 0101", 0);
        Rows.reminder(4, "Dad", "Happy birthday", "MESSAGE", "No repeat", Rows.at(-1), "555 0202", 0);

        MainActivity activity = Rows.start().get();
        RecyclerView list = Rows.list(activity, R.id.reminderLayout);
        assertEquals(4, list.getChildCount());
        assertEquals("Mum", text(list.getChildAt(0), R.id.title));
        assertEquals("Later", text(list.getChildAt(1), R.id.title));
        assertEquals("Dad", text(list.getChildAt(2), R.id.title));
        assertEquals("Past long ago", text(list.getChildAt(3), R.id.title));

        // Each type has its own colour resource for the strip.
        assertEquals(colour(R.color.colorCallReminder), colour(list.getChildAt(0)));
        assertEquals(colour(R.color.colorStandardReminder), colour(list.getChildAt(1)));
        assertEquals(colour(R.color.colorMessageReminder), colour(list.getChildAt(2)));
        assertEquals(activity.getString(R.string.noDescription), text(list.getChildAt(1), R.id.description));
        assertEquals(View.GONE, activity.findViewById(R.id.noRemindersText).getVisibility());
    }

    @Test
    public void listIconsDialAndOpenMessage() {
        Rows.start().pause().stop();
        Rows.reminder(1, "Mum", "", "CALL", "No repeat", Rows.at(24), "5550101", 0);
        Rows.reminder(2, "Dad", "Happy birthday", "MESSAGE", "No repeat", Rows.at(48), "5550202", 0);
        RecyclerView list = Rows.list(Rows.start().get(), R.id.reminderLayout);

        // Row 0 is Mum, due in 24 hours, so its icon starts ACTION_DIAL with tel: and the contact.
        list.getChildAt(0).findViewById(R.id.reminderIcon).performClick();
        Intent dial = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:5550101", dial.getDataString());

        // Dad's icon starts ACTION_VIEW with an sms: URI and the description as sms_body.
        list.getChildAt(1).findViewById(R.id.reminderIcon).performClick();
        Intent sms = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, sms.getAction());
        assertEquals("sms:5550202", sms.getDataString());
        assertEquals("Happy birthday", sms.getStringExtra("sms_body"));
    }

    @Test
    public void threeRemindersShowBuyPremiumInsteadOfEditor() {
        Rows.start().pause().stop();
        Rows.reminder(1, "One", "", "STANDARD", "No repeat", Rows.at(24), null, 0);
        Rows.reminder(2, "Two", "", "STANDARD", "No repeat", Rows.at(24), null, 0);
        MainActivity activity = Rows.start().get();
        // With two reminders the add button still opens the standard editor.
        activity.findViewById(R.id.reminderOption).performClick();
        assertEquals(StandardReminderActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

        // The third reminder lies in the past and still counts toward the limit.
        Rows.reminder(3, "Three", "", "STANDARD", "No repeat", Rows.at(-24), null, 0);
        // A new activity is started so that it loads the count of three.
        activity = Rows.start().get();
        for (int button : new int[]{R.id.reminderOption, R.id.callOption, R.id.textOption}) {
            activity.findViewById(button).performClick();
            AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
            assertTrue(dialog.isShowing());
            dialog.dismiss();
            // Each of the three add buttons shows a dialog and starts nothing.
            assertNull(shadowOf(activity).getNextStartedActivity());
        }
    }
}
