/*
 * Stand-in for AppIntro's AppIntro activity (the served AppIntro predates AndroidX): it shows the
 * added slides one at a time with Skip (when shown), Next and Done buttons and an indicator, and
 * asks for a slide's permissions when the user leaves that slide.
 */
package com.github.paolorotolo.appintro;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import java.util.ArrayList;
import java.util.List;

public abstract class AppIntro extends Activity {
	private static final int PERMISSIONS_REQUEST = 1;

	private final List<Fragment> slides = new ArrayList<>();
	private final List<String[]> slidePermissions = new ArrayList<>();
	private final List<Integer> permissionSlides = new ArrayList<>();
	private int current = -1;
	private FrameLayout container;
	private TextView indicator;
	private Button skipButton;
	private Button nextButton;
	private Button doneButton;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		LinearLayout root = new LinearLayout(this);
		root.setOrientation(LinearLayout.VERTICAL);
		container = new FrameLayout(this);
		container.setId(View.generateViewId());
		root.addView(container, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));
		LinearLayout bar = new LinearLayout(this);
		skipButton = new Button(this);
		skipButton.setText("Skip");
		skipButton.setOnClickListener(v -> onSkipPressed(slides.get(current)));
		indicator = new TextView(this);
		nextButton = new Button(this);
		nextButton.setText("Next");
		nextButton.setOnClickListener(v -> showSlide(current + 1));
		doneButton = new Button(this);
		doneButton.setText("Done");
		doneButton.setOnClickListener(v -> onDonePressed(slides.get(current)));
		bar.addView(skipButton);
		bar.addView(indicator);
		bar.addView(nextButton);
		bar.addView(doneButton);
		root.addView(bar);
		setContentView(root);
	}

	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		if (current < 0 && !slides.isEmpty())
			showSlide(0);
	}

	/**
	 * Slides swap by fragment replacement with no paging or swipe, unlike AppIntro's ViewPager, so
	 * only the buttons move between slides.
	 */
	private void showSlide(int index) {
		Fragment old = current < 0 ? null : slides.get(current);
		// slide numbers given to askForPermissions count from 1
		int asked = permissionSlides.indexOf(current + 1);
		if (old != null && asked >= 0) {
			requestPermissions(slidePermissions.get(asked), PERMISSIONS_REQUEST);
			permissionSlides.remove(asked);
			slidePermissions.remove(asked);
		}
		current = index;
		Fragment slide = slides.get(index);
		getFragmentManager().beginTransaction().replace(container.getId(), slide).commit();
		getFragmentManager().executePendingTransactions();
		boolean last = index == slides.size() - 1;
		nextButton.setVisibility(last ? View.GONE : View.VISIBLE);
		doneButton.setVisibility(last ? View.VISIBLE : View.GONE);
		indicator.setText((index + 1) + "/" + slides.size());
		onSlideChanged(old, slide);
	}

	public void addSlide(Fragment fragment) {
		slides.add(fragment);
	}

	public List<Fragment> getSlides() {
		return slides;
	}

	public void askForPermissions(String[] permissions, int slideNumber) {
		slidePermissions.add(permissions);
		permissionSlides.add(slideNumber);
	}

	public void showSkipButton(boolean show) {
		skipButton.setVisibility(show ? View.VISIBLE : View.GONE);
	}

	public void setIndicatorColor(int selectedColor, int unselectedColor) {
		// unselectedColor is ignored; the text indicator takes only the selected colour, where
		// AppIntro's dots use both.
		indicator.setTextColor(selectedColor);
	}

	public void setColorSkipButton(int color) {
		skipButton.setTextColor(color);
	}

	public void setNextArrowColor(int color) {
		nextButton.setTextColor(color);
	}

	public void setColorDoneText(int color) {
		doneButton.setTextColor(color);
	}

	public void onSkipPressed(Fragment currentFragment) {
	}

	public void onDonePressed(Fragment currentFragment) {
	}

	public void onSlideChanged(Fragment oldFragment, Fragment newFragment) {
	}
}
