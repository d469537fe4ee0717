/*
 * Tests ReminderService, which handles a fired reminder, and the boot path through
 * UpdateReminderService. Rows are inserted directly, and the service is created and its
 * onHandleIntent called with the same ID extra the alarm holds. Tests then check the notification
 * posted, the row's AT column, alarms that were set, SMS sent through the shadow SmsManager, and
 * text spoken through the shadow TextToSpeech. The shared preferences file holds the AUTO DELETE
 * and ANNOUNCE REMINDERS switches.
 */
package zenletia.posterior;

import android.Manifest;
import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Binder;
import android.speech.tts.TextToSpeech;
import android.telephony.SmsManager;

import com.android.internal.telephony.ISms;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowServiceManager;
import org.robolectric.shadows.ShadowSmsManager;
import org.robolectric.shadows.ShadowTextToSpeech;

import java.lang.reflect.Proxy;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;
import java.util.TimeZone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ReminderServiceTest {

    private Application app;
    private ShadowAlarmManager alarms;

    @Before
    public void startApp() {
        Rows.start().pause().stop();
        app = RuntimeEnvironment.getApplication();
        alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
    }

    /** Starts ReminderService with the Intent that the alarm holds. */
    private Notification fire(long id) {
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // Clears earlier notifications so that get(0) below is the one this run posted, even when
        // a test fires several times.
        notifications.cancelAll();
        Intent intent = new Intent(app, ReminderService.class);
        intent.putExtra("ID", id);
        // Calls onHandleIntent directly on the created service, so the work runs synchronously on
        // the test thread.
        Robolectric.buildIntentService(ReminderService.class, intent).create().get().onHandleIntent(intent);
        return shadowOf(notifications).getAllNotifications().get(0);
    }

    private String title(Notification notification) {
        return notification.extras.getString(Notification.EXTRA_TITLE);
    }

    private String at(long id) {
        Cursor cursor = Rows.database().rawQuery("SELECT AT FROM REMINDERS WHERE ID=?", new String[]{String.valueOf(id)});
        // Null when the row is gone, which is how tests see that auto delete removed it.
        return cursor.moveToFirst() ? cursor.getString(0) : null;
    }

    @Test
    public void notifiesEachTypeWithItsTitle() {
        Rows.reminder(1, "Dentist", "Bring the card", "STANDARD", "No repeat", Rows.at(0), null, 0);
        Rows.reminder(2, "Mum", "", "CALL", "No repeat", Rows.at(0), "5550101", 0);
        Rows.reminder(3, "Dad", "Happy birthday", "MESSAGE", "No repeat", Rows.at(0), "5550202", 0);

        Notification standard = fire(1);
        assertEquals("Dentist", title(standard));
        assertEquals("Bring the card", standard.extras.getString(Notification.EXTRA_TEXT));
        // A standard reminder's notification opens MainActivity; call and message reminders
        // instead open a tel: or sms: URI built from the contact.
        assertEquals(MainActivity.class.getName(), shadowOf(standard.contentIntent).getSavedIntent().getComponent().getClassName());

        Notification call = fire(2);
        assertEquals("Call Mum", title(call));
        assertEquals("tel:5550101", shadowOf(call.contentIntent).getSavedIntent().getDataString());

        Notification message = fire(3);
        assertEquals("Message Dad", title(message));
        assertEquals("sms:5550202", shadowOf(message.contentIntent).getSavedIntent().getDataString());
        // The message reminder's description is passed as the sms_body extra for the messaging
        // app.
        assertEquals("Happy birthday", shadowOf(message.contentIntent).getSavedIntent().getStringExtra("sms_body"));
    }

    @Test
    public void dailyReminderMovesOnADayAndSetsTheNextAlarm() throws Exception {
        // Auto delete is switched on, yet a Daily reminder is moved forward rather than removed.
        app.getSharedPreferences("Posterior", Context.MODE_PRIVATE).edit().putBoolean("AUTO DELETE", true).commit();
        String before = Rows.at(-1);
        Rows.reminder(1, "Pills", "", "STANDARD", "Daily", before, null, 0);
        fire(1);
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
        Calendar next = Calendar.getInstance();
        next.setTime(format.parse(before));
        // The expected AT is the old one plus one calendar day at the same clock time, and the
        // service must write it in the same format.
        next.add(Calendar.DATE, 1);
        assertEquals(format.format(next.getTime()), at(1));
        assertEquals(1, alarms.getScheduledAlarms().size());
        // Exactly one new alarm is set, and it is for reminder 1.
        assertEquals(1L, shadowOf(alarms.peekNextScheduledAlarm().operation).getSavedIntent().getLongExtra("ID", 0));
    }

    @Test
    public void autoDeleteRemovesANonRepeatingReminder() {
        app.getSharedPreferences("Posterior", Context.MODE_PRIVATE).edit().putBoolean("AUTO DELETE", true).commit();
        Rows.reminder(1, "Once", "", "STANDARD", "No repeat", Rows.at(0), null, 0);
        assertEquals("Once", title(fire(1)));
        assertNull(at(1));
        assertEquals(0, alarms.getScheduledAlarms().size());
    }

    @Test
    public void autoSendSendsTheMessageOnlyWithPermission() {
        // 16 characters repeated 20 times makes 320, more than one SMS holds, so the text goes out
        // as a multipart message.
        String text = "Happy birthday! ".repeat(20);
        Rows.reminder(1, "Dad", text, "MESSAGE", "No repeat", Rows.at(0), "5550202", 1);
        // Without SEND_SMS granted, nothing is sent and the notification says so instead.
        assertEquals("Your message was not sent", title(fire(1)));
        ShadowSmsManager sms = shadowOf(SmsManager.getDefault());
        assertNull(sms.getLastSentMultipartTextMessageParams());

        shadowOf(app).grantPermissions(Manifest.permission.SEND_SMS);
        // The phone's SMS service, which divideMessage asks for the subscription (1) and IMS (none).
        ShadowServiceManager.addBinderService("isms", ISms.class, (ISms) Proxy.newProxyInstance(ISms.class.getClassLoader(), new Class<?>[]{ISms.class},
                (proxy, method, args) -> method.getReturnType() == int.class ? (Object) 1 : method.getReturnType() == boolean.class ? (Object) false : new Binder()));
        assertEquals("Message sent to Dad", title(fire(1)));
        assertEquals("5550202", sms.getLastSentMultipartTextMessageParams().getDestinationAddress());
        // Joining the parts gives back the whole text, so splitting it lost nothing.
        assertEquals(text, String.join("", sms.getLastSentMultipartTextMessageParams().getParts()));
    }

    @Test
    public void announcesTheTitleOnceTheEngineIsReady() {
        app.getSharedPreferences("Posterior", Context.MODE_PRIVATE).edit().putBoolean("ANNOUNCE REMINDERS", true).commit();
        Rows.reminder(1, "Mum", "", "CALL", "No repeat", Rows.at(0), "5550101", 0);
        fire(1);
        ShadowTextToSpeech speech = shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance());
        // Nothing is spoken before the engine reports it is ready.
        assertNull(speech.getLastSpokenText());
        // The test reports a successful start itself; the spoken text then matches the
        // notification title.
        speech.getOnInitListener().onInit(TextToSpeech.SUCCESS);
        assertEquals("Call Mum", speech.getLastSpokenText());
    }

    @Test
    public void bootSetsAlarmsForUpcomingRemindersOnly() {
        // The AT strings below are formatted in this zone, a fixed zone away from UTC. Keeping
        // reminder 1, an hour ahead, and dropping reminder 2, a day behind, only works if both are
        // compared as local time.
        TimeZone.setDefault(TimeZone.getTimeZone("GMT-10:00"));
        Rows.reminder(1, "Upcoming", "", "STANDARD", "No repeat", Rows.at(1), null, 0);
        Rows.reminder(2, "Past", "", "STANDARD", "No repeat", Rows.at(-24), null, 0);
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        // Lets the boot broadcast be delivered, and its receiver start UpdateReminderService with
        // BOOTED set to true.
        ShadowLooper.idleMainLooper();
        Intent update = shadowOf(app).getNextStartedService();
        assertEquals(UpdateReminderService.class.getName(), update.getComponent().getClassName());
        assertTrue(update.getBooleanExtra("BOOTED", false));

        Robolectric.buildIntentService(UpdateReminderService.class, update).create().get().onHandleIntent(update);
        assertEquals(1, alarms.getScheduledAlarms().size());
        assertEquals(1L, shadowOf(alarms.peekNextScheduledAlarm().operation).getSavedIntent().getLongExtra("ID", 0));
    }
}
