/*
 * Accessory-SDK agent that runs as a foreground service, accepts connections from peer agents and
 * feeds received bytes to a camera data processor on a dedicated handler thread. onCreate loads
 * settings, starts the CameraThread handler, posts the foreground notification and initialises the
 * SDK and file transfer. A successful connection response stores the socket, attaches the receive
 * and disconnect listeners, and creates the processor on the handler. Received data is posted to
 * the same handler, so the processor is only used on that thread. A lost connection stops the
 * service, and onDestroy closes the processor, waits for it, then tears down the thread, socket,
 * file transfer and settings.
 */
package roza.galaxy.babymonitor;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.widget.Toast;

import com.samsung.android.sdk.SsdkUnsupportedException;
import com.samsung.android.sdk.accessory.SA;
import com.samsung.android.sdk.accessory.SAAgent;
import com.samsung.android.sdk.accessory.SAAuthenticationToken;
import com.samsung.android.sdk.accessory.SAPeerAgent;
import com.samsung.android.sdk.accessory.SASocket;
import com.samsung.android.sdk.accessoryfiletransfer.SAFileTransfer;

import app.storage.AppLog;
import app.storage.AppSettings;

import java.io.File;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 *
 *    ProviderService
 *
 * Background provider service.
 */

public class ProviderService extends SAAgent
{
	private static final String CHANNEL_ID = "roza.galaxy.babymonitor";
	private static final String CHANNEL_NAME = "Baby Monitor Channel";
	private static final int NOTIFICATION_ID = 938272747;

	/**
	 * Passed to the SAAgent constructor so the SDK creates ServiceConnection sockets for this
	 * agent.
	 */
	private static final Class<ServiceConnection> SASOCKET_CLASS = ServiceConnection.class;

	/**
	 * Returned from onBind so clients in the same process reach this service through getService.
	 */
	private final IBinder mBinder = new LocalBinder();
	/**
	 * Set only in onServiceConnectionResponse; cleared on low memory and in onDestroy.
	 */
	ServiceConnection serviceConnection;
	SAFileTransfer mSAFileTransfer;
	/**
	 * Bound to the CameraThread looper; processor calls and toasts are all posted here, so they
	 * run one at a time in posting order.
	 */
	private Handler mCameraHandler;
	private AudioDataListener mDataProcessor = null;
	private Context context;
	/**
	 * Set at the start of onDestroy so later connection requests and responses are ignored.
	 */
	private boolean destruction;
	private	AppSettings	settings;

// ======= Handlers ===========

	private void handleReceivedData(int channelId, byte[] data)
	{
		// The channel id is dropped; only the bytes reach the processor, in arrival order.
		mCameraHandler.post( () -> { processData(data); } );
	}

	/**
	 * Kept as fields so the same listener instances are attached to each new socket.
	 */
	private ServiceConnection.OnReceiveDataListener onReceiveDataListener = (channelId, data) -> {
		handleReceivedData(channelId, data);
	};

	private ServiceConnection.OnDisconnectListener onDisconnectListener = () -> {
		handleDisconnect();
	};

	private void handleDisconnect()
	{
		onDisconnect();
	}

// ======= Internal operations =======

	private void processData(byte[] data) // Will be called in handler's callback only!!!
	{
		 // Data that arrives before the processor exists, or after it is closed, is dropped.
		 if( mDataProcessor != null )
		 	mDataProcessor.processData(data);
	}

	public ProviderService()
	{
		// Registers the agent under the name "babyMonitor" with ServiceConnection as its socket
		// type.
		super("babyMonitor", SASOCKET_CLASS);
		AppLog.log("ProviderService()");
	}

	private void closeDataProcessor(CountDownLatch latch) // Will be called in handler's callback only!!!
	{
		// Runs as a handler post, so it cannot overlap a processData call.
		try{
			if( mDataProcessor != null )
			{
				mDataProcessor.dispose();
				mDataProcessor = null;
			}
		}
		catch(Exception e)
		{
			AppLog.exception(e);
		}
		finally {
			// The latch is counted down even if dispose throws, so onDestroy is not held
			// until its timeout.
			latch.countDown();
		}
	}

	private void onDisconnect()
	{
		AppLog.log("Connection.onDisconnect()");
		// Every disconnect path ends the service, which then goes through onDestroy.
		stopSelf();
	}

	private void createDataProcessor() // Will be called in handler's callback only!!!
	{
		// Uses the socket and file transfer that are current when the post runs; it is queued
		// behind any earlier posts.
		mDataProcessor = new CameraProcessor(context, serviceConnection, mSAFileTransfer);
	}

	private void initAccessory()
	{
		AppLog.log("Provider.initAccessory()");
		SA sa = new SA();
		try
		{
			// An unsupported-SDK error is passed to processUnsupportedException, whose result only
			// decides the early return; any other exception stops the service.
			sa.initialize(context);
		}
		catch (SsdkUnsupportedException e)
		{
			AppLog.log("Provider.initAccessory() ERROR: " + e.getMessage());
			AppLog.exception(e);
			if (processUnsupportedException(e))
				return;
		}
		catch (Exception e)
		{
			AppLog.log("Provider.initAccessory() ERROR1: " + e.getMessage());
			AppLog.exception(e);
			stopSelf();
		}
	}

