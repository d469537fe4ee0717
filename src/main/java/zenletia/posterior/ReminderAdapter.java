/*
 * Loads every reminder from the private "Posterior" SQLite database into an in-memory list when
 * the adapter is constructed, upcoming ones first and then past ones, and binds each to a row
 * showing its title, a description or contact, a formatted time, an icon and a colour band chosen
 * by type. Tapping a row opens the editor activity matching the type in update mode with the
 * reminder's id. Tapping the icon of a message or call row hands the contact to the SMS app or the
 * dialer. The list is filled only in the constructor, so showing changes needs a new adapter,
 * which the Reminders fragment builds on each start.
 */
package zenletia.posterior;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

class ReminderAdapter extends RecyclerView.Adapter<ReminderAdapter.ReminderViewHolder> {

    /**
     * Matches the text stored in the AT column and the "now" bound into both queries. Every field
     * is zero-padded and ordered from year down to second, so comparing the strings orders them
     * the same way as the times; the >= and < filters and ORDER BY AT depend on that.
     */
    private SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
    /**
     * Twelve-hour display form with an AM/PM marker: a stored time of 14:05:00 is shown as 02:05
     * PM after the day, month name and year.
     */
    private SimpleDateFormat displayFormat = new SimpleDateFormat("dd MMM yyyy - hh:mm a", Locale.US);
    /**
     * Adapter positions are indexes into this list, so its order is the order on screen.
     */
    private List<Reminder> list = new ArrayList<>();
    private FragmentActivity activity;

    /**
     * Looks up the row's views once per inflated layout, so binding a reused holder only sets
     * values.
     */
    static class ReminderViewHolder extends RecyclerView.ViewHolder {
        RelativeLayout reminder;
        TextView title, description, when;
        FrameLayout reminderColor;
        ImageView reminderIcon;

        ReminderViewHolder(View itemView) {
            super(itemView);
            reminder = (RelativeLayout) itemView.findViewById(R.id.reminderList);
            title = (TextView) itemView.findViewById(R.id.title);
            description = (TextView) itemView.findViewById(R.id.description);
            when = (TextView) itemView.findViewById(R.id.when);
            reminderIcon = (ImageView) itemView.findViewById(R.id.reminderIcon);
            reminderColor = (FrameLayout) itemView.findViewById(R.id.reminderColor);
        }
    }

    /**
     * Both queries are bound to the same now string, so each row with a non-null AT falls into
     * exactly one of them. A row whose AT is NULL matches neither comparison in SQL and is not
     * listed.
     */
    ReminderAdapter(FragmentActivity context) {

        activity = context;

        SQLiteDatabase database = context.openOrCreateDatabase("Posterior", Context.MODE_PRIVATE, null);
        String query;
        Cursor dataList;
        // AT is local time, so now is compared in the same form rather than as SQLite's UTC
        // datetime().
        String now = dateFormat.format(new Date());
        // Upcoming reminders first, soonest on top
        query = "SELECT * FROM REMINDERS WHERE AT>=? ORDER BY AT ASC";
        dataList = database.rawQuery(query, new String[]{now});
        // On an empty result, moveToFirst fails and isAfterLast is true, so the loop body never
        // runs.
        dataList.moveToFirst();

        while (!dataList.isAfterLast()) {
            String id = dataList.getString(dataList.getColumnIndex("ID"));
            String title = dataList.getString(dataList.getColumnIndex("TITLE"));
            String description = dataList.getString(dataList.getColumnIndex("DESCRIPTION"));
            String type = dataList.getString(dataList.getColumnIndex("TYPE"));
            String at = dataList.getString(dataList.getColumnIndex("AT"));
            String contact = dataList.getString(dataList.getColumnIndex("CONTACT"));

            // The AT text goes into the fourth constructor slot and becomes Reminder.when.
            list.add(new Reminder(id, title, description, at, type, contact));
            dataList.moveToNext();
        }

        dataList.close();

        // Then past reminders, most recent first
        query = "SELECT * FROM REMINDERS WHERE AT<? ORDER BY AT DESC";
        dataList = database.rawQuery(query, new String[]{now});
        dataList.moveToFirst();

        while (!dataList.isAfterLast()) {
            String id = dataList.getString(dataList.getColumnIndex("ID"));
            String title = dataList.getString(dataList.getColumnIndex("TITLE"));
            String description = dataList.getString(dataList.getColumnIndex("DESCRIPTION"));
            String type = dataList.getString(dataList.getColumnIndex("TYPE"));
            String at = dataList.getString(dataList.getColumnIndex("AT"));
            String contact = dataList.getString(dataList.getColumnIndex("CONTACT"));

            list.add(new Reminder(id, title, description, at, type, contact));
            dataList.moveToNext();
        }

        dataList.close();

        // Closing here is possible because the list holds its own strings and no longer needs the
        // cursors.
        database.close();
    }

