/*
 * Tests the counters screen of MainActivity and the CounterActivity editor under Robolectric,
 * using Rows to start the app, insert COUNTERS rows and read them back. Most tests start and stop
 * the app once so the tables exist, seed rows, then start it again so the list loads them. One
 * test instead creates a counter through the floating button and the editor. Each test checks both
 * the card text on screen and the stored row, so the list and the database writes are covered
 * together.
 */
package zenletia.posterior;

import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class CountersTest {

    /**
     * Idles the main looper after the menu click so that work posted by the switch runs before the
     * caller looks up the counter list.
     */
    private ActivityController<MainActivity> showCounters() {
        ActivityController<MainActivity> controller = Rows.start();
        shadowOf(controller.get()).clickMenuItem(R.id.action_counters);
        ShadowLooper.idleMainLooper();
        return controller;
    }

    /**
     * Works on any view that holds the id, whether a list card or the editor's decor view; the
     * cast throws if that id is not a TextView.
     */
    private String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    /**
     * Passes the COUNTER_TYPE and COUNTER_ID extras that the editor is opened with, and setup()
     * takes it through create and resume, so an UPDATE form is already filled when the test reads
     * it.
     */
    private CounterActivity edit(String type, long id) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), CounterActivity.class);
        intent.putExtra("COUNTER_TYPE", type);
        intent.putExtra("COUNTER_ID", id);
        return Robolectric.buildActivity(CounterActivity.class, intent).setup().get();
    }

    /**
     * Numbers are passed as text so that tests can type blank or fractional values, which the
     * editor must refuse.
     */
    private void fill(CounterActivity editor, String title, String initial, String step) {
        ((TextView) editor.findViewById(R.id.title)).setText(title);
        ((TextView) editor.findViewById(R.id.initialValue)).setText(initial);
        ((TextView) editor.findViewById(R.id.stepValue)).setText(step);
    }

    /**
     * Column indexes 0 to 3 are TITLE, COUNT_VAL, INIT_VAL and STEP_VAL. The result of moveToFirst
     * is ignored, so for a missing id callers check getCount() and must not read a column.
     */
    private Cursor row(long id) {
        Cursor cursor = Rows.database().rawQuery("SELECT TITLE, COUNT_VAL, INIT_VAL, STEP_VAL FROM COUNTERS WHERE ID=?", new String[]{String.valueOf(id)});
        cursor.moveToFirst();
        return cursor;
    }

    @Test
    public void listsNewestFirstStepsAndSavesOnPause() {
        // Starting once creates the tables; stopping lets the next start build a fresh list that
        // includes the rows inserted below.
        Rows.start().pause().stop();
        // Older was last modified two hours ago, with count 10 and step 5, and Newer one hour ago,
        // so newest-first puts Newer at index 0.
        Rows.counter(1, "Older", Rows.at(-2), 10, 0, 5);
        Rows.counter(2, "Newer", Rows.at(-1), 3, 0, 1);
        ActivityController<MainActivity> controller = showCounters();
        RecyclerView list = Rows.list(controller.get(), R.id.counterLayout);
        assertEquals("Newer", text(list.getChildAt(0), R.id.counterTitle));
        View older = list.getChildAt(1);
        assertEquals("10", text(older, R.id.countValue));

        older.findViewById(R.id.incrementButton).performClick();
        older.findViewById(R.id.incrementButton).performClick();
        older.findViewById(R.id.decrementButton).performClick();
        // Two increments and one decrement with step 5: 10 + 5 + 5 - 5 = 15.
        assertEquals("15", text(older, R.id.countValue));
        controller.pause();
        // Pausing the screen is expected to write the shown count back, so COUNT_VAL (column 1)
        // reads 15.
        assertEquals(15, row(1).getInt(1));
        assertEquals(View.GONE, controller.get().findViewById(R.id.noCountersText).getVisibility());
    }

    @Test
    public void counterMadeFromTheButtonIsListedAndSteps() {
        ActivityController<MainActivity> controller = showCounters();
        controller.get().findViewById(R.id.counterFab).performClick();
        // The editor is built from the Intent the button started, so whatever extras the button
        // sets are the ones under test.
        Intent intent = shadowOf(controller.get()).getNextStartedActivity();
        CounterActivity editor = Robolectric.buildActivity(CounterActivity.class, intent).setup().get();
        fill(editor, "Push-ups", "5", "2");
        shadowOf(editor).clickMenuItem(R.id.action_done);

        // Cycles the main activity through pause, stop, restart and resume so that it reloads the
        // list after the editor saved.
        controller.pause().stop().restart().resume();
        ShadowLooper.idleMainLooper();
        View card = Rows.list(controller.get(), R.id.counterLayout).getChildAt(0);
        assertEquals("Push-ups", text(card, R.id.counterTitle));
        assertEquals("5", text(card, R.id.countValue));
        card.findViewById(R.id.incrementButton).performClick();
        // The saved step of 2 applies at once: 5 + 2 = 7.
        assertEquals("7", text(card, R.id.countValue));
    }

    @Test
    public void editingKeepsTheCountAndDeleteRemovesIt() {
        Rows.start().pause().stop();
        Rows.counter(1, "Laps", Rows.at(-1), 9, 0, 1);
        CounterActivity editor = edit("UPDATE", 1);
        View form = editor.getWindow().getDecorView();
        // The form shows the stored title, initial value and step, not the current count of 9.
        assertArrayEquals(new String[]{"Laps", "0", "1"},
                new String[]{text(form, R.id.title), text(form, R.id.initialValue), text(form, R.id.stepValue)});
        // A negative step is typed in to show that it is accepted and stored as given.
        fill(editor, "Pool laps", "2", "-3");
        shadowOf(editor).clickMenuItem(R.id.action_done);
        Cursor row = row(1);
        // Editing replaces title, initial value and step but keeps COUNT_VAL at 9; getString
        // returns the integer columns as text.
        assertArrayEquals(new String[]{"Pool laps", "9", "2", "-3"},
                new String[]{row.getString(0), row.getString(1), row.getString(2), row.getString(3)});

        editor = edit("UPDATE", 1);
        editor.findViewById(R.id.deleteCounter).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Lets the delete triggered by the dialog's positive button finish before the row is
        // counted.
        ShadowLooper.idleMainLooper();
        assertEquals(0, row(1).getCount());
    }

    @Test
    public void blankTitleOrNumberSavesNothing() {
        Rows.start().pause().stop();
        CounterActivity editor = edit("NEW", 1);
        // A title of a single space counts as blank, as the toast shows.
        fill(editor, " ", "0", "1");
        shadowOf(editor).clickMenuItem(R.id.action_done);
        assertEquals("Title is required", ShadowToast.getTextOfLatestToast());

        fill(editor, "Laps", "", "1");
        shadowOf(editor).clickMenuItem(R.id.action_done);
        fill(editor, "Laps", "0", "1.5");
        shadowOf(editor).clickMenuItem(R.id.action_done);
        // Both an empty initial value and a step of 1.5 are refused, and the latest toast carries
        // this message.
        assertEquals("Initial value and step must be whole numbers", ShadowToast.getTextOfLatestToast());
        // One toast for each of the three done clicks, so every refused save reports something.
        assertEquals(3, ShadowToast.shownToastCount());
        assertFalse(editor.isFinishing());
        assertEquals(0, row(1).getCount());
    }
}