	private void initSAFileTransfer()
	{
		// The listener cleans up files: each completed transfer deletes its local file, and
		// cancel-all wipes the external cache directory.
		mSAFileTransfer = new SAFileTransfer(this, new SAFileTransfer.EventListener()
		{
			// Depth-first delete that removes children first, stops at the first failure and
			// returns false for a null directory.
			private boolean deleteDir(final File dir)
			{
				if (dir != null)
				{
					final File[] children = dir.listFiles();
					if (children != null)
						for (File child : children)
							if (!deleteDir(child))
								return false;

					return dir.delete();
				}
				else
					return false;
			}

			@Override
			public void onCancelAllCompleted(int result)
			{
				deleteDir(getExternalCacheDir());
				// The transfer object is closed and released only when cancel-all reports result
				// 0.
				if (result == 0)
				{
					mSAFileTransfer.close();
					mSAFileTransfer = null;
				}
			}

			@Override
			public void onProgressChanged(int id, int progress)
			{

			}

			@Override
			public void onTransferCompleted(int id, String fileName, int errCode)
			{
				if (fileName != null)
				{
					final File file = new File(fileName);
					if (file.exists())
						file.delete();
				}
			}

			@Override
			public void onTransferRequested(int id, String filename)
			{

			}
		});

	}

	private boolean processUnsupportedException(SsdkUnsupportedException e)
	{
		AppLog.error("Provider.processUnsupportedException(...)");
		e.printStackTrace();
		// Returns false only for type 4, letting the caller carry on. Types 0 and 1 stop the
		// service, types 2 and 3 only log, and any other type also returns true.
		int errType = e.getType();

		if ((errType == 0) || (errType == 1))
			stopSelf();
		else if (errType == 2)
			AppLog.error("You need to install Samsung Accessory SDK to use this application.");
		else if (errType == 3)
			AppLog.error("You need to update Samsung Accessory SDK to use this application.");
		else if (errType == 4)
		{
			AppLog.error("We recommend that you update your Samsung Accessory SDK before using this application.");
			return false;
		}
		return true;
	}

	private void showToastMessage(CharSequence message)
	{
		Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
	}

	private void runAsForeground()
	{
		AppLog.log("Provider.runAsForeground()");
		Intent notificationIntent = new Intent(context, PrefActivity.class);
        // FLAG_CANCEL_CURRENT replaces any earlier matching pending intent; a tap on the
        // notification opens PrefActivity.
        PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, notificationIntent, PendingIntent.FLAG_CANCEL_CURRENT);
		Notification.Builder builder;
		if( Build.VERSION.SDK_INT >= Build.VERSION_CODES.O )
		{
			NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
			// Android O and later need a channel; creating one that already exists has no effect.
			NotificationChannel channel = new NotificationChannel(CHANNEL_ID, CHANNEL_NAME, NotificationManager.IMPORTANCE_NONE);
			notificationManager.createNotificationChannel(channel);
			builder = new Notification.Builder(context, CHANNEL_ID);

		} else {
			// noinspection deprecation
			builder = new Notification.Builder(context);
		}

		Notification notification = builder
				.setContentTitle(getString(R.string.notification_title))
				.setSmallIcon(R.drawable.ic_notification)
				.setContentIntent(pendingIntent)
				.setAutoCancel(true).build();

		// Runs in onCreate, so the service is in the foreground before SDK setup starts.
		startForeground(NOTIFICATION_ID, notification);

	}

	private void showToast(final int id)
	{
		// Toasts are posted to the handler thread and use the application context.
		mCameraHandler.post( () -> { showToastResource(id);});
	}
	private void showToast(final CharSequence message)
	{
		mCameraHandler.post( () -> { showToastMessage(message);});
	}
	private void showToastResource(int id)
	{
		Toast.makeText(context, id, Toast.LENGTH_SHORT).show();
	}


