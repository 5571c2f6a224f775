/*
 * Synchronizes with the server in the background, either once per start command or every five
 * minutes from a timer when the start intent asks for auto mode. onStartCommand reads the client
 * Messenger and show-error flag from the extras, then either schedules the shared TimerTask or
 * calls synchro directly. synchro checks network availability and the per-connection-type sync
 * preferences before asking ServerManager to synchronize. The result listener reports the outcome
 * through sendMessage as an arg1 code to the client's Messenger; if no messenger was supplied, the
 * service stops itself instead.
 */
package com.calvirio.lecture.services;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.util.Log;

import com.bugsense.trace.BugSenseHandler;
import com.calvirio.lecture.globals.RBGlobal;
import com.calvirio.lecture.listeners.OnServerManagerResultListener;
import com.calvirio.lecture.managers.PopupManager;
import com.calvirio.lecture.managers.ServerManager;
import com.calvirio.lecture.persistent.Persistent;
import com.calvirio.lecture.utils.CommonFunction;

import java.util.Collection;
import java.util.Timer;
import java.util.TimerTask;

public class AutoSyncroService extends Service
{
	/**
	 * Milliseconds before the first timed run; PERIOD of 300000 ms is 5 minutes between fixed-rate
	 * runs.
	 */
	private static int DELAY = 1000;
	private static int PERIOD = 300000;
	public static String MESSENGER = "MESSENGER";
	public static String AUTO = "AUTO";
	public static String SHOW_ERROR = "SHOW_ERROR";
	public static String MANUAL_SYNCHRO = "MANUAL_SYNCHRO";
	
	/**
	 * Result codes sent to the client in Message.arg1.
	 */
	public static final int SUCCESS = 0;
	public static final int ERROR = -1;
	public static final int NETWORK_POPUP = -2;
	public static final int ERROR_SERVER = -4;

	private Timer timer;
	private Messenger messenger;
	/**
	 * Gates only the collection-of-errors callback; single-string errors are sent regardless.
	 */
	private boolean showError;

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		if (intent != null)
		{
			Bundle extras = intent.getExtras();
			if (extras != null)
			{
				// Each start overwrites messenger and showError, so results from later runs,
				// including an already scheduled timer, go to the most recent caller.
				messenger = (Messenger) extras.get(MESSENGER);
				showError = extras.getBoolean(SHOW_ERROR);
				if (extras.getBoolean(AUTO))
				{
					// Only one timer per service instance; repeated AUTO starts keep the existing
					// schedule instead of stacking another one.
					if (timer == null)
					{
						timer = new Timer();
						timer.scheduleAtFixedRate(task, DELAY, PERIOD);
					}
				}
				else
				{
					synchro(extras.getBoolean(MANUAL_SYNCHRO));
				}
			}
			else
			{
				// No extras counts as a one-off automatic (non-manual) sync.
				synchro(false);
			}
		}
		else
		{
			// START_STICKY restarts deliver a null intent, which lands here and runs one automatic
			// sync.
			synchro(false);
		}
		return START_STICKY;
	}
	
	private void synchro(boolean isManualSynchro)
	{
		if (CommonFunction.IsNetworkAvailable(AutoSyncroService.this))
		{
			// Example: an automatic run on connected Wi-Fi with Wi-Fi sync turned off makes the
			// first group false, so no request is made and the listener never fires; a manual run
			// passes both groups.
			ConnectivityManager conMgr = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
			// Sync unless the active connection type has synchronization disabled (manual sync always runs)
			if (((conMgr.getNetworkInfo(ConnectivityManager.TYPE_WIFI) == null) || 
					(isManualSynchro) || 
					(conMgr.getNetworkInfo(ConnectivityManager.TYPE_WIFI).getState() != NetworkInfo.State.CONNECTED) ||
					(Persistent.isWifiSyncEnabled()))
				&&
				((conMgr.getNetworkInfo(ConnectivityManager.TYPE_MOBILE) == null) || 
				 (isManualSynchro) || 
				 (conMgr.getNetworkInfo(ConnectivityManager.TYPE_MOBILE).getState() != NetworkInfo.State.CONNECTED) || 
				 (Persistent.isDataSyncEnabled())))
			{
				//Synchronize task
				ServerManager.getInstance().synchronizeTask(onSynchroResultListener, this);
			}
		}
	}
	
	private final TimerTask task = new TimerTask()
	{
		@Override
		public void run()
		{
			Thread.currentThread().setName("TimerTask");
			// Looper.prepare throws if this thread already has a looper, so it only runs on the
			// timer thread's first pass and records that in the shared flag.
			if (Looper.myLooper() == null)
			{
				Looper.prepare();
				RBGlobal.isLooperPrepare = true;
			}

			if (CommonFunction.IsNetworkAvailable(AutoSyncroService.this))
			{
				Log.d("LIBRARY_APP", "\n\n**********************\nAuto Synchro\n**********************\n\n");
		    	synchro(false);
			}
		}
	};
	
	@Override
	public IBinder onBind(Intent intent)
	{
		// Returning null means binding is refused, but the messenger under the same key as
		// MESSENGER is still captured.
		Bundle extras = intent.getExtras();
		
		if (extras != null)
		{
			messenger = (Messenger) extras.get("MESSENGER");
		}
		return null;
	}
	
	@Override
	public void onDestroy()
	{
		// Stops future timed runs; a run already in progress is not interrupted.
		if (timer != null)
		{
			timer.cancel();
		}
	}

	private final OnServerManagerResultListener onSynchroResultListener = new OnServerManagerResultListener()
	{
		@Override
		public void onSuccess()
		{
			sendMessage(SUCCESS, null);
			PopupManager.getInstance().hideLoadingPopup();
		}
		
		@Override
		public void onErrorWithParams(String errorParam)
		{
			// Sent even when showError is false.
			sendMessage(ERROR, errorParam);
		}

		@Override
		public void onErrorWithParams(Collection<String> errorParams)
		{
			// With showError false, collection errors are dropped and the client hears nothing.
			// Server-unavailable wins over wrong credentials when both are present.
			if (showError)
			{
				if (errorParams.contains("E_SERVER_NOT_AVAILABLE"))
				{
					sendMessage(ERROR_SERVER, errorParams);
				}
				else if (errorParams.contains("E_WRONG_CREDENTIALS"))
				{
					sendMessage(ServerManager.E_WRONG_CREDENTIALS_INT, errorParams);
				}
				else
				{
					sendMessage(ERROR, errorParams);
				}
			}
		}

	};
	
	private void sendMessage(int message, Object obj)
	{
		Message msg = Message.obtain();
		msg.arg1 = message;
		msg.obj = obj;
		try
		{
			// Without a client to notify, the service stops itself, which also cancels any timer
			// through onDestroy.
			if (messenger == null)
			{
				this.stopSelf();
			}
			else
			{
				messenger.send(msg);
			}
		}
		catch (RemoteException e1)
		{
			Log.e(getClass().getName(), "Exception sending message", e1);
			BugSenseHandler.sendException(e1);
		}
	}
}
