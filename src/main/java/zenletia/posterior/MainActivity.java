/*
 * Opens the Posterior database, creates the REMINDERS and COUNTERS tables when absent, and then
 * shows the Reminders or Counters fragment in the content area, switched from the options menu.
 * The editing screens open the same database by name and use these column names.
 */
package zenletia.posterior;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuItem;

/**
 * Launcher screen: creates the tables, then shows the Reminders or the Counters fragment.
 */
public class MainActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        SQLiteDatabase db = openOrCreateDatabase("Posterior", Context.MODE_PRIVATE, null);
        // IF NOT EXISTS leaves an existing table untouched, so a column added here does not reach
        // tables that were already created.
        db.execSQL("CREATE TABLE IF NOT EXISTS REMINDERS(ID TEXT, TITLE TEXT, DESCRIPTION TEXT, TYPE TEXT, REPEAT TEXT, AT TEXT, CONTACT TEXT, AUTO_SEND INTEGER)");
        db.execSQL("CREATE TABLE IF NOT EXISTS COUNTERS(ID TEXT, TITLE TEXT, LAST_MODIFIED TEXT, COUNT_VAL INTEGER, INIT_VAL INTEGER, STEP_VAL INTEGER)");
        db.close();

        // After a recreate the fragment manager restores the fragment that was shown.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction().add(android.R.id.content, new Reminders()).commit();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_main, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Fragment screen;
        if (item.getItemId() == R.id.action_reminders) {
            screen = new Reminders();
        } else if (item.getItemId() == R.id.action_counters) {
            screen = new Counters();
        } else {
            return super.onOptionsItemSelected(item);
        }
        // replace removes whichever fragment is shown. Choosing the current screen again builds a
        // new instance.
        getSupportFragmentManager().beginTransaction().replace(android.R.id.content, screen).commit();
        // Returning true marks the menu item as handled.
        return true;
    }
}
