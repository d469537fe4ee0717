/*
 * Lets the user enter a message reminder, fills the form from its REMINDERS row when opened for
 * UPDATE, and on confirm rewrites the row and then sets or cancels the alarm that starts
 * ReminderService for it. Along with the text fields it stores the autoSend checkbox as AUTO_SEND,
 * 1 or 0, and it asks for SEND_SMS when the box is ticked. Date and time are display text in the
 * form and yyyy-MM-dd HH:mm:ss in AT; onCreate converts one way and the save the other. reminderID
 * links the row, the alarm's request code and the delete path.
 */
package zenletia.posterior;

import android.Manifest;
import android.app.AlarmManager;
import android.app.DatePickerDialog;
import android.app.PendingIntent;
import android.app.TimePickerDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

/**
 * Screen for creating or editing a MESSAGE reminder: TITLE is the person, CONTACT the number,
 * DESCRIPTION the message and AUTO_SEND whether ReminderService sends it itself. Saved and
 * scheduled as StandardReminderActivity does.
 */
public class MessageReminderActivity extends AppCompatActivity {
    EditText title;
    EditText contact;
    EditText description;
    EditText date;
    EditText time;
    TextView repeat;
    /**
     * Saved as AUTO_SEND 1 when checked and 0 otherwise. On load only a stored 1 ticks it.
     */
    CheckBox autoSend;
    /**
     * Labels for selectRepeatMode. The chosen text is stored in REPEAT as is, so a changed label
     * alters what later saves write.
     */
    private String[] repeatModes={"No repeat","Daily","Weekly","Monthly","Yearly"};
    /**
     * Row key, written as its decimal text in ID and cast to int as the alarm's request code. It
     * stays 0 when the intent carries no value.
     */
    private long reminderID;
    /**
     * Only UPDATE, compared ignoring case, loads the row and shows delete. Anything else keeps the
     * default form.
     */
    private String reminderType;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_message_reminder);

        title = (EditText) findViewById(R.id.title);
        contact = (EditText) findViewById(R.id.contact);
        description = (EditText) findViewById(R.id.description);
        date = (EditText) findViewById(R.id.date);
        time = (EditText) findViewById(R.id.time);
        repeat= (TextView)findViewById(R.id.repeat);
        autoSend = (CheckBox) findViewById(R.id.autoSend);

        // Defaults to five minutes from now. The lenient Calendar rolls over, so 10:58 becomes
        // 11:03, and 23:58 also moves the shown date forward a day.
        Calendar cal = Calendar.getInstance();
        cal.set(Calendar.MINUTE, cal.get(Calendar.MINUTE)+5);
        SimpleDateFormat dateFormat = new SimpleDateFormat("dd/MMM/yyyy", Locale.US);
        String viewDate=dateFormat.format(cal.getTime());
        date.setText(viewDate);
        int hour = cal.get(Calendar.HOUR_OF_DAY);
        int minute = cal.get(Calendar.MINUTE);
        // Hand-built 12-hour text: hour 0 gives 12 AM, 12 gives 12 PM and 15 gives 3 PM. An
        // unpadded minute such as 11:3 AM still parses on save, because the colon separates the
        // fields.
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
            reminderID = bundle.getLong("REMINDER_ID");
        }
        // Edit mode overwrites the defaults with the stored values and reveals the hidden delete
        // button.
        if(reminderType.equalsIgnoreCase("UPDATE")){
            Button deleteButton=(Button) findViewById(R.id.deleteReminder);
            deleteButton.setVisibility(View.VISIBLE);
            SQLiteDatabase db=openOrCreateDatabase("Posterior", Context.MODE_PRIVATE, null);
            // ID is compared as text, the same form the save writes.
            Cursor cursor=db.rawQuery("SELECT * FROM REMINDERS WHERE ID=?",new String[]{String.valueOf(reminderID)});
            cursor.moveToFirst();
            title.setText(cursor.getString(cursor.getColumnIndex("TITLE")));
            contact.setText(cursor.getString(cursor.getColumnIndex("CONTACT")));
            description.setText(cursor.getString(cursor.getColumnIndex("DESCRIPTION")));
            repeat.setText(cursor.getString(cursor.getColumnIndex("REPEAT")));
            autoSend.setChecked(cursor.getInt(cursor.getColumnIndex("AUTO_SEND")) == 1);
            try{
                // Converts AT back to display text, so a stored 15:04:00 shows as 03:04 PM. On a
                // parse failure the date and time fields keep their defaults.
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
            // A blank name stops the save with a toast and leaves the screen open.
            if(title.getText().toString().trim().equalsIgnoreCase("")){
                Toast.makeText(getApplicationContext(),"Name is required",Toast.LENGTH_SHORT).show();
                return super.onOptionsItemSelected(item);
            }
            SQLiteDatabase db=openOrCreateDatabase("Posterior", Context.MODE_PRIVATE, null);
            ContentValues contentValues=new ContentValues();
            contentValues.put("ID",String.valueOf(reminderID));
            contentValues.put("TITLE",title.getText().toString().trim());
            contentValues.put("CONTACT",contact.getText().toString().trim());
            contentValues.put("DESCRIPTION",description.getText().toString().trim());
            contentValues.put("TYPE","MESSAGE");
            contentValues.put("AUTO_SEND",autoSend.isChecked() ? 1 : 0);
            contentValues.put("REPEAT",repeat.getText().toString());
            // Parses the joined fields with the input pattern and rewrites them in the stored
            // pattern, so 3:5 PM becomes 15:05:00. If parsing fails, the joined display text is
            // what AT receives.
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
            // Deleting first lets one insert serve both new and edited reminders, leaving a single
            // row per ID from this path.
            db.delete("REMINDERS", "ID=?", new String[]{String.valueOf(reminderID)});
            db.insert("REMINDERS", null, contentValues);
            db.close();

            Intent notificationIntent=new Intent(this,ReminderService.class);
            notificationIntent.putExtra("ID",reminderID);
            // The request code (int)reminderID distinguishes this reminder's PendingIntent, since
            // extras are ignored when PendingIntents are matched. FLAG_UPDATE_CURRENT replaces the
            // ID extra on a matching one.
            PendingIntent pendingIntent=PendingIntent.getService(getApplicationContext(), (int)reminderID,notificationIntent,PendingIntent.FLAG_UPDATE_CURRENT);
            AlarmManager am=(AlarmManager) getApplicationContext().getSystemService(Context.ALARM_SERVICE);
            // Begins at the current instant, so an unparsable when fails the future check and no
            // alarm is set.
            Date date=new Date();
            try{
                date=new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).parse(when);
            }catch(ParseException e){
                e.printStackTrace();
            }
            // A future time is set, replacing any earlier alarm for the same PendingIntent. A past
            // time cancels the existing alarm, so a reminder edited into the past stays silent.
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

        return super.onOptionsItemSelected(item);
    }

    public void selectAutoSend(View view) {
        // ReminderService checks SEND_SMS again when it sends.
        if (autoSend.isChecked() && ContextCompat.checkSelfPermission(this, Manifest.permission.SEND_SMS) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.SEND_SMS}, 1);
        }
    }

    public void selectRepeatMode(View view) {
        AlertDialog.Builder repeatDialog=new AlertDialog.Builder(this);
        repeatDialog.setTitle("Select repeat mode");
        // Preselects the label matching the current text, falling back to index 0 (No repeat).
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
                repeat.setText(repeatModes[item]);
                dialog.dismiss();
            }
        });
        AlertDialog alert=repeatDialog.create();
        alert.show();
    }

    public void setDate(View view) {
        // The picker starts at today rather than at the date shown in the field.
        Calendar newCalendar = Calendar.getInstance();
        DatePickerDialog datePickerDialog = new DatePickerDialog(this, new DatePickerDialog.OnDateSetListener() {
            public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
                Calendar newDate = Calendar.getInstance();
                // Only the date part is formatted, so the current time of day carried in newDate
                // does not matter.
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
        // The picker starts at now plus five minutes rather than at the field's time. The false
        // flag gives it AM/PM.
        currentTime.set(Calendar.MINUTE, currentTime.get(Calendar.MINUTE) + 5);
        int hour = currentTime.get(Calendar.HOUR_OF_DAY);
        int minute = currentTime.get(Calendar.MINUTE);

        TimePickerDialog timePickerDialog=new TimePickerDialog(this, new TimePickerDialog.OnTimeSetListener() {
            @Override
            public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
                // Same conversion as onCreate: 0 becomes 12 AM, 12 stays 12 PM and 21 becomes 9
                // PM. minute is the picked value, which shadows the outer local.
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

    public void deleteReminder(View view) {
        AlertDialog.Builder alert=new AlertDialog.Builder(this);
        alert.setTitle("Delete reminder?");
        alert.setMessage(getString(R.string.deleteReminderWarning));
        alert.setPositiveButton("YES", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                // The row goes first, then the alarm. The rebuilt PendingIntent uses the same
                // service and request code as on save, so it matches the scheduled one.
                SQLiteDatabase db=openOrCreateDatabase("Posterior", Context.MODE_PRIVATE, null);
                db.delete("REMINDERS", "ID=?", new String[]{String.valueOf(reminderID)});
                db.close();

                Intent intent=new Intent(getApplicationContext(),ReminderService.class);
                intent.putExtra("ID",reminderID);
                PendingIntent pendingIntent=PendingIntent.getService(getApplicationContext(),(int)reminderID,intent,PendingIntent.FLAG_UPDATE_CURRENT);
                AlarmManager am=(AlarmManager) getApplicationContext().getSystemService(Context.ALARM_SERVICE);
                am.cancel(pendingIntent);
                // Cancelling the PendingIntent as well removes it from the system, so a later save
                // for this ID gets a new one.
                pendingIntent.cancel();

                finish();
            }
        });
        // NO just dismisses the dialog.
        alert.setNegativeButton("NO", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
            }
        });
        alert.show();
    }
}
