/*
 * Shows a two-page typing tutorial in a ViewPager whose pages are TutorialFragment instances built
 * from two string resources. openPage keeps the skip, previous, next and done buttons and the two
 * page indicator icons in line with the current page, whether the page changed by swipe or by
 * button. Skip and done just finish the activity.
 */
package com.peldanor.android.keyboard.tutorial;

import android.os.Bundle;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.viewpager.widget.ViewPager;

import com.peldanor.android.keyboard.R;
import com.peldanor.android.keyboard.util.AppTracker;

import java.util.ArrayList;
import java.util.List;

public class TypingTutorialActivity extends FragmentActivity {

	private TutorialPageAdapter tutorialPageAdapter;
	private ViewPager pager;
	private ImageButton prevButton;
	private ImageButton nextButton;
	private ImageButton skipButton;
	private ImageButton doneButton;
	private ImageView page1;
	private ImageView page2;

	private AppTracker mTracker;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		mTracker = new AppTracker(getApplicationContext());
		setContentView(R.layout.tutorial);

		initializeButtons();

		List<Fragment> fragments = getFragments();
		tutorialPageAdapter = new TutorialPageAdapter(getSupportFragmentManager(), fragments);

		pager = (ViewPager)findViewById(R.id.viewpager);
		pager.setAdapter(tutorialPageAdapter);

		// Swipes also go through openPage, and each selected page index is logged to the tracker.
		pager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			@Override
			public void onPageScrolled(int i, float v, int i1) {
			}

			@Override
			public void onPageSelected(int i) {
				openPage(i);
				mTracker.logKBD_SETUPEvent("Typing Tutorial Page " + i);
			}

			@Override
			public void onPageScrollStateChanged(int i) {
			}
		});
		
		// The initial page-0 state is set by hand, because the listener is not told about the item
		// already showing when the adapter is attached.
		openPage(0);

	}

	/**
	 * Only indexes 0 and 1 are handled; any other value leaves the buttons and icons as they were.
	 */
	private void openPage(int page) {
		switch(page) {
			case 0:
				skipButton.setVisibility(ImageButton.VISIBLE);
				prevButton.setVisibility(ImageButton.GONE);
				doneButton.setVisibility(ImageButton.GONE);
				nextButton.setVisibility(ImageButton.VISIBLE);
				setPageIcons(true, false);
				break;
			case 1:
				skipButton.setVisibility(ImageButton.GONE);
				prevButton.setVisibility(ImageButton.VISIBLE);
				doneButton.setVisibility(ImageButton.VISIBLE);
				nextButton.setVisibility(ImageButton.GONE);
				setPageIcons(false, true);
				break;
		}
	}

	/**
	 * Each flag picks the selected or plain light icon for its own page indicator.
	 */
	private void setPageIcons(boolean p1, boolean p2){
		if(p1){
			page1.setImageResource(R.drawable.page_selected_icon_light);
		} else {
			page1.setImageResource(R.drawable.page_icon_light);
		}

		if(p2){
			page2.setImageResource(R.drawable.page_selected_icon_light);
		} else {
			page2.setImageResource(R.drawable.page_icon_light);
		}

	}

	private void initializeButtons() {
		prevButton = (ImageButton)findViewById(R.id.page_prev);
		prevButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// Previous is visible only on page 1, so this moves to page 0. setCurrentItem also
				// fires onPageSelected, which runs openPage again and logs the page.
				int pageNo = pager.getCurrentItem();
				openPage(pageNo-1);
				pager.setCurrentItem(pageNo-1);
			}
		});

		nextButton = (ImageButton)findViewById(R.id.page_next);
		nextButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// Next is visible only on page 0, so this moves to page 1 in the same way.
				int pageNo = pager.getCurrentItem();
				openPage(pageNo+1);
				pager.setCurrentItem(pageNo+1);
			}
		});

		skipButton = (ImageButton)findViewById(R.id.page_skip);
		skipButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// Finishing returns to the screen that launched the tutorial, with no result set.
				finish();
			}
		});

		doneButton = (ImageButton)findViewById(R.id.page_done);
		doneButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				finish();
			}
		});

		page1 = (ImageView) findViewById(R.id.page_icon1);
		page2 = (ImageView) findViewById(R.id.page_icon2);
	}

	/**
	 * List order sets the page indexes that openPage's cases and the indicator icons depend on.
	 */
	private List<Fragment> getFragments(){
		List<Fragment> fragments = new ArrayList<Fragment>();
		fragments.add(TutorialFragment.newInstance(getString(R.string.tutorial_1)));
		fragments.add(TutorialFragment.newInstance(getString(R.string.tutorial_2)));
		return fragments;
	}
}
