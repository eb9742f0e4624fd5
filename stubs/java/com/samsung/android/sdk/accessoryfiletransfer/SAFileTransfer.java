/*
 * Stand-in for the Samsung Accessory SDK's file transfer (the SDK is not served to this build): a
 * sent file's bytes go to the stand-in watch, then the transfer is reported completed.
 */
package com.samsung.android.sdk.accessoryfiletransfer;

import com.samsung.android.sdk.accessory.SAAgent;
import com.samsung.android.sdk.accessory.SAPeerAgent;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;

public class SAFileTransfer {
	public static final int ERROR_NONE = 0;
	public static final int ERROR_FILE_IO = 1;

	private final EventListener listener;
	private int lastId = 0;

	public interface EventListener {
		void onProgressChanged(int transactionId, int progress);

		void onTransferCompleted(int transactionId, String fileName, int errorCode);

		void onTransferRequested(int transactionId, String fileName);

		void onCancelAllCompleted(int errorCode);
	}

	public SAFileTransfer(SAAgent agent, EventListener listener) {
		this.listener = listener;
	}

	public int send(SAPeerAgent peerAgent, String fileName) {
		int id = ++lastId;
		int error = ERROR_NONE;
		try {
			byte[] data = Files.readAllBytes(Paths.get(fileName));
			peerAgent.receiveFile(data);
		} catch (IOException e) {
			error = ERROR_FILE_IO;
		}
		// Completion is reported inside send, before the id is returned, and onProgressChanged is
		// never called; the SDK reports both later.
		listener.onTransferCompleted(id, fileName, error);
		return id;
	}

	public void cancelAll() {
		listener.onCancelAllCompleted(ERROR_NONE);
	}

	public void close() {
	}
}
