package roza.galaxy.babymonitor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.preference.Preference;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SettingsJobsTest {
	@Test
	public void settingsScreenOpens() {
		PrefActivity activity = Robolectric.buildActivity(PrefActivity.class).setup().get();
		assertEquals("Baby Monitor", activity.getTitle().toString());
		assertNotNull(activity.findPreference("get_premium"));
	}
}
