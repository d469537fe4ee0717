/*
 * A fragment that shows the reminder list, a banner ad for non-premium users, and three floating
 * buttons that each open the editor for a new reminder of one type. The list is rebuilt on every
 * onStart: the earlier RecyclerView is removed, and a new one gets a fresh ReminderAdapter that
 * reloads the database, so coming back from an editor shows the changes. The same step sets
 * reminderThreshold, which the button listeners read to block new reminders for non-premium users
 * once three or more exist. onActivityCreated must run before onStart, because onStart adds the
 * list to the layout found there.
 */
package zenletia.posterior;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.DecelerateInterpolator;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.getbase.floatingactionbutton.FloatingActionButton;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

public class Reminders extends Fragment {

    private RelativeLayout layout = null;
    private RecyclerView recyclerView = null;
    /**
     * Set in onStart to whether the loaded list holds at least three reminders, past ones
     * included; read when a create button is clicked.
     */
    private boolean reminderThreshold;
    private TextView emptyText;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Final so the click listeners can read it. They check PREMIUM at click time, so a change
        // to the flag takes effect without rebuilding the view.
        final SharedPreferences preferences = getContext().getSharedPreferences("Posterior", Context.MODE_PRIVATE);

        View v = inflater.inflate(R.layout.fragment_reminders, container, false);

        FloatingActionButton reminderOption = (FloatingActionButton) v.findViewById(R.id.reminderOption);
        FloatingActionButton callOption = (FloatingActionButton) v.findViewById(R.id.callOption);
        FloatingActionButton textOption = (FloatingActionButton) v.findViewById(R.id.textOption);

        emptyText = (TextView) v.findViewById(R.id.noRemindersText);

        Tracker tracker = ((AnalyticsApplication) getActivity().getApplication()).getDefaultTracker();
        tracker.setScreenName("Reminders");
        tracker.enableAdvertisingIdCollection(true);
        tracker.send(new HitBuilders.ScreenViewBuilder().build());

        final AdView bannerAd = (AdView) v.findViewById(R.id.bannerAd);

        // Non-premium users get an ad request, and the banner is made visible only once an ad
        // loads.
        if (!getContext().getSharedPreferences("Posterior", Context.MODE_PRIVATE).getBoolean("PREMIUM", false)) {
            AdRequest bannerAdRequest = new AdRequest.Builder().build();
            bannerAd.loadAd(bannerAdRequest);

            bannerAd.setAdListener(new AdListener() {
                @Override
                public void onAdLoaded() {
                    super.onAdLoaded();
                    bannerAd.setVisibility(View.VISIBLE);
                }
            });
        } else {
            bannerAd.setVisibility(View.GONE);
            // Premium users get the banner hidden and destroyed without any request.
            bannerAd.destroy();
        }

        reminderOption.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent reminderIntent = new Intent(getContext(), StandardReminderActivity.class);
                // A new reminder's id is taken from the clock in milliseconds and sent under the
                // same key, and as the same long type, that the adapter uses for existing ids.
                reminderIntent.putExtra("REMINDER_ID", System.currentTimeMillis());
                reminderIntent.putExtra("REMINDER_TYPE", "NEW");
                // With three or more reminders and no premium flag, a dialog with a single OK
                // button is shown instead of the editor, and nothing else happens.
                if (reminderThreshold && !preferences.getBoolean("PREMIUM", false)) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
                    builder.setTitle("Buy Premium");
                    builder.setMessage(getString(R.string.premiumDesc));
                    builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                        }
                    });
                    builder.show();
                } else {
                    startActivity(reminderIntent);
                }
            }
        });

        callOption.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent callIntent = new Intent(getContext(), CallReminderActivity.class);
                callIntent.putExtra("REMINDER_ID", System.currentTimeMillis());
                callIntent.putExtra("REMINDER_TYPE", "NEW");
                // Same limit as the standard button, applied to call reminders.
                if (reminderThreshold && !preferences.getBoolean("PREMIUM", false)) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
                    builder.setTitle("Buy Premium");
                    builder.setMessage(getString(R.string.premiumDesc));
                    builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                        }
                    });
                    builder.show();
                } else {
                    startActivity(callIntent);
                }
            }
        });

        textOption.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent messageIntent = new Intent(getContext(), MessageReminderActivity.class);
                messageIntent.putExtra("REMINDER_ID", System.currentTimeMillis());
                messageIntent.putExtra("REMINDER_TYPE", "NEW");
                // Same limit again, for message reminders.
                if (reminderThreshold && !preferences.getBoolean("PREMIUM", false)) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
                    builder.setTitle("Buy Premium");
                    builder.setMessage(getString(R.string.premiumDesc));
                    builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                        }
                    });
                    builder.show();
                } else {
                    startActivity(messageIntent);
                }
            }
        });
        return v;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        getActivity().setTitle("Reminders");
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // The container is looked up in the activity's view hierarchy; onStart adds the list to
        // it, so this has to run first.
        layout = (RelativeLayout) getActivity().findViewById(R.id.reminderLayout);
    }

    @Override
    public void onStart() {
        super.onStart();

        // Without this, each start would stack another list on top of the old one.
        if (recyclerView != null) {
            layout.removeView(recyclerView);
        }

        recyclerView = new RecyclerView(getActivity());
        // The padding is given in dp and converted with the screen density: at density 2.0 that is
        // 12 px on top and 180 px at the bottom. Turning off clipToPadding lets rows scroll
        // through the padding instead of being cut off at its edge.
        recyclerView.setPadding(0, (int) (6 * getActivity().getResources().getDisplayMetrics().density), 0, (int) (90 * getActivity().getResources().getDisplayMetrics().density));
        recyclerView.setClipToPadding(false);
        // The list starts 60 px low and slides up into place over 300 ms, slowing as it ends.
        recyclerView.setTranslationY(60f);
        recyclerView.animate().translationY(0f).setDuration(300).setInterpolator(new DecelerateInterpolator());
        layout.addView(recyclerView);

        LinearLayoutManager recyclerLayout = new LinearLayoutManager(getActivity(), LinearLayoutManager.VERTICAL, false);
        recyclerView.setLayoutManager(recyclerLayout);

        recyclerView.setItemAnimator(new DefaultItemAnimator());
        RecyclerView.Adapter<ReminderAdapter.ReminderViewHolder> recyclerAdapter = new ReminderAdapter(getActivity());
        // For example, three loaded reminders set the flag and two do not. The adapter counts
        // upcoming and past reminders together.
        reminderThreshold = recyclerAdapter.getItemCount() >= 3;

        // The "no reminders" text is shown only when the freshly loaded adapter is empty.
        if (recyclerAdapter.getItemCount() > 0) {
            emptyText.setVisibility(View.GONE);
        } else {
            emptyText.setVisibility(View.VISIBLE);
        }

        recyclerView.setAdapter(recyclerAdapter);
    }
}
