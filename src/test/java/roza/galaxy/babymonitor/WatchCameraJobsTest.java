package roza.galaxy.babymonitor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class WatchCameraJobsTest {
	@Test
	public void cameraStartSendsCameraInfo() {
		WatchRun run = new WatchRun(true);
		run.send("1");
		assertTrue(run.texts().toString(), run.awaitCount("se", 1, 5000));
		System.out.println(run.texts());
		assertTrue(run.awaitCount("data:i;base64,", 1, 5000));
		run.send("7");
		assertTrue(run.awaitCount("data:i;base64,", 2, 5000));
	}
}
