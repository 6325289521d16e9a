/*
 * Hosts an on-device test run and shows its progress. onCreate builds a TestingSequence around the
 * injected TestingHelper, binds the sequence's tester list to a ListView through
 * TestersListAdapter, and wires the start-test, start-app and refresh buttons. When auto testing
 * is off it goes straight to SplashActivity and finishes. Otherwise it appends the testers and, if
 * the auto-start feature is on, starts them and opens the splash screen. The list only redraws
 * when notifyDataSetChanged is called, so every step that changes the testers is followed by that
 * call.
 */
package com.mirabex.tunekast3.activities;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.mirabex.tunekast3.Application;
import com.mirabex.tunekast3.R;
import com.mirabex.tunekast3.modules.TestingHelper;
import com.mirabex.tunekast3.test.Tester;
import com.mirabex.tunekast3.test.tests.AutoMusicServiceTester;
import com.mirabex.tunekast3.test.utils.TestingSequence;
import com.mirabex.tunekast3.utils.CustomToast;
import com.mirabex.tunekast3.utils.DialogUtils;
import com.axhive.logging.LogFactory;
import com.google.inject.Inject;

import java.util.List;

import roboguice.activity.RoboActivity;
import roboguice.inject.InjectView;

public class AutoTestActivity extends RoboActivity {

    @InjectView(R.id.results_list)
    private ListView listView;
    private TestersListAdapter adapter;

    @InjectView(R.id.button_start_test)
    private Button startTestButton;

    @InjectView(R.id.button_start)
    private Button startAppButton;

    @InjectView(R.id.button_refrash)
    private Button refreshTestInfoButton;
    
    /**
     * Shared by the button handlers, startTests and resetTests; it is created once in onCreate and
     * then only cleared and refilled.
     */
    private TestingSequence testingSequence;
    
