package roza.galaxy.babymonitor;

/**
 * Takes each message from the watch, and is disposed when the connection ends.
 */
public interface AudioDataListener {
    public void processData(byte[] data);
    public void dispose();
}
