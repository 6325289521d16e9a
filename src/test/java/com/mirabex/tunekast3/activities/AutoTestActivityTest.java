/*
 * Drives the auto-test screen with the auto_testing preference on. The first test lists one
 * waiting tester with no current tester. Start wraps that tester in a TestingSequence and runs it;
 * a second Start swaps in a new tester rather than adding one. After a failing tester is appended,
 * Refresh redraws the rows with a background per status, tapping a row opens a dialog with its
 * description and result, and the app button opens the splash while the screen stays open. The
 * second test turns on the auto-start feature before the screen is built and expects the tests
 * already running, the splash started and the screen finishing by itself.
 */
package com.mirabex.tunekast3.activities;

import android.app.AlertDialog;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.widget.ListView;

import com.mirabex.tunekast3.AppTestBase;
import com.mirabex.tunekast3.R;
import com.mirabex.tunekast3.modules.TestingHelper;
import com.mirabex.tunekast3.test.Tester;
import com.mirabex.tunekast3.test.utils.SimpleTester;
import com.mirabex.tunekast3.test.utils.TestingSequence;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AutoTestActivityTest extends AppTestBase {

	@Test
	public void autoTestScreenListsStartsRestartsRefreshesDescribesAndOpensTheApp() {
		prefs().edit().putBoolean("auto_testing", true).commit();
		TestingHelper helper = get(TestingHelper.class);
		AutoTestActivity screen = Robolectric.buildActivity(AutoTestActivity.class).setup().get();
		ListView list = screen.findViewById(R.id.results_list);
		// A ListView builds its rows only during layout; populateItems makes Robolectric create
		// them, so getChildAt and texts can read them.
		shadowOf(list).populateItems();
		assertEquals("Android Auto Test|", texts(list));
		// The waiting tester's row is drawn with this background.
		assertEquals(Color.rgb(255, 249, 132), colour(list.getChildAt(0)));
		Tester first = (Tester) list.getItemAtPosition(0);
		assertEquals("auto-start is off", Tester.TesterStatus.WAITING, first.getStatus());
		assertNull(helper.getCurrentTester());

		screen.findViewById(R.id.button_start_test).performClick();
		TestingSequence sequence = (TestingSequence) helper.getCurrentTester();
		assertSame(first, sequence.getTests().get(0));
		assertEquals(Tester.TesterStatus.RUNNING, first.getStatus());
		screen.findViewById(R.id.button_start_test).performClick();
		// The sequence taken before the second click now holds one different tester, so a restart
		// replaces the tester in place instead of appending another.
		assertEquals(1, sequence.getTests().size());
		assertNotSame(first, sequence.getTests().get(0));
		assertEquals(Tester.TesterStatus.RUNNING, sequence.getStatus());

		// The instance initializer presets status and result, so this tester shows as failed
		// without ever running.
		sequence.appendTest(new SimpleTester(helper) {
			{ status = TesterStatus.FAILED; result = "no answer"; }
			public void executeTest(int testPoint, Object... args) { }
			public Object prepareTestData(int testPoint, Object inputData, Object... args) { return inputData; }
			public String getName() { return "Failing"; }
			public String getDescription() { return "fails"; }
		});
		// After refresh the first row, now running, has a background other than the waiting one,
		// and the failed row has a third.
		screen.findViewById(R.id.button_refrash).performClick();
		shadowOf(list).populateItems();
		assertEquals("Android Auto Test|Failing|", texts(list));
		assertEquals(Color.rgb(251, 152, 32), colour(list.getChildAt(0)));
		assertEquals(Color.rgb(255, 95, 66), colour(list.getChildAt(1)));

		list.getChildAt(1).performClick();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Failing", shadowOf(dialog).getTitle().toString());
		// The expected string fixes the exact layout: description, a blank line, then the status
		// name and the result text.
		assertEquals("Description: \nfails\n\nResult: Failed\nno answer", shadowOf(dialog).getMessage().toString());

		screen.findViewById(R.id.button_start).performClick();
		assertEquals(SplashActivity.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
		// Without auto-start the screen opens the splash but stays open; the second test shows the
		// other case.
		assertFalse(screen.isFinishing());
	}

	@Test
	public void autoStartFeatureStartsTheTestsAndOpensTheApp() {
		prefs().edit().putBoolean("auto_testing", true).commit();
		TestingHelper helper = get(TestingHelper.class);
		helper.switchFeature(TestingHelper.FEATURE_AUTO_START_TESTING, true);
		AutoTestActivity screen = Robolectric.buildActivity(AutoTestActivity.class).setup().get();
		assertEquals(Tester.TesterStatus.RUNNING, helper.getCurrentTester().getStatus());
		assertEquals(SplashActivity.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
		assertTrue(screen.isFinishing());
	}

	/**
	 * Assumes each row's background is a plain ColorDrawable; any other drawable would fail the
	 * cast.
	 */
	private static int colour(View row) {
		return ((ColorDrawable) row.getBackground()).getColor();
	}
}