    @Inject
    private TestingHelper helper;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.auto_test_layout);
        
        LogFactory.setContextGetter((Application)getApplication());
        
        
        testingSequence = new TestingSequence(helper);
        // The adapter is built before createTests appends anything, so rows for the appended
        // testers appear once notifyDataSetChanged runs.
        adapter = new TestersListAdapter(this, R.layout.tester_list_item, R.id.testing_item_label, testingSequence.getTests());
        listView.setAdapter(adapter);

        
        
        startTestButton.setOnClickListener(new View.OnClickListener() {
            
            @Override
            public void onClick(View v) {
                startTests();
                // The first tap runs the sequence built in onCreate and then replaces this
                // listener. Every later tap clears the sequence, rebuilds it and starts it again,
                // so testers that have already run are never started a second time.
                startTestButton.setOnClickListener(new View.OnClickListener() {
                    
                    @Override
                    public void onClick(View v) {
                        resetTests();
                        startTests();
                    }
                });
            }
        });

        startAppButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Passing false keeps this activity on the back stack, so the user can return to
                // the results.
                startSplash(false);
            }
        });

        refreshTestInfoButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                adapter.notifyDataSetChanged();
            }
            
        });
        
        // With auto testing off, the method returns before createTests, so no tester is ever
        // appended and the activity finishes at once.
        if(!helper.isAutoTesting()) {
            CustomToast.showToast(this, "Auto testing Disabed - just open Splash");
            startSplash(true);
            return;
        }
      
        createTests();

        // The sequence is started and registered with the helper before startSplash(true) finishes
        // this activity, so the run carries on while the splash screen is in front.
        if(helper.isEnabled(TestingHelper.FEATURE_AUTO_START_TESTING)) {
            startTests();
            
            CustomToast.showToast(this, "Tests started - Open splash");
            startSplash(true);
        }


        adapter.notifyDataSetChanged();
    }
    
    private void startTests() {
        // The sequence is registered as the helper's current tester before startTest is called on
        // it.
        helper.setCurrentTester(testingSequence);
        testingSequence.startTest();
        adapter.notifyDataSetChanged();
    }
    
    private void resetTests() {
        // The old testers are cleared first; otherwise createTests would append a second set to
        // the same sequence.
        testingSequence.clear();
        
        // createTests only builds the new sequence; the caller starts it.
        createTests();
        
        adapter.notifyDataSetChanged();
    }

    private void addTest(Tester test) {
        testingSequence.appendTest(test);
    }

    @Override
    protected void onResume() {
        super.onResume();
        adapter.notifyDataSetChanged();
    }

    /**
     * This runs from onCreate and from each reset. Each call switches the debug feature on and
     * then appends a single AutoMusicServiceTester.
     */
    private void createTests() {
        helper.switchFeature(TestingHelper.FEATURE_DEBUG, true);
        
        addTest(new AutoMusicServiceTester(helper, this));
    }

    /**
     * A true flag finishes this activity after starting the splash screen, removing it from the
     * back stack.
     */
    private void startSplash(boolean needFinishActivity) {
        Intent intent = new Intent();
        intent.setClass(this, SplashActivity.class);
        startActivity(intent);
        if(needFinishActivity) finish();
    }

    /**
     * Recycles row views and caches their child views in a Holder stored as a tag. Each row's
     * background colour reflects the tester's status, and tapping the row opens a dialog with that
     * tester's details.
     */
    public static class TestersListAdapter extends ArrayAdapter<Tester> {

        private static class Holder {
            
            public View backgroundView;
            public TextView labelTextView;
            public Tester tester;
            
        }
        
        /**
         * Fetched lazily, the first time a row has to be inflated, and reused after that.
         */
        private LayoutInflater layoutInflater;

        public TestersListAdapter(Context context, int resource, int textViewResourceId, List<Tester> objects) {
            super(context, resource, textViewResourceId, objects);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View view = convertView;

            if (view == null) {
                if (layoutInflater == null) {
                    layoutInflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                }
                view = layoutInflater.inflate(R.layout.tester_list_item, null);
            }

            // A recycled row already carries its Holder, so the lookups and the click listener are
            // set up only once per row view. The Holder is tagged on both the row and its
            // background, because the click handler reads it from the clicked background view.
            Holder holder = (Holder) view.getTag();
            if (holder == null) {
                holder = new Holder();
                holder.labelTextView = (TextView) view.findViewById(R.id.testing_item_label);
                holder.backgroundView = view.findViewById(R.id.testing_item_background);
                holder.backgroundView.setOnClickListener(new View.OnClickListener() {
                    
                    @Override
                    public void onClick(View v) {
                        Holder holder = (Holder) v.getTag();
                        // The guard covers a tap on a Holder that has not yet had a tester bound
                        // to it.
                        if(holder == null || holder.tester == null) {
                            CustomToast.showToast(getContext(), "Fail to show information. No Tester");
                            return;
                        }
                        
                        showDialog(holder.tester);
                    }
                });
                
                view.setTag(holder);
                holder.backgroundView.setTag(holder);
            }

            Tester tester = getItem(position);
            int backgroundColor = getColorForStatus(tester.getStatus());

            holder.backgroundView.setBackgroundColor(backgroundColor);
            holder.labelTextView.setText(tester.getName());
            // The tester is overwritten on every bind, so tapping a recycled row shows the tester
            // now at that position.
            holder.tester = tester;
            
            
            return view;
        }

        /**
         * Maps a status to an opaque colour. For example, RUNNING gives Color.rgb(251, 152, 32),
         * so a running tester's row is drawn in that colour.
         */
        private int getColorForStatus(int status) {
            // Any other status keeps opaque white.
            int resultColor = Color.WHITE;

            switch (status) {
                case Tester.TesterStatus.WAITING:
                    resultColor = Color.rgb(255, 249, 132);
                break;
                case Tester.TesterStatus.RUNNING:
                    resultColor = Color.rgb(251, 152, 32);
                break;
                case Tester.TesterStatus.PASSED:
                    resultColor = Color.rgb(122, 238, 45);
                break;
                case Tester.TesterStatus.FAILED:
                    resultColor = Color.rgb(255, 95, 66);
                break;

                default:
                break;
            }

            return resultColor;
        }
        
        /**
         * For a tester named N, the dialog titled N reads "Description: " on one line, then the
         * description, a blank line, "Result: " followed by the status name, and then the tester's
         * result text.
         */
        private void showDialog(Tester tester) {
            if(tester == null) return;
            
            String description = "Description: \n" + tester.getDescription() + "\n\n" + 
                                "Result: " + Tester.TesterStatus.toString(tester.getStatus()) + "\n" +
                                 tester.getResult();
            DialogUtils.showMessageBox(getContext(), tester.getName(), description);
        }

    }
}
