/*
 * Re-arms alarms for stored reminders whose AT time is now or later, when started with the BOOTED
 * extra set to true. For each matching row, it rebuilds the ReminderService PendingIntent with the
 * same ID extra and request code the activity uses when saving. It then replaces any alarm on that
 * PendingIntent with an RTC_WAKEUP alarm at AT.
 */
package zenletia.posterior;

import android.app.AlarmManager;
import android.app.IntentService;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class UpdateReminderService extends IntentService{

    public UpdateReminderService() {
        super("UpdateReminderService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            // Without BOOTED set to true, the service does nothing.
            boolean checkForUpdates=intent.getExtras().getBoolean("BOOTED",false);
            if(checkForUpdates){
                SQLiteDatabase db=openOrCreateDatabase("Posterior", Context.MODE_PRIVATE, null);
                // AT and now, both local time in the "yyyy-MM-dd HH:mm:ss" layout, compare as
                // strings in time order.
                String now=new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date());
                Cursor cursor=db.rawQuery("SELECT * FROM REMINDERS WHERE AT>=?;",new String[]{now});
                cursor.moveToFirst();
                while(!cursor.isAfterLast()){
                    // ID is read as text and parsed, since the activity writes it as a string.
                    long reminderID=Long.parseLong(cursor.getString(cursor.getColumnIndex("ID")));
                    String when=cursor.getString(cursor.getColumnIndex("AT"));
                    Intent reminderIntent=new Intent(this,ReminderService.class);
                    reminderIntent.putExtra("ID",reminderID);
                    PendingIntent pendingIntent=PendingIntent.getService(getApplicationContext(),(int)reminderID,reminderIntent,PendingIntent.FLAG_UPDATE_CURRENT);
                    AlarmManager am=(AlarmManager) getApplicationContext().getSystemService(Context.ALARM_SERVICE);
                    // If AT does not parse, date stays at the current moment and the alarm is set
                    // for now.
                    Date date=new Date();
                    try{
                        date=new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).parse(when);
                    }catch(ParseException e){
                        e.printStackTrace();
                    }
                    // Cancelling before setting leaves one alarm per reminder even if one was
                    // already pending.
                    am.cancel(pendingIntent);
                    am.set(AlarmManager.RTC_WAKEUP,date.getTime(),pendingIntent);
                    cursor.moveToNext();
                }
                cursor.close();
                db.close();
            }
        }
    }
}