// ==== Events ====
	@Override
	protected void onAuthenticationResponse(SAPeerAgent peerAgent, SAAuthenticationToken authToken, int errorCode)
	{
		AppLog.log("Provider.onAuthenticationResponse: error = " + AppLog.describeCode(errorCode));
	}

	@Override
	public IBinder onBind(Intent intent)
	{
		AppLog.log("Provider.onBind(...)");
		return mBinder;
	}

	@Override
	public void onCreate()
	{
		super.onCreate();
		AppLog.log("Provider.onCreate()");

		context = getApplicationContext();

		settings = AppSettings.getInstance(context);
		settings.setUserId();
		settings.setCrashlyticsKeys();

		// A dedicated thread keeps data handling off the caller's thread. If getLooper returns
		// null, the handler falls back to the calling thread's looper, which onDestroy does not
		// quit when it is the main looper.
		HandlerThread thread = new HandlerThread("CameraThread");
		thread.start();
		Looper looper = thread.getLooper();
		mCameraHandler = new Handler((looper == null) ? Looper.myLooper() : looper);

		// Foreground first, then SDK init, then file transfer, which is built on this service.
		runAsForeground();
		initAccessory();
		initSAFileTransfer();

	}

	@Override
	public void onDestroy()
	{
		AppLog.log("Provider.onDestroy()");
		destruction = true;

		// Processor
		final CountDownLatch latch = new CountDownLatch(1);
		// Pending posts are dropped, then the close is posted and awaited for up to ten seconds,
		// so the processor is released on its own thread before the socket and file transfer below
		// are closed.
		mCameraHandler.removeCallbacksAndMessages(null);
		mCameraHandler.post(()->closeDataProcessor(latch));
		try
		{
			latch.await(10L, TimeUnit.SECONDS);
		}
		catch(InterruptedException e)
		{
			AppLog.exception(e);
		}

		// The camera thread ends after the close; a caller's looper taken in onCreate stays.
		if (mCameraHandler.getLooper() != Looper.getMainLooper())
			mCameraHandler.getLooper().quitSafely();

		// Connection
		if (serviceConnection != null) {
			// With the listener detached first, a loss event raised while closing no longer
			// reaches stopSelf.
			serviceConnection.setOnDisconnectListener(null);
			serviceConnection.close();
			serviceConnection = null;
		}
		if (mSAFileTransfer != null) {
			try {
				mSAFileTransfer.close();
				mSAFileTransfer = null;
			} catch (RuntimeException e) {
				// Pending transfers are cancelled; a cancel-all result of 0 then closes and
				// releases the object in the listener.
				mSAFileTransfer.cancelAll();
			}
		}

		if( settings != null)
		{
			settings.dispose();
			settings = null;
		}

		AppLog.log("Provider.onDestroy() super");
		super.onDestroy();
		AppLog.log("Provider.Destroyed");
	}

	@Override
	protected void onError(SAPeerAgent peerAgent, String errorMessage, int errorCode)
	{
		AppLog.error("Provider.onError: error = " + AppLog.describeCode(errorCode) + ", message = '" + errorMessage +"'");
		super.onError(peerAgent, errorMessage, errorCode);

		if (errorCode == 2049)
			initAccessory();
	}

	@Override
	protected void onFindPeerAgentsResponse(SAPeerAgent[] peerAgents, int result)
	{
		AppLog.log("Provider.onFindPeerAgentResponse: result = " + AppLog.describeCode(result));

		// Each peer found is sent a connection request, and the results come back in
		// onServiceConnectionResponse.
		if (result == 0)
		{
			for (SAPeerAgent peerAgent : peerAgents)
				requestServiceConnection(peerAgent);
		}
	}

	@Override
	public void onLowMemory()
	{
		AppLog.log("Provider.onLowMemory()");

		if (serviceConnection != null)
		{
			// The field is cleared before close, so other code sees no connection while the socket
			// shuts down.
			SASocket tmpServiceConnection = serviceConnection;
			serviceConnection = null;
			tmpServiceConnection.close();
		}
	}

	@Override
	protected void onServiceConnectionRequested(SAPeerAgent peerAgent)
	{
		AppLog.log("Provider.onServiceConnectionRequested: PeerAgent - " + ((peerAgent==null)?("null"):("connection accepted") ));
		// Requests that arrive once onDestroy has started are ignored.
		if(destruction)
			return;

		if (peerAgent != null)
		{
			// Every non-null peer is accepted, and its profile version and accessory product id
			// are recorded in settings.
			acceptServiceConnectionRequest(peerAgent);
			settings.setWatchData( peerAgent.getProfileVersion(), peerAgent.getAccessory().getProductId() );
			settings.logConnectionEvent();
		}
	}

	@Override
	protected void onServiceConnectionResponse(SAPeerAgent peerAgent, SASocket socket, int result)
	{
		AppLog.log("Provider.onServiceConnectionResponse: result = " + AppLog.describeCode(result));

		if(destruction)
			return;
		// Case 0 installs the socket; 1028, 1030 and 1031 end the service; 1280 pauses, then asks
		// again; any other code is only logged.
		switch (result)
		{
			case 0:
				if (socket != null)
				{
					// The cast holds because SASOCKET_CLASS names ServiceConnection.
					serviceConnection = (ServiceConnection) socket;
					serviceConnection.setOnReceiveDataListener( onReceiveDataListener );
					serviceConnection.setOnDisconnectListener( onDisconnectListener );
					mCameraHandler.post( () -> { createDataProcessor();} );
				}
				break;

			case 1028:
				onDisconnect();
				break;

			case 1280: // wait and retry connection
				try
				{
					synchronized (this)
					{
						// Blocks the calling thread for up to one second on this object's monitor
						// before the retry.
						wait(1000L);
					}
				}
				catch (InterruptedException e)
				{
					e.printStackTrace();
					AppLog.exception(e);
				}
				requestServiceConnection(peerAgent);
				break;

			case 1030:
				onDisconnect();
				break;

			case 1031:
				onDisconnect();
				break;
		}

	}

	public class LocalBinder extends Binder
	{
		public ProviderService getService()
		{
			AppLog.log("Provider.getService()");

			// Gives clients bound in the same process direct access to the running instance.
			return ProviderService.this;
		}
	}

}
