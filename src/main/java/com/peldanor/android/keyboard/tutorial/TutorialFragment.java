/*
 * One tutorial page: a centred TextView showing the text that newInstance stored in the fragment's
 * arguments.
 */
package com.peldanor.android.keyboard.tutorial;

import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

/**
 * One page of the typing tutorial: the text it was made with.
 */
public class TutorialFragment extends Fragment {

	private static final String TEXT = "TEXT";

	/**
	 * The text goes into the arguments bundle rather than a field, so it is still there when the
	 * system recreates the fragment.
	 */
	public static TutorialFragment newInstance(String text) {
		TutorialFragment fragment = new TutorialFragment();
		Bundle args = new Bundle();
		args.putString(TEXT, text);
		fragment.setArguments(args);
		return fragment;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		TextView page = new TextView(getActivity());
		page.setText(getArguments().getString(TEXT));
		// Size 20 is in sp, while the 48 padding is in raw pixels.
		page.setTextSize(20);
		page.setGravity(Gravity.CENTER);
		page.setPadding(48, 48, 48, 48);
		return page;
	}
}
