/*
 * Couples one test's phone, ProviderService and simulated watch. The constructor prepares the
 * phone, creates the service, connects the watch, and records the run in open so closeAll can
 * later destroy every service. send passes bytes from the watch and settles, while the text
 * helpers read what the phone sent back.
 */
package roza.galaxy.babymonitor;

import static org.junit.Assert.assertTrue;

import com.samsung.android.sdk.accessory.SAPeerAgent;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;

import java.util.ArrayList;
import java.util.List;

import roza.galaxy.babymonitor.host.Phone;

/**
 * A test's phone with the app's service, and the stand-in watch connected to it.
 */
class WatchRun {
	/**
	 * The list is static, so it spans tests; closeAll empties it, so each test starts with none.
	 */
	private static final List<WatchRun> open = new ArrayList<>();
	final ServiceController<ProviderService> service;
	final SAPeerAgent watch = new SAPeerAgent("SM-R800", "2.0");

	WatchRun(boolean permissions) {
		Phone.setUp(permissions);
		service = Robolectric.buildService(ProviderService.class).create();
		watch.connect(service.get());
		// Settling before the run is recorded lets the connection's work finish, so started()
		// begins from a quiet phone.
		Phone.settle();
		open.add(this);
	}

	/** The watch connected and started the camera: the phone sent its camera information and a frame. */
	static WatchRun started() {
		WatchRun run = new WatchRun(true);
		run.send("1");
		assertTrue(run.awaitCount("se", 1, 5000));
		assertTrue(run.awaitCount("data:i;base64,", 1, 5000));
		return run;
	}

	/** Ends the services the test started, as the system does when the test's phone goes. */
	static void closeAll() {
		for (WatchRun run : open)
			run.service.destroy();
		open.clear();
		Phone.settle();
	}

	/** Sends text, then settles the phone. */
	void send(String text) {
		send(text.getBytes());
	}

	void send(byte... data) {
		watch.send(data);
		Phone.settle();
	}

	/** The messages the phone sent, as text. */
	List<String> texts() {
		List<String> texts = new ArrayList<>();
		for (byte[] message : watch.getMessages())
			texts.add(new String(message));
		return texts;
	}

	/**
	 * Gives the latest message with the prefix, or null when there is none.
	 */
	String last(String prefix) {
		String found = null;
		for (String text : texts())
			if (text.startsWith(prefix))
				found = text;
		return found;
	}

	/** Waits until the phone has sent count messages that start with prefix. */
	boolean awaitCount(String prefix, int count, long millis) {
		// Counts every message sent so far, including earlier ones, so a second reply needs a
		// count of 2.
		return Phone.waitFor(() -> texts().stream().filter(t -> t.startsWith(prefix)).count() >= count, millis);
	}
}
