/*
 * Feeds the tutorial pager from a prepared list of fragments: position n shows the nth fragment,
 * and the list's size sets the page count.
 */
package com.peldanor.android.keyboard.tutorial;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import java.util.List;

public class TutorialPageAdapter extends FragmentPagerAdapter {

	private final List<Fragment> fragments;

	public TutorialPageAdapter(FragmentManager fm, List<Fragment> fragments) {
		super(fm);
		this.fragments = fragments;
	}

	@Override
	public Fragment getItem(int position) {
		return fragments.get(position);
	}

	@Override
	public int getCount() {
		return fragments.size();
	}
}
