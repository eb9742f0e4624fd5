/*
 * Builds its view in code with no layout file: a padded TextView inside a ScrollView, so long
 * texts scroll.
 */
package roza.galaxy.babymonitor;

import android.app.Activity;
import android.os.Bundle;
import android.widget.ScrollView;
import android.widget.TextView;

/**
 * Shows an explanation: the title and the text whose string ids come as the int extras "title"
 * and "text".
 */
public class TextActivity extends Activity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Both extras fall back to the app name's string id, so an intent without them shows the
		// app name as title and as text.
		setTitle(getIntent().getIntExtra("title", R.string.app_name));
		TextView textView = new TextView(this);
		textView.setPadding(32, 32, 32, 32);
		textView.setText(getIntent().getIntExtra("text", R.string.app_name));
		ScrollView scrollView = new ScrollView(this);
		scrollView.addView(textView);
		setContentView(scrollView);
	}
}
