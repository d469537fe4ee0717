/*
 * Lets the user create, edit or delete a standard reminder that is stored as a row in the
 * REMINDERS table of the Posterior database, and keeps an AlarmManager alarm for it in step.
 * onCreate fills the form with a default time five minutes ahead. When the intent's REMINDER_TYPE
 * is UPDATE, it fills the form from the stored row for REMINDER_ID instead. The picker and repeat
 * dialogs only rewrite the text fields. Saving replaces the row under the same ID, converts the
 * shown date and time to the stored layout, and sets or cancels an alarm whose PendingIntent
 * targets ReminderService with the ID as request code. Deleting removes the row and cancels that
 * same PendingIntent.
 */
package zenletia.posterior;

import android.app.AlarmManager;
import android.app.DatePickerDialog;
import android.app.PendingIntent;
import android.app.TimePickerDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public class StandardReminderActivity extends AppCompatActivity {
    EditText title;
    EditText description;
    EditText date;
    EditText time;
    TextView repeat;
    /**
     * Labels shown in the repeat dialog and written unchanged to the REPEAT column;
     * selectRepeatMode matches the current label against them to preselect one.
     */
    private String[] repeatModes={"No repeat","Daily","Weekly","Monthly","Yearly"};
    Tracker tracker;
    /**
     * Row key in REMINDERS, also cast to int as the PendingIntent request code, so the alarm set
     * on save is the one found again on delete or on reboot rescheduling.
     */
    private long reminderID;
    /**
     * Read from the REMINDER_TYPE extra and compared case-insensitively with NEW and UPDATE in
     * onCreate and on save.
     */
    private String reminderType;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_standard_reminder);

        title = (EditText) findViewById(R.id.title);
        description = (EditText) findViewById(R.id.description);
        date = (EditText) findViewById(R.id.date);
        time = (EditText) findViewById(R.id.time);
        repeat= (TextView)findViewById(R.id.repeat);

        tracker = ((AnalyticsApplication)getApplication()).getDefaultTracker();
        tracker.setScreenName("Standard Reminder Activity");
        tracker.enableAdvertisingIdCollection(true);
        tracker.send(new HitBuilders.ScreenViewBuilder().build());

        Calendar cal = Calendar.getInstance();
        // Calendar is lenient, so the minute overflow rolls over. For example, 10:58 becomes
        // 11:03, and 23:58 moves to the next day, which the date field then shows.
        cal.set(Calendar.MINUTE, cal.get(Calendar.MINUTE)+5);
        SimpleDateFormat dateFormat = new SimpleDateFormat("dd/MMM/yyyy", Locale.US);
        String viewDate=dateFormat.format(cal.getTime());
        date.setText(viewDate);
        int hour = cal.get(Calendar.HOUR_OF_DAY);// for 24 hour format
        int minute = cal.get(Calendar.MINUTE);
        // Converts the 24-hour value to the 12-hour form that save parses back: 0 becomes 12 AM,
        // 12 stays 12 PM, 13 becomes 1 PM. Minutes are not zero-padded, so 9:05 in the evening
        // shows as 9:5 PM, which the lenient parse on save still reads as five minutes.
        String AM_PM = "AM" ;
        if(hour >= 12) {
            AM_PM = "PM" ;
            hour=hour%12;
        }
        if(hour==0){
            hour=12;
        }
        String timeToSet=hour+":"+minute+" "+AM_PM;
        time.setText(timeToSet);

        Bundle bundle=getIntent().getExtras();
        if(bundle!=null) {
            reminderType = bundle.getString("REMINDER_TYPE");
            // getLong returns 0 when REMINDER_ID is absent.
            reminderID = bundle.getLong("REMINDER_ID");
        }
        // For an update, the delete button is shown and the stored row overwrites the defaults set
        // above; AT is read in the stored layout, so 14:30:00 shows as 02:30 PM with the matching
        // dd/MMM/yyyy date.
        if(reminderType.equalsIgnoreCase("UPDATE")){
            Button deleteButton=(Button) findViewById(R.id.deleteReminder);
            deleteButton.setVisibility(View.VISIBLE);
            SQLiteDatabase db=openOrCreateDatabase("Posterior", Context.MODE_PRIVATE, null);
            Cursor cursor=db.rawQuery("SELECT * FROM REMINDERS WHERE ID=?",new String[]{String.valueOf(reminderID)});
            cursor.moveToFirst();
            title.setText(cursor.getString(cursor.getColumnIndex("TITLE")));
            description.setText(cursor.getString(cursor.getColumnIndex("DESCRIPTION")));
            repeat.setText(cursor.getString(cursor.getColumnIndex("REPEAT")));
            try{
                String when=cursor.getString(cursor.getColumnIndex("AT"));
                SimpleDateFormat storedFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
                Date d = storedFormat.parse(when);
                SimpleDateFormat displayDateFormat = new SimpleDateFormat("dd/MMM/yyyy", Locale.US);
                viewDate = displayDateFormat.format(d);
                date.setText(viewDate);
                SimpleDateFormat displayTimeFormat=new SimpleDateFormat("hh:mm a",Locale.US);
                time.setText(displayTimeFormat.format(d));
            }catch(ParseException e){
                e.printStackTrace();
            }
            cursor.close();
            db.close();
        }
        // The Up arrow is handled in onOptionsItemSelected by finishing without saving.
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_confirm, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == R.id.action_done) {
            // A blank or whitespace-only title stops the save with a message and keeps the form
            // open.
            if(title.getText().toString().trim().equalsIgnoreCase("")){
                Toast.makeText(getApplicationContext(),"Title is required",Toast.LENGTH_SHORT).show();
                return super.onOptionsItemSelected(item);
            }
            SQLiteDatabase db=openOrCreateDatabase("Posterior", Context.MODE_PRIVATE, null);
            ContentValues contentValues=new ContentValues();
            // The ID comes from the caller for both new and updated reminders, so the delete and
            // insert below replace an existing row instead of adding a second one.
            contentValues.put("ID",String.valueOf(reminderID));
            contentValues.put("TITLE",title.getText().toString().trim());
            contentValues.put("DESCRIPTION",description.getText().toString().trim());
            contentValues.put("TYPE","STANDARD");
            contentValues.put("REPEAT",repeat.getText().toString());
            // Joins the two fields into the dd/MMM/yyyy hh:mm a layout and converts it to the
            // stored layout, so 2:30 PM becomes 14:30:00. If parsing fails, the raw display text
            // is what goes into AT.
            String when=date.getText().toString()+" "+time.getText().toString();
            try {
                SimpleDateFormat inputFormat = new SimpleDateFormat("dd/MMM/yyyy hh:mm a", Locale.US);
                Date date =inputFormat.parse(when);
                SimpleDateFormat storedFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss",Locale.US);
                when=storedFormat.format(date);
            }catch(ParseException e){
                e.printStackTrace();
            }
            contentValues.put("AT",when);
            // Delete then insert acts as an upsert keyed on ID; when no row exists yet the delete
            // removes nothing.
            db.delete("REMINDERS", "ID=?", new String[]{String.valueOf(reminderID)});
            db.insert("REMINDERS", null, contentValues);
            db.close();

            if(reminderType.equalsIgnoreCase("NEW")){
                tracker.send(new HitBuilders.EventBuilder().setCategory("Standard Reminder").setAction("Reminder inserted").build());
            }
            else if(reminderType.equalsIgnoreCase("UPDATE")){
                tracker.send(new HitBuilders.EventBuilder().setCategory("Standard Reminder").setAction("Reminder updated").build());
            }

            // The component and request code match those built in deleteReminder and
            // UpdateReminderService. With FLAG_UPDATE_CURRENT, the three places therefore share
            // one PendingIntent per reminder, and a later set replaces the earlier alarm.
            Intent notificationIntent=new Intent(this,ReminderService.class);
            notificationIntent.putExtra("ID",reminderID);
            PendingIntent pendingIntent=PendingIntent.getService(getApplicationContext(), (int)reminderID,notificationIntent,PendingIntent.FLAG_UPDATE_CURRENT);
            AlarmManager am=(AlarmManager) getApplicationContext().getSystemService(Context.ALARM_SERVICE);
            // If the stored text does not parse, date stays at the current moment, which is not in
            // the future, so the branch below cancels the alarm.
            Date date=new Date();
            try{
                date=new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).parse(when);
            }catch(ParseException e){
                e.printStackTrace();
            }
            // Times that are not in the future are saved but not scheduled, and any earlier alarm
            // for this reminder is cancelled.
            if(date.getTime()>System.currentTimeMillis()){
                am.set(AlarmManager.RTC_WAKEUP,date.getTime(),pendingIntent);
            }else{
                am.cancel(pendingIntent);
            }
            finish();
        }
        else if(id==android.R.id.home){
            finish();
        }

        // Both branches above have already finished the activity; the event is still passed to the
        // superclass.
        return super.onOptionsItemSelected(item);
    }

    public void selectRepeatMode(View view) {
        AlertDialog.Builder repeatDialog=new AlertDialog.Builder(this);
        repeatDialog.setTitle("Select repeat mode");
        // Defaults to No repeat when the current label matches none of the modes.
        int checkedItem=0;
        for(int i=0;i<repeatModes.length;i++){
            if(repeat.getText().toString().equals(repeatModes[i])){
                checkedItem=i;
                break;
            }
        }
        repeatDialog.setSingleChoiceItems(repeatModes, checkedItem, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int item) {
                // Choosing an item writes the label at once and closes the dialog; nothing reaches
                // the database until the confirm action.
                repeat.setText(repeatModes[item]);
                dialog.dismiss();// dismiss the alertbox after chose option
            }
        });
        AlertDialog alert=repeatDialog.create();
        alert.show();
    }

    public void setDate(View view) {
        Calendar newCalendar = Calendar.getInstance();
        // The picker opens on today's date, not on the date in the field. The chosen day is
        // written back in the dd/MMM/yyyy layout that save parses.
        DatePickerDialog datePickerDialog = new DatePickerDialog(this, new DatePickerDialog.OnDateSetListener() {
            public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
                Calendar newDate = Calendar.getInstance();
                // Only year, month and day are set, since only the date part is formatted.
                newDate.set(year, monthOfYear, dayOfMonth);
                SimpleDateFormat dateFormatter = new SimpleDateFormat("dd/MMM/yyyy", Locale.US);
                String viewDate=dateFormatter.format(newDate.getTime());
                date.setText(viewDate);
            }

        }, newCalendar.get(Calendar.YEAR), newCalendar.get(Calendar.MONTH), newCalendar.get(Calendar.DAY_OF_MONTH));
        datePickerDialog.show();
    }

    public void setTime(View view) {
        Calendar currentTime=Calendar.getInstance();
        // The picker starts five minutes ahead of now, like the default in onCreate, rather than
        // at the time in the field, and runs in 12-hour mode.
        currentTime.set(Calendar.MINUTE, currentTime.get(Calendar.MINUTE) + 5);
        int hour = currentTime.get(Calendar.HOUR_OF_DAY);// for 24 hour format
        int minute = currentTime.get(Calendar.MINUTE);

        TimePickerDialog timePickerDialog=new TimePickerDialog(this, new TimePickerDialog.OnTimeSetListener() {
            @Override
            public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
                // Same 24-to-12-hour conversion as in onCreate, producing text that save parses
                // with hh:mm a.
                String AM_PM = "AM" ;
                if(hourOfDay >= 12) {
                    AM_PM = "PM" ;
                    hourOfDay=hourOfDay%12;
                }
                if(hourOfDay==0){
                    hourOfDay=12;
                }
                String timeToSet=hourOfDay+":"+minute+" "+AM_PM;
                time.setText(timeToSet);
            }
        }, hour, minute, false);
        timePickerDialog.show();
    }

    /**
     * Asks for confirmation; YES deletes the row and cancels the alarm, while NO only closes the
     * dialog.
     */
    public void deleteReminder(View view) {
        AlertDialog.Builder alert=new AlertDialog.Builder(this);
        alert.setTitle("Delete reminder?");
        alert.setMessage(getString(R.string.deleteReminderWarning));
        alert.setPositiveButton("YES", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                SQLiteDatabase db=openOrCreateDatabase("Posterior", Context.MODE_PRIVATE, null);
                db.delete("REMINDERS", "ID=?", new String[]{String.valueOf(reminderID)});
                db.close();

                tracker.send(new HitBuilders.EventBuilder().setCategory("Standard Reminder").setAction("Reminder deleted").build());

                Intent intent=new Intent(getApplicationContext(),ReminderService.class);
                intent.putExtra("ID",reminderID);
                // Built the same way as on save so it resolves to the same PendingIntent. Both the
                // pending alarm and the PendingIntent itself are cancelled before the activity
                // closes.
                PendingIntent pendingIntent=PendingIntent.getService(getApplicationContext(),(int)reminderID,intent,PendingIntent.FLAG_UPDATE_CURRENT);
                AlarmManager am=(AlarmManager) getApplicationContext().getSystemService(Context.ALARM_SERVICE);
                am.cancel(pendingIntent);
                pendingIntent.cancel();

                finish();
            }
        });
        alert.setNegativeButton("NO", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
            }
        });
        alert.show();
    }
}
