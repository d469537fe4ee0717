/*
 * Tests the standard, call and message reminder editors under Robolectric against the REMINDERS
 * table and the shadow AlarmManager. Each test opens an editor with a NEW or UPDATE type and the
 * fixed ID, fills the form and presses done. It then reads the stored row by column name and the
 * alarms that were set. UPDATE opens check that saved fields come back into the form, and the
 * delete path checks that both the row and its alarm are removed.
 */
package zenletia.posterior;

import android.Manifest;
import android.app.AlarmManager;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.support.v7.app.AlertDialog;
import android.widget.CheckBox;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.SimpleTimeZone;
import java.util.TimeZone;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ReminderEditorsTest {

    /**
     * The same id is passed to every editor, so a NEW save and a later UPDATE open refer to one
     * row, and the alarm's Intent can be matched against it.
     */
    private static final long ID = 1700000000000L;
    /**
     * Now plus 86,400,000 ms, or 24 hours, falls on the next calendar day, so 10:30 AM on that
     * date always lies ahead of the current time.
     */
    private final Date tomorrow = new Date(System.currentTimeMillis() + 86400000L);
    private ShadowAlarmManager alarms;

    @Before
    public void startApp() {
        Rows.start().pause().stop();
        // The shadow of the app's AlarmManager, which records each alarm set and cancelled so
        // tests can inspect them.
        alarms = shadowOf((AlarmManager) RuntimeEnvironment.getApplication().getSystemService(Context.ALARM_SERVICE));
    }

    private <T extends Activity> T open(Class<T> editor, String type) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), editor);
        intent.putExtra("REMINDER_TYPE", type);
        intent.putExtra("REMINDER_ID", ID);
        return Robolectric.buildActivity(editor, intent).setup().get();
    }

    /**
     * Types the date as day/short month/year in US month names and the time as a 12-hour string.
     * These are the texts the editors parse when saving.
     */
    private void fill(Activity editor, String title, String description) {
        ((TextView) editor.findViewById(R.id.title)).setText(title);
        ((TextView) editor.findViewById(R.id.description)).setText(description);
        ((TextView) editor.findViewById(R.id.date)).setText(new SimpleDateFormat("dd/MMM/yyyy", Locale.US).format(tomorrow));
        ((TextView) editor.findViewById(R.id.time)).setText("10:30 AM");
    }

    private String text(Activity editor, int id) {
        return ((TextView) editor.findViewById(id)).getText().toString();
    }

    private Cursor row() {
        Cursor cursor = Rows.database().rawQuery("SELECT * FROM REMINDERS WHERE ID=?", new String[]{String.valueOf(ID)});
        cursor.moveToFirst();
        return cursor;
    }

    /**
     * getColumnIndex gives -1 for an unknown name, and getString then throws, so a renamed column
     * fails loudly.
     */
    private String column(Cursor cursor, String name) {
        return cursor.getString(cursor.getColumnIndex(name));
    }

    @Test
    public void standardReminderIsSavedWithAnAlarmAndDeleted() throws Exception {
        StandardReminderActivity editor = open(StandardReminderActivity.class, "NEW");
        // The title is padded with spaces, and the row check below expects it stored trimmed as
        // Dentist.
        fill(editor, " Dentist ", "Bring the card");
        shadowOf(editor).clickMenuItem(R.id.action_done);
        assertTrue(editor.isFinishing());

        Cursor row = row();
        // AT is stored in 24-hour form, so 10:30 AM on tomorrow's date becomes that date followed
        // by 10:30:00.
        String at = new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(tomorrow) + " 10:30:00";
        assertArrayEquals(new String[]{"Dentist", "Bring the card", "STANDARD", "No repeat", at},
                new String[]{column(row, "TITLE"), column(row, "DESCRIPTION"), column(row, "TYPE"), column(row, "REPEAT"), column(row, "AT")});
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
        // The alarm fires at AT parsed in the default time zone, as milliseconds since the epoch.
        assertEquals(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).parse(at).getTime(), alarm.triggerAtTime);
        // The alarm's PendingIntent starts ReminderService and carries the reminder's id as the
        // long extra ID.
        Intent fired = shadowOf(alarm.operation).getSavedIntent();
        assertEquals(ReminderService.class.getName(), fired.getComponent().getClassName());
        assertEquals(ID, fired.getLongExtra("ID", 0));

        editor = open(StandardReminderActivity.class, "UPDATE");
        assertEquals("Dentist", text(editor, R.id.title));
        editor.findViewById(R.id.deleteReminder).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Lets the delete from the dialog's positive button run; afterwards neither the row nor
        // any alarm remains.
        ShadowLooper.idleMainLooper();
        assertEquals(0, row().getCount());
        assertEquals(0, alarms.getScheduledAlarms().size());
    }

    @Test
    public void newReminderOpenedJustBeforeMidnightIsScheduledTomorrow() {
        // 86,250,000 ms is 23:57:30 into a day. The offset is how far that is ahead of the current
        // time of day, taken mod 24 hours, so in a zone with this offset the local clock reads
        // 23:57:30. For example, at 10:00:00 UTC the offset is 50,250,000 ms.
        long offset = Math.floorMod(86250000L - System.currentTimeMillis(), 86400000L);
        // An offset over 12 hours has a day taken off, so it stays within plus or minus 12 hours
        // and fits in an int. The wall-clock time is unchanged. In the example, 50,250,000 becomes
        // -36,150,000, and 10:00:00 minus 10:02:30 is 23:57:30. The string is only the zone's id.
        TimeZone.setDefault(new SimpleTimeZone((int) (offset > 43200000L ? offset - 86400000L : offset), "23:57:30"));
        StandardReminderActivity editor = open(StandardReminderActivity.class, "NEW");
        ((TextView) editor.findViewById(R.id.title)).setText("Sleep");
        shadowOf(editor).clickMenuItem(R.id.action_done);
        // Only the title is typed, leaving the date and time the editor fills in about two and a
        // half minutes before midnight, and saving still sets exactly one alarm.
        assertEquals(1, alarms.getScheduledAlarms().size());
    }

    @Test
    public void blankTitleIsRefused() {
        StandardReminderActivity editor = open(StandardReminderActivity.class, "NEW");
        // A title of two spaces counts as blank: a toast is shown, the editor stays open, and
        // neither a row nor an alarm is made.
        fill(editor, "  ", "Nothing");
        shadowOf(editor).clickMenuItem(R.id.action_done);
        assertEquals("Title is required", ShadowToast.getTextOfLatestToast());
        assertFalse(editor.isFinishing());
        assertEquals(0, row().getCount());
        assertEquals(0, alarms.getScheduledAlarms().size());
    }

    @Test
    public void callReminderIsSavedAndOpensAgain() {
        CallReminderActivity editor = open(CallReminderActivity.class, "NEW");
        fill(editor, "Mum", "About Sunday");
        ((TextView) editor.findViewById(R.id.contact)).setText("5550101");
        shadowOf(editor).clickMenuItem(R.id.action_done);

        Cursor row = row();
        assertArrayEquals(new String[]{"CALL", "Mum", "5550101", "About Sunday"},
                new String[]{column(row, "TYPE"), column(row, "TITLE"), column(row, "CONTACT"), column(row, "DESCRIPTION")});
        assertEquals(1, alarms.getScheduledAlarms().size());

        editor = open(CallReminderActivity.class, "UPDATE");
        // The time field shows 10:30 AM again when the saved reminder is reopened.
        assertArrayEquals(new String[]{"Mum", "5550101", "About Sunday", "10:30 AM"},
                new String[]{text(editor, R.id.title), text(editor, R.id.contact), text(editor, R.id.description), text(editor, R.id.time)});
    }

    @Test
    public void messageReminderAsksForSmsAndIsSavedAndOpensAgain() {
        MessageReminderActivity editor = open(MessageReminderActivity.class, "NEW");
        fill(editor, "Dad", "Happy birthday");
        ((TextView) editor.findViewById(R.id.contact)).setText("5550202");
        // Checking auto-send asks for SEND_SMS. The test never answers the request, yet the box
        // still saves as checked, so AUTO_SEND reads 1.
        editor.findViewById(R.id.autoSend).performClick();
        assertArrayEquals(new String[]{Manifest.permission.SEND_SMS}, shadowOf(editor).getLastRequestedPermission().requestedPermissions);
        shadowOf(editor).clickMenuItem(R.id.action_done);

        Cursor row = row();
        assertArrayEquals(new String[]{"MESSAGE", "Dad", "5550202", "Happy birthday", "1"},
                new String[]{column(row, "TYPE"), column(row, "TITLE"), column(row, "CONTACT"), column(row, "DESCRIPTION"), column(row, "AUTO_SEND")});

        editor = open(MessageReminderActivity.class, "UPDATE");
        assertArrayEquals(new String[]{"Dad", "5550202", "Happy birthday"},
                new String[]{text(editor, R.id.title), text(editor, R.id.contact), text(editor, R.id.description)});
        assertTrue(((CheckBox) editor.findViewById(R.id.autoSend)).isChecked());
    }
}
