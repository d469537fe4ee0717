/*
 * Handles the alarm for one reminder on the IntentService worker thread, one intent at a time. It
 * reads the row named by the ID extra and may delete a non-repeating reminder when auto-delete is
 * on. A repeating reminder has its AT moved forward by one period, written back, and a new alarm
 * set for that time if it lies in the future. It then builds a notification whose tap action,
 * title and text depend on the type. A message reminder marked for auto-send has its SMS sent here
 * when permission allows, and the title can also be passed to Speaker. Analytics events record
 * each path taken.
 */
package zenletia.posterior;

import android.Manifest;
import android.app.AlarmManager;
import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ContentValues;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.BitmapFactory;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.NotificationCompat;
import android.telephony.SmsManager;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.Random;

public class ReminderService extends IntentService {

    public ReminderService() {
        super("ReminderService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {

        if (intent != null) {

            // This is the REMINDERS primary key that the alarm was scheduled with, as put under
            // "ID" in the rescheduling intent below.
            long reminderID = intent.getExtras().getLong("ID", 0);

            Tracker tracker = ((AnalyticsApplication) getApplication()).getDefaultTracker();

            SharedPreferences preferences = getSharedPreferences("Posterior", MODE_PRIVATE);

            SQLiteDatabase database = openOrCreateDatabase("Posterior", MODE_PRIVATE, null);
            Cursor data = database.rawQuery("SELECT * FROM REMINDERS WHERE ID=?", new String[]{String.valueOf(reminderID)});
            // The first row is read without a check, so the reminder must still exist in the table
            // when the alarm fires.
            data.moveToFirst();

            String title = data.getString(data.getColumnIndex("TITLE"));
            String description = data.getString(data.getColumnIndex("DESCRIPTION"));
            String contact = data.getString(data.getColumnIndex("CONTACT"));
            String type = data.getString(data.getColumnIndex("TYPE"));
            String repeat = data.getString(data.getColumnIndex("REPEAT"));
            String at = data.getString(data.getColumnIndex("AT"));
            int autoSend = data.getInt(data.getColumnIndex("AUTO_SEND"));
            // Only the stored integer 1 counts as auto-send; any other value leaves the message to
            // be sent by the user.
            boolean shouldSend = autoSend == 1;

            // All needed columns are copied into locals first, so the row can be deleted or
            // updated below while the notification still uses its values.
            data.close();

            if (preferences.getBoolean("AUTO DELETE", false)) {
                // Auto-delete applies only to non-repeating reminders; repeating ones are kept so
                // they can be moved to their next time.
                if (repeat.equalsIgnoreCase("No repeat")) {
                    database.delete("REMINDERS", "ID=?", new String[]{String.valueOf(reminderID)});
                    tracker.send(new HitBuilders.EventBuilder()
                            .setCategory("Reminder Service")
                            .setAction("Reminder auto deleted")
                            .build());
                }
            }

            // This default matters only if parsing AT fails below.
            Date newAt = new Date();

            if (!repeat.equalsIgnoreCase("No repeat")) {

                try {
                    SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
                    newAt = dateFormat.parse(at);

                    Calendar calendar = Calendar.getInstance();
                    calendar.setTime(newAt);

                    // Calendar.add handles the roll-over, for example a monthly reminder on day 31
                    // lands on the last day of a shorter next month. A repeat value matching none
                    // of these four leaves the time unchanged.
                    if (repeat.equalsIgnoreCase("Daily")) {
                        calendar.add(Calendar.DATE, 1);
                        tracker.send(new HitBuilders.EventBuilder()
                                .setCategory("Reminder Service")
                                .setAction("Reminder updated for repeat")
                                .setLabel("Daily")
                                .build());
                    } else if (repeat.equalsIgnoreCase("Weekly")) {
                        calendar.add(Calendar.DATE, 7);
                        tracker.send(new HitBuilders.EventBuilder()
                                .setCategory("Reminder Service")
                                .setAction("Reminder updated for repeat")
                                .setLabel("Weekly")
                                .build());
                    } else if (repeat.equalsIgnoreCase("Monthly")) {
                        calendar.add(Calendar.MONTH, 1);
                        tracker.send(new HitBuilders.EventBuilder()
                                .setCategory("Reminder Service")
                                .setAction("Reminder updated for repeat")
                                .setLabel("Monthly")
                                .build());
                    } else if (repeat.equalsIgnoreCase("Yearly")) {
                        calendar.add(Calendar.YEAR, 1);
                        tracker.send(new HitBuilders.EventBuilder()
                                .setCategory("Reminder Service")
                                .setAction("Reminder updated for repeat")
                                .setLabel("Yearly")
                                .build());
                    }
                    // Formatting and parsing back keeps at and newAt in agreement at whole-second
                    // precision, the same as the stored text.
                    at = dateFormat.format(calendar.getTime());
                    newAt = dateFormat.parse(at);
                } catch (ParseException e) {
                    e.printStackTrace();
                }

                ContentValues values = new ContentValues();
                values.put("AT", at);
                database.update("REMINDERS", values, "ID=?", new String[]{String.valueOf(reminderID)});

                long currentDateTime = System.currentTimeMillis();
                long reminderDateTime = newAt.getTime();
                // Only a next time strictly in the future gets an alarm; otherwise the row is
                // updated but not scheduled.
                if (reminderDateTime > currentDateTime) {
                    Intent scheduleReminder = new Intent(this, ReminderService.class);
                    scheduleReminder.putExtra("ID", reminderID);

                    // The request code comes from the reminder id, and FLAG_UPDATE_CURRENT is
                    // used, so a PendingIntent built the same way for this reminder matches the
                    // earlier one. Setting it in AlarmManager then replaces that reminder's
                    // pending alarm instead of adding a second one.
                    PendingIntent pendingIntent = PendingIntent.getService(getApplicationContext(), (int) reminderID, scheduleReminder, PendingIntent.FLAG_UPDATE_CURRENT);

                    AlarmManager alarmManager = (AlarmManager) getApplicationContext().getSystemService(ALARM_SERVICE);
                    // RTC_WAKEUP uses wall-clock time and wakes the device. On newer platforms
                    // set() may deliver somewhat late.
                    alarmManager.set(AlarmManager.RTC_WAKEUP, newAt.getTime(), pendingIntent);
                }
            }

            database.close();

            NotificationCompat.Builder builder = new NotificationCompat.Builder(getApplicationContext());
            builder.setSmallIcon(R.mipmap.ic_notification);
            builder.setLargeIcon(BitmapFactory.decodeResource(getResources(), R.mipmap.ic_launcher));
            builder.setTicker("You have a new reminder!");

            builder.setWhen(System.currentTimeMillis());

            // NOTIFICATION_SOUND holds either "Default", in any case, or a ringtone URI string
            // that is parsed directly.
            if (preferences.getString("NOTIFICATION_SOUND", "Default").equalsIgnoreCase("Default"))
                builder.setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION));
            else
                builder.setSound(Uri.parse(preferences.getString("NOTIFICATION_SOUND", "Default")));

            if (preferences.getBoolean("VIBRATE", true)) {
                // setDefaults with only DEFAULT_VIBRATE leaves the sound to the explicit setSound
                // above.
                builder.setDefaults(Notification.DEFAULT_VIBRATE);
            }

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                // Public visibility shows the full notification on the lock screen; the check
                // skips the call on releases older than LOLLIPOP.
                builder.setVisibility(NotificationCompat.VISIBILITY_PUBLIC);
            }

