package roza.galaxy.babymonitor;

/**
 * Receives encoded audio chunks and reports recording failure.
 */
public interface AudioDataListener {
    public void onAudioData(byte[] data);
    public void onRecordingError();
}
