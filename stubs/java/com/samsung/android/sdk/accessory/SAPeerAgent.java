/*
 * Stand-in for the Samsung Accessory SDK's SAPeerAgent (the SDK is not served to this build). It is
 * the watch end of the link: its public calls connect it to a phone agent, send bytes to the phone
 * and disconnect, and it keeps, in order, every message and file the phone sends it.
 */
package com.samsung.android.sdk.accessory;

import java.util.ArrayList;
import java.util.List;

public class SAPeerAgent {
	public static final int CHANNEL_ID = 1412;
	public static final int CONNECTION_LOST_PEER_DISCONNECTED = 513;

	private final SAPeerAccessory accessory;
	private final String profileVersion;
	private final List<byte[]> messages = new ArrayList<>();
	private final List<byte[]> files = new ArrayList<>();
	SASocket socket;

	public SAPeerAgent(String productId, String profileVersion) {
		this.accessory = new SAPeerAccessory(productId);
		this.profileVersion = profileVersion;
	}

	public SAPeerAccessory getAccessory() {
		return accessory;
	}

	public String getProfileVersion() {
		return profileVersion;
	}

	/** The watch asks the phone's agent for a connection. */
	public void connect(SAAgent agent) {
		agent.onServiceConnectionRequested(this);
	}

	/** The watch sends bytes to the phone. */
	public void send(byte[] data) {
		// socket is set only when SAAgent attaches one, so send and disconnect need a connect
		// first.
		socket.onReceive(CHANNEL_ID, data);
	}

	/** The watch goes away. */
	public void disconnect() {
		socket.lose(CONNECTION_LOST_PEER_DISCONNECTED);
	}

	public boolean isConnected() {
		return socket != null && !socket.closed;
	}

	public List<byte[]> getMessages() {
		synchronized (messages) {
			return new ArrayList<>(messages);
		}
	}

	public List<byte[]> getFiles() {
		synchronized (files) {
			return new ArrayList<>(files);
		}
	}

	void receiveMessage(byte[] data) {
		synchronized (messages) {
			messages.add(data);
		}
	}

	/** The watch receives a file sent by file transfer. */
	public void receiveFile(byte[] data) {
		synchronized (files) {
			files.add(data);
		}
	}
}
