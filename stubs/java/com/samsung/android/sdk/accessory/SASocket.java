/*
 * Stand-in for the Samsung Accessory SDK's SASocket (the SDK is not served to this build). Sending
 * hands the bytes to the stand-in watch; a closed socket refuses with "connection closed".
 */
package com.samsung.android.sdk.accessory;

import java.io.IOException;

public abstract class SASocket {
	public static final int CONNECTION_LOST_DEVICE_DETACHED = 521;

	private SAPeerAgent peer;
	volatile boolean closed;

	protected SASocket(String name) {
	}

	void attach(SAPeerAgent peer) {
		this.peer = peer;
		peer.socket = this;
	}

	public abstract void onError(int channelId, String errorMessage, int errorCode);

	public abstract void onReceive(int channelId, byte[] data);

	protected abstract void onServiceConnectionLost(int reason);

	public void sendCompressed(int channelId, byte[] data) throws IOException {
		if (closed || peer == null)
			throw new IOException("connection closed");
		// channelId is ignored and a copy is kept, so later changes to data don't reach the watch.
		peer.receiveMessage(data.clone());
	}

	public SAPeerAgent getConnectedPeerAgent() {
		return peer;
	}

	/** Closing ends the link, which is reported as lost, as on the phone. */
	public void close() {
		lose(CONNECTION_LOST_DEVICE_DETACHED);
	}

	void lose(int reason) {
		if (closed)
			return;
		closed = true;
		onServiceConnectionLost(reason);
	}
}
