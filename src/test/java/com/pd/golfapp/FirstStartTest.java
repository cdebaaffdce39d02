/*
 * Opens the first-start screen in finish mode and the how-to screen, each paging with a ViewFlow.
 * Each is swiped forward one page and then closed. The checks are the page counts, the relabelled
 * start button in finish mode, and a RESULT_CANCELED result on closing. The swipes use
 * Gestures.swipe, which drags and then idles so that the fling settles.
 */
package com.pd.golfapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.ViewGroup;
import android.widget.TextView;

import com.pd.golfapp.view.ViewFlow;
import com.pd.gsapro.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * First start and how-to: pages made by ViewFlow.setList, and leaving hands a result back.
 */
@RunWith(RobolectricTestRunner.class)
public class FirstStartTest {

	@Test
	public void pagesComeFromSetListAndClosingReturns() {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), FirstStartActivity.class)
				.putExtra(FirstStartActivity.START_OR_FINISH, FirstStartActivity.MODE_FINISH);
		FirstStartActivity first = Robolectric.buildActivity(FirstStartActivity.class, intent).setup().get();
		ViewFlow flow = first.findViewById(R.id.frist_use);
		assertEquals(2, flow.getCount());
		// A negative share drags to the left, moving the flow from page 0 to page 1.
		Gestures.swipe(first, flow, -0.1f);
		assertEquals(1, flow.getSelectedItemPosition());
		// Finish mode relabels the button of the page as it is made.
		TextView start = flow.getSelectedView().findViewById(R.id.start_to_play);
		// The label is read from the page the flow made, so it shows what setList built for this
		// mode.
		assertEquals(first.getString(R.string.first_start_to_play_button_text2), start.getText().toString());
		start.performClick();
		assertTrue(first.isFinishing());
		// Leaving gives RESULT_CANCELED back.
		assertEquals(Activity.RESULT_CANCELED, shadowOf(first).getResultCode());

		// Built with no extras, unlike the first-start screen.
		HowToUseActivity howTo = Robolectric.buildActivity(HowToUseActivity.class).setup().get();
		ViewFlow pages = howTo.findViewById(R.id.main_gallery);
		// The how-to flow makes ten pages.
		assertEquals(10, pages.getCount());
		Gestures.swipe(howTo, pages, -0.1f);
		assertEquals(1, pages.getSelectedItemPosition());
		// The close button beside the pages.
		((ViewGroup) pages.getParent()).getChildAt(1).performClick();
		// The close button finishes the screen; the result stays RESULT_CANCELED.
		assertTrue(howTo.isFinishing());
		assertEquals(Activity.RESULT_CANCELED, shadowOf(howTo).getResultCode());
	}
}
