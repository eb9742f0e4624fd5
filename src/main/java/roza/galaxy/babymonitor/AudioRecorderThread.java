/*
 * Records microphone audio on its own thread in chunks of 0.8 seconds and hands each chunk to
 * RecorderListener as a small byte packet. Every five samples are summed and divided by 20, and
 * the result is split into two 7-bit bytes, each kept in 1..127, after a fixed two-byte header.
 * The constructor starts the thread, and stopRecording ends the loop after the current chunk.
 * Callbacks run on the recording thread.
 */
package roza.galaxy.babymonitor;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.os.Process;

import app.storage.AppLog;

public class AudioRecorderThread extends Thread {
    private volatile boolean m_stopRequested;
    private RecorderListener m_listener;

    public interface RecorderListener {
        public void onRecordingStarted();
        public void onRecordingError();
        public void onAudioData(byte[] wave);
    }

    AudioRecorderThread(RecorderListener listener) {
        m_listener = listener;
        m_stopRequested = false;
        super.start();
    }

    public void stopRecording() {
        m_stopRequested = true;
    }

    @Override
    public void run() {
        Process.setThreadPriority(Process.THREAD_PRIORITY_AUDIO);
        final int SAMPLE_RATE = 44100;
        final int TARGET_BUFFER_SIZE = SAMPLE_RATE * 4 / 5; // 0.8 second long audio chunks
        final int MIN_BUFFER_SIZE = AudioRecord.getMinBufferSize(SAMPLE_RATE, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT);
        // This is a size in bytes: 35280 samples need 70560 bytes, plus 2, unless the platform
        // minimum is larger.
        final int BUFFER_SIZE = Math.max(TARGET_BUFFER_SIZE * 2 + 2, MIN_BUFFER_SIZE); // should a bit larger than necessary

        AudioRecord rec = new AudioRecord(
                MediaRecorder.AudioSource.CAMCORDER, SAMPLE_RATE,
                AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, BUFFER_SIZE);

        short[] tmpAudioData = new short[TARGET_BUFFER_SIZE];
        final int ATACK_DECAY_SAMPLES = 5;
        // two header bytes, then two bytes for every group of ATACK_DECAY_SAMPLES samples
        byte[] audioData = new byte[2 + TARGET_BUFFER_SIZE*2/ATACK_DECAY_SAMPLES];
        // Byte 0 is 10 and byte 1 is the group size 5, so a packet holds 2 + 35280*2/5 = 14114
        // bytes.
        audioData[0] = ATACK_DECAY_SAMPLES + 5;
        audioData[1] = ATACK_DECAY_SAMPLES;
        try {
            rec.startRecording();
        } catch (IllegalStateException ex) {
            AppLog.exception(ex);
            m_listener.onRecordingError();
            rec.release();
            return;
        }
        m_listener.onRecordingStarted();
        while (!m_stopRequested) {
            int res = rec.read(tmpAudioData, 0/*offset*/, tmpAudioData.length);
            // if error, end recording...
            if (res == AudioRecord.ERROR_INVALID_OPERATION || res == AudioRecord.ERROR_BAD_VALUE) {
                AppLog.error("Record", "Error reading audio data!");
                break;
            }

            int normalizedSampleCount = 0;
            int normalizedSampleValue = 0;
            for (int i=0; i < tmpAudioData.length; ++i) {
                normalizedSampleValue += tmpAudioData[i];
                if (++normalizedSampleCount % ATACK_DECAY_SAMPLES == 0) {
                    // Five samples sum to at most 5 * 32767, so dividing by 20 leaves a signed
                    // value in -8192..8191, which fits in 14 bits.
                    normalizedSampleValue /= ATACK_DECAY_SAMPLES * 4;

                    // Group n, counting from 1, lands at bytes 2n and 2n+1. The last group, n =
                    // 7056, fills the final index, 14113.
                    int pos = 2 * (normalizedSampleCount / ATACK_DECAY_SAMPLES);
                    audioData[pos] = (byte)(0x7f & normalizedSampleValue);
                    if (audioData[pos] < 0x7f) ++audioData[pos];
                    ++pos;
                    // Because & binds tighter than ^, the top 7 bits are masked first and then bit
                    // 6 is flipped, which moves the signed range into 0..127. For example, -1
                    // gives 63 and is stored as 64, and 0 gives 64 and is stored as 65.
                    audioData[pos] = (byte)(0x7f & (normalizedSampleValue >> 7) ^ 0x40);
                    if (audioData[pos] < 0x7f) ++audioData[pos];

                    normalizedSampleValue = 0;
                }
            }

            // The same array is refilled on the next pass, so a listener that keeps it after this
            // call sees later data.
            m_listener.onAudioData(audioData);
        }

        try {
            rec.stop();
            rec.release();
        } catch (IllegalStateException ex) {
            AppLog.exception("Record", "Error when releasing", ex);
        }
    }
}
