/*
 * Stand-in for the Samsung Accessory SDK's SAAgent (the SDK is not served to this build): a Service
 * that accepts the stand-in watch's connection, creating the socket class it was built with.
 */
package com.samsung.android.sdk.accessory;

import android.app.Service;

public abstract class SAAgent extends Service {
	private final Class<? extends SASocket> socketClass;

	protected SAAgent(String name, Class<? extends SASocket> socketClass) {
		this.socketClass = socketClass;
	}

	protected void onServiceConnectionRequested(SAPeerAgent peerAgent) {
		acceptServiceConnectionRequest(peerAgent);
	}

	protected void onServiceConnectionResponse(SAPeerAgent peerAgent, SASocket socket, int result) {
	}

	protected void onFindPeerAgentsResponse(SAPeerAgent[] peerAgents, int result) {
	}

	protected void onAuthenticationResponse(SAPeerAgent peerAgent, SAAuthenticationToken authToken, int errorCode) {
	}

	protected void onError(SAPeerAgent peerAgent, String errorMessage, int errorCode) {
	}

	protected void acceptServiceConnectionRequest(SAPeerAgent peerAgent) {
		connect(peerAgent);
	}

	protected void requestServiceConnection(SAPeerAgent peerAgent) {
		connect(peerAgent);
	}

	private void connect(SAPeerAgent peerAgent) {
		SASocket socket;
		try {
			socket = socketClass.getDeclaredConstructor().newInstance();
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException(e);
		}
		socket.attach(peerAgent);
		// Every connection is reported as succeeded with 0; no failure result is ever given in
		// this stub.
		onServiceConnectionResponse(peerAgent, socket, 0);
	}
}
