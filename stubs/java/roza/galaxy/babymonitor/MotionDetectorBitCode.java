/*
 * Stand-in for the class that the RenderScript compiler makes from src/main/rs/motiondetector.rs in an
 * Android build. That compiler is not served here and Robolectric runs no RenderScript, so there
 * is no bitcode: the script is created and bound, and its kernel runs nothing.
 */
package roza.galaxy.babymonitor;

public class MotionDetectorBitCode {
	/**
	 * Both getters return new empty arrays here, where the generated class returns the compiled
	 * bitcode.
	 */
	public static byte[] getBitCode32() {
		return new byte[0];
	}

	public static byte[] getBitCode64() {
		return new byte[0];
	}
}
