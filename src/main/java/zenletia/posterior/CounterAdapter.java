/*
 * Loads every row of the COUNTERS table in the "Posterior" database into an in-memory list of
 * CounterCard at construction, newest LAST_MODIFIED first, and binds each one to a card view. The
 * increment and decrement buttons change a card's count and timestamp only in memory. A caller
 * reads the cards back through getItem and getItemCount to save them. Tapping a card opens
 * CounterActivity in update mode for that card's ID.
 */
package zenletia.posterior;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.CardView;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

class CounterAdapter extends RecyclerView.Adapter<CounterAdapter.CounterViewHolder> {

    private List<CounterCard> cards;
    /**
     * Storage pattern for timestamps; the buttons write lastUpdated in this same pattern, so their
     * values parse back cleanly at display time.
     */
    private SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
    /**
     * Display pattern: day, abbreviated month and year, then 12-hour time with an AM/PM marker.
     */
    private SimpleDateFormat displayFormat = new SimpleDateFormat("dd MMM yyyy - hh:mm a", Locale.US);

    /**
     * Runs its query on the calling thread, then opens and closes the database before returning,
     * so the adapter keeps no connection.
     */
    CounterAdapter(FragmentActivity fragmentActivity) {
        cards = new ArrayList<>();
        SQLiteDatabase db = fragmentActivity.openOrCreateDatabase("Posterior", Context.MODE_PRIVATE, null);
        Cursor cursor = db.rawQuery("SELECT * FROM COUNTERS ORDER BY LAST_MODIFIED DESC", null);
        // On an empty table moveToFirst leaves the cursor after the last row, so the loop body
        // never runs and the list stays empty.
        cursor.moveToFirst();

        while (!cursor.isAfterLast()) {

            // Columns are looked up by name, so the column order returned by SELECT * does not
            // matter.
            String id = cursor.getString(cursor.getColumnIndex("ID"));
            String title = cursor.getString(cursor.getColumnIndex("TITLE"));
            String lastUpdated = cursor.getString(cursor.getColumnIndex("LAST_MODIFIED"));
            int count = cursor.getInt(cursor.getColumnIndex("COUNT_VAL"));
            int initValue = cursor.getInt(cursor.getColumnIndex("INIT_VAL"));
            int stepValue = cursor.getInt(cursor.getColumnIndex("STEP_VAL"));

            cards.add(new CounterCard(id, title, lastUpdated, count, initValue, stepValue));

            cursor.moveToNext();
        }

        cursor.close();
        db.close();
    }

    @Override
    public CounterViewHolder onCreateViewHolder( final ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.layout_counters, parent, false);
        return new CounterViewHolder(v);
    }

    @Override
    public void onBindViewHolder( final CounterViewHolder holder, int position) {

        // Listeners are reattached on every bind because holders are recycled; they read
        // getAdapterPosition at click time instead of capturing position, which can go stale after
        // items move.
        holder.cardView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent editCounterIntent = new Intent(v.getContext(), CounterActivity.class);
                editCounterIntent.putExtra("COUNTER_TYPE", "UPDATE");
                // The ID is kept as a string but sent as a long, matching the long COUNTER_ID that
                // Counters sends for new counters; a non-numeric ID makes Long.parseLong throw.
                editCounterIntent.putExtra("COUNTER_ID", Long.parseLong(cards.get(holder.getAdapterPosition()).id));
                v.getContext().startActivity(editCounterIntent);
            }
        });

        holder.title.setText(cards.get(position).title);

        try {
            // Reparses the stored string and reformats it for display; if parsing fails, the raw
            // stored text is shown instead.
            String lastUpdatedTime = displayFormat.format(dateFormat.parse(cards.get(position).lastUpdated));
            holder.lastUpdated.setText(lastUpdatedTime);
        } catch (ParseException e) {
            holder.lastUpdated.setText(cards.get(position).lastUpdated);
        }

        holder.count.setText(String.valueOf(cards.get(position).count));

        holder.incrementButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Each tap adds stepValue, so count 10 with step 5 becomes 15, and a decrement
                // brings it back to 10; there is no lower or upper bound.
                cards.get(holder.getAdapterPosition()).count += cards.get(holder.getAdapterPosition()).stepValue;
                holder.count.setText(String.valueOf(cards.get(holder.getAdapterPosition()).count));
                // The new time is stored in the storage pattern, not the display pattern, so it
                // can still be parsed and saved; the lastUpdated view keeps its old text until the
                // row is bound again.
                cards.get(holder.getAdapterPosition()).lastUpdated = dateFormat.format(new Date());
            }
        });

        holder.decrementButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                cards.get(holder.getAdapterPosition()).count -= cards.get(holder.getAdapterPosition()).stepValue;
                holder.count.setText(String.valueOf(cards.get(holder.getAdapterPosition()).count));
                cards.get(holder.getAdapterPosition()).lastUpdated = dateFormat.format(new Date());
            }
        });
    }

    /**
     * Returns the live card object, so button changes made since loading are visible to the
     * caller.
     */
    CounterCard getItem(int position) {
        return cards.get(position);
    }

    @Override
    public int getItemCount() {
        return cards.size();
    }

    static class CounterViewHolder extends RecyclerView.ViewHolder {

        CardView cardView;
        TextView title, count, lastUpdated;
        ImageView incrementButton, decrementButton;

        CounterViewHolder(View itemView) {
            super(itemView);

            cardView = (CardView) itemView.findViewById(R.id.cardView);
            title = (TextView) itemView.findViewById(R.id.counterTitle);
            count = (TextView) itemView.findViewById(R.id.countValue);
            lastUpdated = (TextView) itemView.findViewById(R.id.counterLastUpdated);
            incrementButton = (ImageView) itemView.findViewById(R.id.incrementButton);
            decrementButton = (ImageView) itemView.findViewById(R.id.decrementButton);
        }
    }

    /**
     * Mutable copy of one table row; count and lastUpdated are the only fields the buttons change.
     */
    class CounterCard {

        String id, title, lastUpdated;
        int count, stepValue, initValue;

        CounterCard(String id, String title, String lastUpdated, int count, int initValue, int stepValue) {
            this.id = id;
            this.title = title;
            this.lastUpdated = lastUpdated;
            this.count = count;
            this.initValue = initValue;
            this.stepValue = stepValue;
        }
    }
}
