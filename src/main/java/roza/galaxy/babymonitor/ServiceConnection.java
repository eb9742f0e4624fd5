/*
 * Socket for the accessory connection that passes received bytes and connection loss to listeners
 * set by the owning service, and sends string or byte messages compressed on a fixed channel. The
 * listeners are plain fields, so an event that comes in while its listener is null is dropped.
 */
package roza.galaxy.babymonitor;

import com.samsung.android.sdk.accessory.SASocket;

import app.storage.AppLog;

import java.io.IOException;

/**
 *      ServiceConnection
 *
 * Connection Interface.
 */

public class ServiceConnection extends SASocket {
    /**
     * Every outgoing message uses this channel; incoming data from any channel is passed on with
     * its channel id.
     */
    private static final int CHANNEL_ID = 1412;
    private OnReceiveDataListener mOnReceiveDataListener = null;
    private OnDisconnectListener mOnDisconnectListener = null;

    public ServiceConnection() {
        super(ServiceConnection.class.getName());
        AppLog.log("ServiceConnection()");
    }

    @Override
    public void onError(int channelId, String msg, int errorCode) {
        AppLog.error("Connection.onError: channel = " + channelId + ", error = " + AppLog.describeCode(errorCode) + ", message = '" + msg +"'" );
    }

    @Override
    public void onReceive(int channel, byte[] buf) {
        // Data that arrives before a listener is set is dropped.
        if (mOnReceiveDataListener != null) {
            mOnReceiveDataListener.onReceiveData(channel, buf);
        }
    }

    @Override
    protected void onServiceConnectionLost(int reason) {
        AppLog.log("Connection.onServiceConnectionLost: reason = " + AppLog.describeCode(reason) );

        // ProviderService's listener stops the service when the connection is lost.
        if (mOnDisconnectListener != null)
            mOnDisconnectListener.onDisconnect();
    }

    /**
     * Interface to deliver received data.
     */
    public interface OnReceiveDataListener {
        void onReceiveData(int id, byte[] data);
    }

    /**
     * Interface to deliver disconnect event.
     */
    public interface OnDisconnectListener {
        void onDisconnect();
    }

    void sendMessage(String message) {
        try {
            // getBytes encodes with the platform default charset.
            sendCompressed(CHANNEL_ID, message.getBytes());

        } catch (IOException e) {
            // Errors whose message mentions a closed connection are not reported to AppLog, but
            // every error is still printed.
            if (!e.getMessage().contains("already closed") && !e.getMessage().contains("connection closed")) {
                AppLog.exception("Instance.send(...) Exception", e);
            }
            e.printStackTrace();
        }
    }

    void sendMessage(byte[] message) {
        try {
            // Same handling as the string overload, but the bytes are passed on without encoding
            // before compression.
            sendCompressed(CHANNEL_ID, message);

        } catch (IOException e) {
            if (!e.getMessage().contains("already closed") && !e.getMessage().contains("connection closed")) {
                AppLog.exception("Instance.send(...) Exception", e);
            }
            e.printStackTrace();
        }
    }

    /**
     * Specify Listener that will be called when data has received.
     *
     */
    void setOnReceiveDataListener(OnReceiveDataListener onReceiveDataListener) {
        mOnReceiveDataListener = onReceiveDataListener;
    }

    /**
     * Specify Listener that will be called when disconnect event.
     *
     */
    void setOnDisconnectListener(OnDisconnectListener onDisconnectListener)
    {
        mOnDisconnectListener = onDisconnectListener;
    }

}
