/*
 * Checks the now-playing block of the main screen and the pages its factory builds, under
 * Robolectric with frames advanced by hand through run() and until(). The first test drives the
 * real screen: it waits for the now-playing item, checks its line texts, colors and downloaded
 * image, then sends touch events straight to the container and reads the broadcast a tap sends,
 * before and after swipes. The second builds a page from a hand-made model to check the height
 * settings, the timed rotation of the title line and the image shown when a download fails.
 */
package com.mirabex.tunekast3.controllers;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.axhive.cache.atlas.AtlasCache;
import com.mirabex.tunekast3.R;
import com.mirabex.tunekast3.models.CurrentMaster;
import com.mirabex.tunekast3.models.CurrentMasterItem;
import com.mirabex.tunekast3.polling.MainScreenTestBase;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class CurrentMasterFactoryTest extends MainScreenTestBase {

	/**
	 * Returns the first child of the layout with the given id, which must be the TextView holding
	 * that line; any other child type throws ClassCastException.
	 */
	private static TextView line(View page, int layout) {
		return (TextView) ((ViewGroup) page.findViewById(layout)).getChildAt(0);
	}

	@Test
	public void nowPlayingShowsTheDocumentAndATapBroadcastsItsAction() throws Exception {
		openMain();
		ViewGroup block = (ViewGroup) view(R.id.current_master_container);
		until("now playing", () -> texts(block).contains("Sample Artist"));
		View page = block.getChildAt(0);
		assertEquals("Sample Artist", line(page, R.id.currentMasterTextLayoutTitle).getText().toString());
		assertEquals(Color.WHITE, line(page, R.id.currentMasterTextLayoutTitle).getCurrentTextColor());
		assertEquals("Sample Song", line(page, R.id.currentMasterTextLayoutText).getText().toString());
		assertEquals(0xFFFFD54F, line(page, R.id.currentMasterTextLayoutText).getCurrentTextColor());
		ImageView image = page.findViewById(R.id.currentMasterImageView);
		// The image arrives from a load that finishes off the main thread, so the test keeps
		// running frames until a BitmapDrawable is set instead of checking once.
		until("image", () -> image.getDrawable() instanceof BitmapDrawable);

		// A tap must send a broadcast whose extras describe the shown item's action; for the first
		// item the URL is the station root.
		Intent tap = tap(block);
		assertEquals("com.mirabex.DEMO_STATION.sliderOrCurrentMasterItemClicked", tap.getAction());
		assertEquals("web1", tap.getStringExtra("action_type"));
		assertEquals(station.url(""), tap.getStringExtra("action_url"));
		assertEquals("Now playing", tap.getStringExtra("line1"));

		// a swipe left shows the second and last item, a tap goes to it; a swipe right goes back
		swipe(block, -1);
		swipe(block, -1);
		assertEquals("Station News", line(block.getChildAt(0), R.id.currentMasterTextLayoutTitle).getText().toString());
		assertEquals(station.url("podcasts.json"), tap(block).getStringExtra("action_url"));
		swipe(block, 1);
		assertEquals("Sample Artist", line(block.getChildAt(0), R.id.currentMasterTextLayoutTitle).getText().toString());
	}

	/**
	 * Sends a down and an up at (1, 1) at the same instant and returns the last broadcast the app
	 * has sent, so it relies on the tap sending one; with no broadcast at all the list is empty
	 * and get(-1) throws.
	 */
	private Intent tap(View block) {
		block.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
		block.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 1, 1, 0));
		List<Intent> sent = shadowOf(app).getBroadcastIntents();
		return sent.get(sent.size() - 1);
	}

	/** A quick horizontal swipe over the block, to the right for +1 and to the left for -1. */
	private static void swipe(View block, int direction) {
		for (int i = 0; i <= 4; i++) {
			int action = i == 0 ? MotionEvent.ACTION_DOWN : i == 4 ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE;
			// For direction -1 the finger goes to x = 160, 130, 100, 70, 40 at 0, 10, 20, 30, 40
			// ms with y fixed at 50, that is 120 px in 40 ms; +1 mirrors this up to x = 280.
			block.dispatchTouchEvent(MotionEvent.obtain(0, i * 10, action, 160 + direction * i * 30, 50, 0));
		}
		// run(0) lets the work posted by the touch events and the following frames finish before
		// the caller reads the shown page.
		run(0);
	}

	@Test
	public void pageRotatesTextLinesFallsBackToTheEmptyImageAndKeepsHeights() throws Exception {
		CurrentMasterItem item = new CurrentMasterItem();
		item.setLine2("Artist");
		item.setLine3("");
		item.setTextLines(Arrays.asList("Next: News", "Then: Sport"));
		item.setCellImageUrl(station.url("missing.png"));
		CurrentMaster model = new CurrentMaster();
		model.addCurrentMasterItem(item);
		AtlasCache cache = new AtlasCache(app);
		// The heights are set on two throwaway factories, and the assertions below pass only if a
		// later factory's page picks them up, so these settings outlive the instance they were set
		// on.
		new CurrentMasterFactory(app, model, cache, 320).setNowPlayingBlockHeight(120);
		new CurrentMasterFactory(app, model, cache, 320).setCurrentMasterImageHeight(200);

		CurrentMasterFactory factory = new CurrentMasterFactory(app, model, cache, 320);
		View page = factory.createPage(0);
		View title = page.findViewById(R.id.currentMasterTextLayoutTitle);
		assertEquals(120, title.getLayoutParams().height);
		assertEquals(200, page.findViewById(R.id.currentMasterImageView).getLayoutParams().height);
		assertEquals(Color.WHITE, line(page, R.id.currentMasterTextLayoutTitle).getCurrentTextColor());
		StringBuilder shown = new StringBuilder(line(page, R.id.currentMasterTextLayoutTitle).getText());
		// Each 4000 ms step moves the title to the next line: Artist, then the two text lines,
		// then back to Artist, which the joined string records as Artist|Next: News|Then:
		// Sport|Artist.
		for (int i = 0; i < 3; i++) {
			run(4000);
			shown.append('|').append(line(page, R.id.currentMasterTextLayoutTitle).getText());
		}
		assertEquals("Artist|Next: News|Then: Sport|Artist", shown.toString());
		factory.createPage(0); // as a swipe does: the page it replaces stops rotating
		run(4000);
		assertEquals("Artist", line(page, R.id.currentMasterTextLayoutTitle).getText().toString());
		ImageView image = page.findViewById(R.id.currentMasterImageView);
		// The load of missing.png is expected to fail, and the page must then show the empty
		// image, a ColorDrawable, rather than leave the view without a drawable.
		until("empty image", () -> image.getDrawable() instanceof ColorDrawable);
	}
}
