/*
 * Stand-in for AppIntro's AppIntroFragment (the served AppIntro predates AndroidX): a slide with a
 * title, an image and a description, as the SliderPage was when newInstance was called.
 */
package com.github.paolorotolo.appintro;

import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.github.paolorotolo.appintro.model.SliderPage;

public class AppIntroFragment extends Fragment {
	public static AppIntroFragment newInstance(SliderPage page) {
		Bundle args = new Bundle();
		args.putCharSequence("title", page.getTitle());
		args.putCharSequence("desc", page.getDescription());
		args.putInt("drawable", page.getImageDrawable());
		args.putInt("bg_color", page.getBgColor());
		args.putInt("title_color", page.getTitleColor());
		args.putInt("desc_color", page.getDescColor());
		AppIntroFragment fragment = new AppIntroFragment();
		fragment.setArguments(args);
		return fragment;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		Bundle args = getArguments();
		// Builds a bare title, image and description column in code, whereas the library's
		// fragment inflates its own layout resource.
		LinearLayout layout = new LinearLayout(getActivity());
		layout.setOrientation(LinearLayout.VERTICAL);
		layout.setGravity(Gravity.CENTER);
		layout.setBackgroundColor(args.getInt("bg_color"));
		TextView title = new TextView(getActivity());
		title.setText(args.getCharSequence("title"));
		title.setTextColor(args.getInt("title_color"));
		ImageView image = new ImageView(getActivity());
		image.setImageResource(args.getInt("drawable"));
		TextView desc = new TextView(getActivity());
		desc.setText(args.getCharSequence("desc"));
		desc.setTextColor(args.getInt("desc_color"));
		layout.addView(title);
		layout.addView(image);
		layout.addView(desc);
		return layout;
	}
}
