/*
 * Checks that breaking news sent as a metadata broadcast takes over the now-playing block of the
 * main screen and that a finish message hands it back. news() puts the type and the JSON into the
 * broadcast and runs the looper, so the receiver has acted before the test reads the block.
 */
package com.mirabex.tunekast3.polling;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;

import com.mirabex.media.MediaPlayerService;
import com.mirabex.tunekast3.R;
import com.mirabex.tunekast3.controllers.CurrentMasterFactory;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

@RunWith(RobolectricTestRunner.class)
public class CurrentPlayingPollingControllerTest extends MainScreenTestBase {

	private void news(int type, String json) {
		app.sendBroadcast(new Intent(MediaPlayerService.METADATA_RECEIVED).putExtra(CurrentMasterFactory.INTENT_TYPE, type)
				.putExtra(CurrentMasterFactory.INTENT_BREAKING_NEWS_DATA, json));
		run(0);
	}

	@Test
	public void breakingNewsReplacesTheNowPlayingUntilItsFinishBringsItBack() throws Exception {
		openMain();
		ViewGroup block = (ViewGroup) view(R.id.current_master_container);
		until("now playing", () -> texts(block).contains("Sample Artist"));

		news(1, "{\"id\": \"n1\", \"imageUrl\": \"" + station.url("icon.png") + "\", \"lines\": [\"Breaking news\", \"Bridge open\"]}");
		// The news page first shows its lines empty; its first line, Breaking news, appears only
		// after one 4000 ms step.
		until("news page", () -> "||".equals(texts(block)));
		run(4000);
		assertEquals("Breaking news||", texts(block));
		View newsPage = block.getChildAt(0);
		news(1, "{\"id\": \"n1\", \"imageUrl\": \"" + station.url("icon.png") + "\", \"lines\": [\"Breaking news\", \"Bridge open\"]}");
		// The same id sent again must leave the shown page object in place instead of building a
		// new one.
		assertSame(newsPage, block.getChildAt(0));
		news(1, "{\"id\": \"n2\", \"lines\": [\"Storm warning\"]}");
		run(4000);
		assertEquals("Storm warning||", texts(block));

		// Type 2 with no data ends the news, and the now-playing item must come back.
		news(2, null);
		until("now playing again", () -> texts(block).contains("Sample Artist"));
	}
}
