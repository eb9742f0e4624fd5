/*
 * Host stand-in (Robolectric shadow) for android.media.AudioTrack, on top of Robolectric's own:
 * 16-bit samples written with write(short[], ...) reach the audio data listeners as little-endian
 * bytes, as write(byte[]) does.
 */
package roza.galaxy.babymonitor.host;

import android.media.AudioTrack;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

@Implements(AudioTrack.class)
public class ShadowAudioTrackHost extends ShadowAudioTrack {
	@Implementation
	protected int native_write_short(short[] audioData, int offsetInShorts, int sizeInShorts, int format, boolean isBlocking) {
		byte[] bytes = new byte[sizeInShorts * 2];
		for (int i = 0; i < sizeInShorts; i++) {
			bytes[2 * i] = (byte) audioData[offsetInShorts + i];
			bytes[2 * i + 1] = (byte) (audioData[offsetInShorts + i] >> 8);
		}
		int written = ReflectionHelpers.callInstanceMethod(ShadowAudioTrack.class, this, "maybeWriteBytes", ClassParameter.from(byte[].class, bytes));
		// Unlike a real AudioTrack, which plays the samples, the count here comes only from
		// Robolectric's byte path, halved back to shorts.
		return written / 2;
	}
}