    @Override
    public ReminderViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // attachToRoot is false because RecyclerView attaches the row itself.
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.layout_reminders, parent, false);
        return new ReminderViewHolder(v);
    }

    @Override
    public void onBindViewHolder(final ReminderViewHolder holder, final int position) {

        holder.reminder.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent viewReminderIntent;

                // Any type other than MESSAGE or CALL falls through to the standard editor.
                if (list.get(holder.getAdapterPosition()).type.equals("MESSAGE")) {
                    viewReminderIntent = new Intent(v.getContext(), MessageReminderActivity.class);
                } else if (list.get(holder.getAdapterPosition()).type.equals("CALL")) {
                    viewReminderIntent = new Intent(v.getContext(), CallReminderActivity.class);
                } else {
                    viewReminderIntent = new Intent(v.getContext(), StandardReminderActivity.class);
                }
                viewReminderIntent.putExtra("REMINDER_TYPE", "UPDATE");
                // The id is stored as text and parsed back to a long, so the extra has the same
                // long type that Reminders puts under REMINDER_ID for new reminders.
                viewReminderIntent.putExtra("REMINDER_ID", Long.parseLong(list.get(holder.getAdapterPosition()).id));
                v.getContext().startActivity(viewReminderIntent);
            }
        });

        holder.title.setText(list.get(position).title);

        if (list.get(holder.getAdapterPosition()).type.equals("MESSAGE")) {
            // Trimming first means a description made only of spaces also shows the placeholder.
            if (list.get(holder.getAdapterPosition()).description.trim().equals(""))
                holder.description.setText(activity.getString(R.string.noDescription));
            else
                holder.description.setText(list.get(holder.getAdapterPosition()).description);

            holder.reminderIcon.setImageResource(R.mipmap.ic_options_text);
            holder.reminderIcon.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent sendIntent = new Intent(Intent.ACTION_VIEW);
                    // ACTION_VIEW on an sms: URI, with sms_body pre-filled, only opens a messaging
                    // app for the user; nothing is sent from here.
                    sendIntent.setData(Uri.parse("sms:" + list.get(holder.getAdapterPosition()).contact));
                    // NEW_TASK is needed because the activity is started from the application
                    // context rather than from an activity.
                    sendIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    sendIntent.putExtra("sms_body", list.get(holder.getAdapterPosition()).description);
                    activity.getApplicationContext().startActivity(sendIntent);
                }
            });

            holder.reminderColor.setBackgroundColor
                    (ContextCompat.getColor(activity.getApplicationContext(), R.color.colorMessageReminder));

        } else if (list.get(holder.getAdapterPosition()).type.equals("CALL")) {
            // Call rows show the number in the description slot instead of the description.
            holder.description.setText(list.get(holder.getAdapterPosition()).contact);
            holder.reminderIcon.setImageResource(R.mipmap.ic_options_call);
            holder.reminderIcon.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // ACTION_DIAL only puts the number into the dialer, so no call is placed and
                    // no call permission is needed.
                    Intent sendIntent = new Intent(Intent.ACTION_DIAL);
                    sendIntent.setData(Uri.parse("tel:" + list.get(holder.getAdapterPosition()).contact));
                    sendIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    activity.getApplicationContext().startActivity(sendIntent);
                }
            });

            holder.reminderColor.setBackgroundColor
                    (ContextCompat.getColor(activity.getApplicationContext(), R.color.colorCallReminder));

        } else {
            if (list.get(holder.getAdapterPosition()).description.trim().equals(""))
                holder.description.setText(activity.getString(R.string.noDescription));
            else
                holder.description.setText(list.get(holder.getAdapterPosition()).description);

            // Standard rows get an icon and a colour but no icon click handler in this branch.
            holder.reminderIcon.setImageResource(R.mipmap.ic_options_reminder);

            holder.reminderColor.setBackgroundColor
                    (ContextCompat.getColor(activity.getApplicationContext(), R.color.colorStandardReminder));
        }

        try {
            // Stored text that does not parse in dateFormat is shown unchanged by the catch below.
            String time = displayFormat.format(dateFormat.parse(list.get(position).when));
            holder.when.setText(time);
        } catch (ParseException e) {
            holder.when.setText(list.get(position).when);
        }
    }

    @Override
    public int getItemCount() {
        return list.size();
    }

    /**
     * One row's columns, all kept as strings exactly as read from the cursor.
     */
    private class Reminder {
        String id;
        String title;
        String description;
        String when;
        String type;
        String contact;

        Reminder(String id, String title, String description, String when, String type, String contact) {
            this.id = id;
            this.title = title;
            this.description = description;
            this.when = when;
            this.type = type;
            this.contact = contact;
        }
    }
}
