/*
 * Checks the screen right after a plain start: the transcript and input box are shown, while the
 * extra keys panel and the ad view are collapsed with GONE.
 */
package lormezo.feng.gao;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
	@Test
	public void startShowsTranscriptAndInputWithKeysAndAdHidden() {
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		assertTrue(activity.findViewById(R.id.text1).isShown());
		assertTrue(activity.findViewById(R.id.msg2send).isShown());
		assertEquals(View.GONE, activity.findViewById(R.id.keysLayout).getVisibility());
		// GONE rather than merely hidden, so they take up no space.
		assertEquals(View.GONE, activity.findViewById(R.id.adView).getVisibility());
	}
}
