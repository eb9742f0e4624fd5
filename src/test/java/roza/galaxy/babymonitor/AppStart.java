/*
 * Drives the app for a person to read rather than to check: no assertion is made, only an
 * exception fails the run. The two counters remember how far Phone.started and the watch's message
 * list have been printed, so each print call shows only what is new since the last one and reports
 * whether there was anything.
 */
package roza.galaxy.babymonitor;

import android.content.Intent;
import android.preference.PreferenceScreen;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.List;

import roza.galaxy.babymonitor.host.Phone;

/**
 * Starts the app in its host (the README's start command): opens the settings screen, creates the
 * watch service, lets the stand-in watch connect and send the messages of -Dwatch ("1;7;2;#20,4":
 * text as it is, # for decimal bytes; "1;7" when none are given), and prints what the phone shows
 * and sends.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {
	private int printedMessages = 0;
	private int printedIntents = 0;

	@Test
	public void start() {
		PrefActivity settings = Robolectric.buildActivity(PrefActivity.class).setup().get();
		WatchRun run = new WatchRun(true);
		System.out.println("Settings: " + settings.getTitle());
		PreferenceScreen screen = settings.getPreferenceScreen();
		for (int i = 0; i < screen.getPreferenceCount(); i++)
			System.out.println("  " + screen.getPreference(i).getTitle() + " | " + screen.getPreference(i).getSummary());
		// Split on ';', so a text message can't contain one; in a "#" message each comma-separated
		// number becomes a byte through a cast, e.g. "#20,4" sends {20, 4} and 200 would wrap to
		// -56.
		for (String message : System.getProperty("watch", "1;7").split(";")) {
			System.out.println("watch -> phone: " + message);
			if (message.startsWith("#")) {
				String[] numbers = message.substring(1).split(",");
				byte[] data = new byte[numbers.length];
				for (int i = 0; i < numbers.length; i++)
					data[i] = (byte) Integer.parseInt(numbers[i].trim());
				run.send(data);
			} else {
				run.send(message);
			}
			// answers may take a while (a photo waits up to 3 s for focus): wait at least 3.5 s, then
			// until 1.5 s pass without one, at most 6 s (the microphone streams without end)
			long start = System.currentTimeMillis();
			long quietSince = start;
			// Example: a single answer at 1 s sets quietSince there, and at 3.5 s it is 2.5 s old,
			// so the wait ends; an answer every second keeps it running until the 6 s cap.
			while (System.currentTimeMillis() - start < 6000
					&& (System.currentTimeMillis() - start < 3500 || System.currentTimeMillis() - quietSince < 1500)) {
				// Used as a pause: the condition never becomes true.
				Phone.waitFor(() -> false, 100);
				if (print(run))
					quietSince = System.currentTimeMillis();
			}
		}
		// Destroying the service and printing once more shows what it sends or starts while
		// shutting down.
		run.service.destroy();
		print(run);
	}

	private boolean print(WatchRun run) {
		boolean printed = false;
		// The loop update advances the counter and sets printed for every entry shown.
		for (; printedIntents < Phone.started.size(); printedIntents++, printed = true) {
			Intent intent = Phone.started.get(printedIntents);
			// Explicit intents print their class name, implicit ones their action and data.
			System.out.println("phone starts: " + (intent.getComponent() != null ? intent.getComponent().getShortClassName() : intent.getAction() + " " + intent.getData()));
		}
		List<byte[]> messages = run.watch.getMessages();
		for (; printedMessages < messages.size(); printedMessages++, printed = true) {
			byte[] data = messages.get(printedMessages);
			String text = new String(data);
			// A first byte below 32 marks a binary message: only its first 12 bytes are listed,
			// e.g. a 40-byte one ends " ... (40 bytes)"; "data:" texts over 80 characters are cut
			// to their first 40.
			if (data.length > 0 && data[0] < 32)
				text = "bytes " + Arrays.toString(Arrays.copyOf(data, Math.min(data.length, 12))) + (data.length > 12 ? " ... (" + data.length + " bytes)" : "");
			else if (text.startsWith("data:") && text.length() > 80)
				text = text.substring(0, 40) + "... (" + text.length() + " characters)";
			System.out.println("phone -> watch: " + text);
		}
		return printed;
	}
}
