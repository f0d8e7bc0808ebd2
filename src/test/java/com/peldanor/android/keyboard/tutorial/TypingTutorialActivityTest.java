/*
 * Checks the two-page typing tutorial. The Next and Previous buttons move the ViewPager, the
 * page-indicator icons follow the current page, Previous is hidden on the first page, and Done
 * appears on the last. Skip and Done both finish the activity. icon reads which drawable resource
 * an indicator ImageView was created from, so it works regardless of bitmap content.
 */
package com.peldanor.android.keyboard.tutorial;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.ImageView;

import androidx.viewpager.widget.ViewPager;

import com.peldanor.android.keyboard.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class TypingTutorialActivityTest {

    private static int icon(TypingTutorialActivity activity, int id) {
        // getCreatedFromResId reports the resource the drawable was loaded from, which tells the
        // selected icon from the normal one.
        return shadowOf(((ImageView) activity.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    @Test
    public void pagesMoveWithTheirIconsAndSkipOrDoneClose() {
        TypingTutorialActivity activity = Robolectric.buildActivity(TypingTutorialActivity.class).setup().get();
        ViewPager pager = activity.findViewById(R.id.viewpager);
        assertEquals(2, pager.getAdapter().getCount());
        assertEquals(R.drawable.page_selected_icon_light, icon(activity, R.id.page_icon1));
        assertEquals(View.GONE, activity.findViewById(R.id.page_prev).getVisibility());

        activity.findViewById(R.id.page_next).performClick();
        assertEquals(1, pager.getCurrentItem());
        // After moving to page 1, the first indicator goes back to normal and the second becomes
        // selected.
        assertEquals(R.drawable.page_icon_light, icon(activity, R.id.page_icon1));
        assertEquals(R.drawable.page_selected_icon_light, icon(activity, R.id.page_icon2));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.page_done).getVisibility());

        activity.findViewById(R.id.page_prev).performClick();
        assertEquals(0, pager.getCurrentItem());
        activity.findViewById(R.id.page_skip).performClick();
        assertTrue(activity.isFinishing());

        // A new instance checks that Done also finishes. Done is reached by one Next, because
        // there are two pages.
        TypingTutorialActivity second = Robolectric.buildActivity(TypingTutorialActivity.class).setup().get();
        second.findViewById(R.id.page_next).performClick();
        second.findViewById(R.id.page_done).performClick();
        assertTrue(second.isFinishing());
    }
}