            Random random = new Random();
            // nextInt(60536) gives 0 to 60535, so ids run from 1000 to 61535. The value serves as
            // both the notification id and the PendingIntent request code, so separate firings
            // usually get separate notifications and tap actions.
            int randomNotificationID = random.nextInt(60536) + 1000;

            // Types are matched ignoring case. A type matching none of the branches gets no tap
            // action and keeps its plain title.
            if (type.equalsIgnoreCase("STANDARD")) {
                Intent notificationIntent = new Intent(getApplicationContext(), MainActivity.class);
                notificationIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);

                PendingIntent pendingIntent = PendingIntent.getActivity(getApplicationContext(), randomNotificationID, notificationIntent, 0);
                builder.setContentIntent(pendingIntent);

                tracker.send(new HitBuilders.EventBuilder()
                        .setCategory("Reminder Service")
                        .setAction("Reminder notified")
                        .setLabel("Standard Reminder")
                        .build());

            } else if (type.equalsIgnoreCase("MESSAGE")) {
                if (shouldSend) {
                    Intent notificationIntent = new Intent(getApplicationContext(), MainActivity.class);
                    notificationIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);

                    PendingIntent pendingIntent = PendingIntent.getActivity(getApplicationContext(), randomNotificationID, notificationIntent, 0);
                    builder.setContentIntent(pendingIntent);

                    // When permission is missing, the title and text are rewritten to report the
                    // failure and no SMS is sent.
                    if (ContextCompat.checkSelfPermission(getApplicationContext(), Manifest.permission.SEND_SMS) != PackageManager.PERMISSION_GRANTED) {
                        title = "Your message was not sent";
                        description = "Posterior didn't have permission to send SMS :(";
                    } else {
                        // On success the description stays unchanged and becomes the notification
                        // text below, showing what was sent.
                        title = "Message sent to " + title;
                        SmsManager smsManager = SmsManager.getDefault();
                        // Sent in as many parts as the text needs. No sent or delivery intents
                        // are passed, so the send result is not observed.
                        smsManager.sendMultipartTextMessage(contact, null, smsManager.divideMessage(description), null, null);

                        tracker.send(new HitBuilders.EventBuilder()
                                .setCategory("Reminder Service")
                                .setAction("Reminder notified")
                                .setLabel("Auto Message")
                                .build());
                    }
                } else {
                    // Without auto-send, tapping the notification opens a messaging app with the
                    // contact and text pre-filled, as the adapter's icon does.
                    title = "Message " + title;
                    Intent notificationIntent = new Intent(Intent.ACTION_VIEW);
                    notificationIntent.setData(Uri.parse("sms:" + contact));
                    notificationIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    notificationIntent.putExtra("sms_body", description);

                    PendingIntent pendingIntent = PendingIntent.getActivity(getApplicationContext(), randomNotificationID, notificationIntent, 0);
                    builder.setContentIntent(pendingIntent);
                    tracker.send(new HitBuilders.EventBuilder()
                            .setCategory("Reminder Service")
                            .setAction("Reminder notified")
                            .setLabel("Message Reminder")
                            .build());
                }
            } else if (type.equalsIgnoreCase("CALL")) {
                title = "Call " + title;
                Intent notificationIntent = new Intent(Intent.ACTION_DIAL);
                notificationIntent.setData(Uri.parse("tel:" + contact));
                notificationIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

                PendingIntent pendingIntent = PendingIntent.getActivity(getApplicationContext(), randomNotificationID, notificationIntent, 0);
                builder.setContentIntent(pendingIntent);
                tracker.send(new HitBuilders.EventBuilder()
                        .setCategory("Reminder Service")
                        .setAction("Reminder notified")
                        .setLabel("Call Reminder")
                        .build());
            }
            builder.setContentTitle(title);
            // Text is set only when the description, possibly replaced above, is not blank after
            // trimming.
            if (!description.trim().equalsIgnoreCase(""))
                builder.setContentText(description);

            if (preferences.getBoolean("ANNOUNCE REMINDERS", false)) {
                tracker.send(new HitBuilders.EventBuilder()
                        .setCategory("Reminder Service")
                        .setAction("Announced reminder")
                        .build());

                Speaker speaker = new Speaker(getApplicationContext());
                // The final title, including any prefix added above, is what gets passed to
                // Speaker.
                speaker.speak(title);
            }

            NotificationManager notificationManager = (NotificationManager) getApplicationContext().getSystemService(NOTIFICATION_SERVICE);
            notificationManager.notify(randomNotificationID, builder.build());
        }
    }
}
