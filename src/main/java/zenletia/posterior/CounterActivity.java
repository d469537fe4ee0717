/*
 * Lets the user create or edit a counter in COUNTERS, loading its title, initial value and step
 * when opened for UPDATE. On confirm both numbers are checked. For NEW, a row is inserted whose
 * COUNT_VAL starts at the initial value; otherwise the existing row is updated, and COUNT_VAL is
 * left as it was. counterID from the starting intent identifies the row for loading, saving and
 * deleting.
 */
package zenletia.posterior;

import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Screen for creating or editing a counter, kept as a COUNTERS row keyed by counterID. Editing
 * keeps the current count.
 */
public class CounterActivity extends AppCompatActivity {
    EditText title;
    EditText initialValue;
    EditText stepValue;
    /**
     * Row key saved as its decimal text in ID. It stays 0 when the intent carries no value.
     */
    private long counterID;
    /**
     * UPDATE, compared ignoring case, loads the row and shows delete. On save only NEW inserts;
     * any other value updates.
     */
    private String counterType;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_counter);

        title = (EditText) findViewById(R.id.title);
        initialValue = (EditText) findViewById(R.id.initialValue);
        stepValue = (EditText) findViewById(R.id.stepValue);

        Bundle bundle=getIntent().getExtras();
        if(bundle!=null) {
            counterType = bundle.getString("COUNTER_TYPE");
            counterID = bundle.getLong("COUNTER_ID");
        }
        if(counterType.equalsIgnoreCase("UPDATE")){
            Button deleteButton=(Button) findViewById(R.id.deleteCounter);
            deleteButton.setVisibility(View.VISIBLE);
            SQLiteDatabase db=openOrCreateDatabase("Posterior", Context.MODE_PRIVATE, null);
            Cursor cursor=db.rawQuery("SELECT * FROM COUNTERS WHERE ID=?",new String[]{String.valueOf(counterID)});
            cursor.moveToFirst();
            title.setText(cursor.getString(cursor.getColumnIndex("TITLE")));
            // INIT_VAL and STEP_VAL are read as text into the fields. The running COUNT_VAL is
            // neither shown nor edited here.
            initialValue.setText(cursor.getString(cursor.getColumnIndex("INIT_VAL")));
            stepValue.setText(cursor.getString(cursor.getColumnIndex("STEP_VAL")));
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
            // A blank title shows a toast and keeps the screen open.
            if(title.getText().toString().trim().equalsIgnoreCase("")){
                Toast.makeText(getApplicationContext(),"Title is required",Toast.LENGTH_SHORT).show();
                return super.onOptionsItemSelected(item);
            }
            int initial, step;
            try {
                // Both values must parse as int. Empty text, decimals such as 1.5, or numbers
                // beyond the int range throw and keep the screen open. Signs are accepted, so -1
                // is a valid step.
                initial = Integer.parseInt(initialValue.getText().toString().trim());
                step = Integer.parseInt(stepValue.getText().toString().trim());
            } catch (NumberFormatException e) {
                Toast.makeText(getApplicationContext(),"Initial value and step must be whole numbers",Toast.LENGTH_SHORT).show();
                return super.onOptionsItemSelected(item);
            }
            SQLiteDatabase db=openOrCreateDatabase("Posterior", Context.MODE_PRIVATE, null);
            ContentValues contentValues=new ContentValues();
            contentValues.put("TITLE",title.getText().toString().trim());
            contentValues.put("INIT_VAL",initial);
            contentValues.put("STEP_VAL",step);
            // Same format as CounterAdapter's, which parses it.
            contentValues.put("LAST_MODIFIED",new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date()));
            // A new counter starts at its initial value, so initial 10 gives COUNT_VAL 10. An
            // update puts neither ID nor COUNT_VAL in contentValues, so changing initial or step
            // keeps the current count.
            if(counterType.equalsIgnoreCase("NEW")){
                contentValues.put("ID",String.valueOf(counterID));
                contentValues.put("COUNT_VAL",initial);
                db.insert("COUNTERS", null, contentValues);
            } else {
                db.update("COUNTERS", contentValues, "ID=?", new String[]{String.valueOf(counterID)});
            }
            db.close();
            finish();
        }
        else if(id==android.R.id.home){
            // Up navigation leaves without saving.
            finish();
        }

        return super.onOptionsItemSelected(item);
    }

    public void deleteCounter(View view) {
        AlertDialog.Builder alert=new AlertDialog.Builder(this);
        alert.setTitle("Delete counter?");
        alert.setMessage(getString(R.string.deleteCounterWarning));
        alert.setPositiveButton("YES", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                SQLiteDatabase db=openOrCreateDatabase("Posterior", Context.MODE_PRIVATE, null);
                // Only the row is deleted; a counter has no alarm to cancel.
                db.delete("COUNTERS", "ID=?", new String[]{String.valueOf(counterID)});
                db.close();
                finish();
            }
        });
        // NO only closes the dialog.
        alert.setNegativeButton("NO", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
            }
        });
        alert.show();
    }
}
