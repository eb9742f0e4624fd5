/*
 * Measures microphone loudness on its own thread and reports it through LevelListener as a level
 * from 0 to 99. The constructor sets the sensitivity and starts the thread, so creating the object
 * begins recording. stopRecording ends the loop after the current buffer, and then the recorder is
 * released. Each buffer's average, scaled by the sensitivity factor, becomes the threshold that
 * the next buffer's samples must pass before their peak is reported. Every listener callback runs
 * on this recording thread.
 */
package roza.galaxy.babymonitor;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.os.Process;

import app.storage.AppLog;

public class AudioLevelThread extends Thread {
    /**
     * stopRecording writes this from another thread and run polls it, so volatile is what makes
     * the loop see the change.
     */
    private volatile boolean m_stopRequested;
    private LevelListener m_listener;
    private double sensitivityFactor;

    public interface LevelListener {
        public void onStarted();
        public void onError();
        public void onLevel(byte level);
    }

    AudioLevelThread(int sensitivity, LevelListener listener) {
        m_listener = listener;
        m_stopRequested = false;
        setSensitivity(sensitivity);
        super.start();
    }

    public void setSensitivity(int sensitivity) {
        // Indexes 0, 1 and 2 give the factors 1.3, 1.1 and 1.015, and any other value keeps 1.1. A
        // smaller factor lowers the threshold above the average, so higher indexes report quieter
        // sounds.
        double[] f = new double[] { 1.3, 1.1, 1.015 };
        sensitivityFactor = f[1];
        if (sensitivity >= 0 && sensitivity < f.length)
            sensitivityFactor = f[sensitivity];
    }


    public void stopRecording() {
        m_stopRequested = true;
    }

    @Override
    public void run() {
        Process.setThreadPriority(Process.THREAD_PRIORITY_AUDIO);
        final int SAMPLE_RATE = 44100;
        final int MIN_BUFFER_SIZE = AudioRecord.getMinBufferSize(SAMPLE_RATE, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT);
        final int BUFFER_SIZE = MIN_BUFFER_SIZE;

        AudioRecord rec = new AudioRecord(
                MediaRecorder.AudioSource.CAMCORDER, SAMPLE_RATE,
                AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, BUFFER_SIZE);

        short[] audioData = new short[BUFFER_SIZE/2];
        try {
            rec.startRecording();
        } catch (IllegalStateException ex) {
            AppLog.exception(ex);
            m_listener.onError();
            rec.release();
            return;
        }
        m_listener.onStarted();

        // This starts above every shifted sample, which is at most 65535, so the first buffer
        // reports nothing and only sets the threshold.
        long lastSampleValue = Integer.MAX_VALUE;
        while (!m_stopRequested) {
            int res = rec.read(audioData, 0/*offset*/, audioData.length);
            // if error, end recording...
            if (res == AudioRecord.ERROR_INVALID_OPERATION || res == AudioRecord.ERROR_BAD_VALUE) {
                AppLog.error("Record", "Error reading audio data!");
                break;
            }

            int sampleSum = 0;
            int sampleMaxValue = 0;
            for (int i=0; i < audioData.length; ++i) {
                // shift the signed sample into the range 0..65535
                int sampleValue = audioData[i] - Short.MIN_VALUE;
                if (sampleValue > lastSampleValue  && sampleValue > sampleMaxValue) {
                    sampleMaxValue = sampleValue;
                }
                sampleSum += sampleValue;
            }

            // Example: a quiet buffer that averages 32768, with factor 1.1, sets a threshold of
            // 36044 for the next buffer.
            lastSampleValue = (int) (sampleSum / audioData.length * sensitivityFactor);
            if (sampleMaxValue != 0) {
                // A peak of 49152 reports 49152 / 65536 * 100 = 75. The result never exceeds 99,
                // so the byte cast keeps its value.
                m_listener.onLevel((byte)((double)sampleMaxValue / 0x10000 * 100));
            }
        }

        try {
            rec.stop();
            rec.release();
        } catch (IllegalStateException ex) {
            AppLog.exception("Record", "Error when releasing", ex);
        }
    }
}
