/*
 * Fragment that lists the counters and saves their edits. onStart builds a fresh RecyclerView and
 * CounterAdapter each time, so the list reloads from the database after returning from
 * CounterActivity. onPause writes each card's count and timestamp back by ID. A banner ad loads
 * unless the PREMIUM preference is true, a screen view is sent to Analytics, and the floating
 * button opens CounterActivity in NEW mode. parentLayout is looked up in onActivityCreated and
 * must be set before onStart adds the list to it.
 */
package zenletia.posterior;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.app.Fragment;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.DecelerateInterpolator;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

public class Counters extends Fragment {

    private TextView emptyText;
    private RelativeLayout parentLayout = null;
    /**
     * Null until the first onStart; afterwards it holds the previous list so it can be removed
     * before a new one is added.
     */
    private RecyclerView recyclerView = null;
    private CounterAdapter recyclerAdapter = null;

    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {

        View counterView = inflater.inflate(R.layout.fragment_counters, container, false);
        emptyText = (TextView) counterView.findViewById(R.id.noCountersText);

        // The cast requires the application object to be an AnalyticsApplication.
        Tracker tracker = ((AnalyticsApplication) getActivity().getApplication()).getDefaultTracker();
        tracker.setScreenName("Counters");
        tracker.enableAdvertisingIdCollection(true);
        tracker.send(new HitBuilders.ScreenViewBuilder().build());

        final AdView bannerAd = (AdView) counterView.findViewById(R.id.bannerAd);

        SharedPreferences sharedPreferences = getContext().getSharedPreferences("Posterior", Context.MODE_PRIVATE);
        // A missing key reads as false, so ads are requested by default.
        boolean isPremium = sharedPreferences.getBoolean("PREMIUM", false);

        if (!isPremium) {

            AdRequest adRequest = new AdRequest.Builder().build();
            bannerAd.loadAd(adRequest);

            bannerAd.setAdListener(new AdListener() {
                @Override
                public void onAdLoaded() {
                    super.onAdLoaded();
                    // The banner is made visible only once an ad has actually loaded.
                    bannerAd.setVisibility(View.VISIBLE);
                }
            });
        } else {
            bannerAd.setVisibility(View.GONE);
            // Premium users get the banner hidden and destroyed without any request.
            bannerAd.destroy();
        }

        FloatingActionButton counterFab = (FloatingActionButton) counterView.findViewById(R.id.counterFab);
        counterFab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent addCounterIntent = new Intent(getContext(), CounterActivity.class);
                addCounterIntent.putExtra("COUNTER_TYPE", "NEW");
                // The current time in milliseconds becomes the new counter's ID and is passed as a
                // long, like the ID parsed on the update path.
                long counterID = System.currentTimeMillis();

                addCounterIntent.putExtra("COUNTER_ID", counterID);
                startActivity(addCounterIntent);
            }
        });

        return counterView;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        getActivity().setTitle("Counters");
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        parentLayout = (RelativeLayout) getActivity().findViewById(R.id.counterLayout);
    }

    @Override
    public void onStart() {
        super.onStart();

        if (recyclerView != null) {
            // Prevents a second list from stacking on top of the first when the fragment restarts.
            parentLayout.removeView(recyclerView);
        }

        recyclerView = new RecyclerView(getActivity());
        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,
                RelativeLayout.LayoutParams.MATCH_PARENT);
        // The dp values are scaled by screen density: at density 2.0 the 3dp side margins become 6
        // px and the 90dp bottom padding becomes 180 px.
        layoutParams.setMargins((int) (3 * getActivity().getResources().getDisplayMetrics().density), 0,
                (int) (3 * getActivity().getResources().getDisplayMetrics().density), 0);
        recyclerView.setLayoutParams(layoutParams);
        recyclerView.setPadding(0, (int) (6 * getActivity().getResources().getDisplayMetrics().density),
                0, (int) (90 * getActivity().getResources().getDisplayMetrics().density));
        // With clipToPadding off, items scroll through the padding area instead of being cut off
        // at it, and the bottom padding leaves empty room after the last card.
        recyclerView.setClipToPadding(false);

        // The list starts 60 px lower and slides up into place over 300 ms, slowing as it arrives.
        recyclerView.setTranslationY(60);
        recyclerView.animate().translationY(0).setDuration(300).setInterpolator(new DecelerateInterpolator());

        parentLayout.addView(recyclerView);

        RecyclerView.LayoutManager layoutManager = new LinearLayoutManager(getActivity(), LinearLayoutManager.VERTICAL, false);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        // A new adapter runs a new database query, so changes saved in CounterActivity appear
        // here.
        recyclerAdapter = new CounterAdapter(getActivity());

        if (recyclerAdapter.getItemCount() > 0)
            emptyText.setVisibility(View.GONE);
        else
            emptyText.setVisibility(View.VISIBLE);

        recyclerView.setAdapter(recyclerAdapter);
    }

    @Override
    public void onPause() {
        super.onPause();

        SQLiteDatabase db = getContext().openOrCreateDatabase("Posterior", Context.MODE_PRIVATE, null);

        // Every card is written back, whether or not it changed.
        int numberOfCounters = recyclerAdapter.getItemCount();

        for (int i = 0; i < numberOfCounters; i++) {
            CounterAdapter.CounterCard currentCard = recyclerAdapter.getItem(i);

            ContentValues cv = new ContentValues();
            cv.put("ID", currentCard.id);
            // Only LAST_MODIFIED and COUNT_VAL take new values; ID is set to the same value the
            // WHERE clause matches, and the other columns are left as they are.
            cv.put("LAST_MODIFIED", currentCard.lastUpdated);
            cv.put("COUNT_VAL", currentCard.count);

            // This is an update, not an insert, so a card whose row no longer exists affects no
            // rows and is skipped without error.
            db.update("COUNTERS", cv, "ID=?", new String[]{String.valueOf(currentCard.id)});
        }

        db.close();
    }
}
