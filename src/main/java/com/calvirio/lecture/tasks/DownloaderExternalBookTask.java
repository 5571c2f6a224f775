/*
 * Downloads one file from a URL to a local path on a background thread and reports success or
 * failure to an OnExternalBookListener. downloadFile streams the bytes to the destination and
 * returns SUCCESS_RESULT or the exception text. doInBackground turns that into SUCCESS_RESULT_INT
 * or ERROR_RESULT_INT, and onPostExecute picks the listener callback from that number. setListener
 * can swap the listener before the result arrives, and a null listener skips the callback.
 */
package com.calvirio.lecture.tasks;

import android.os.AsyncTask;
import android.util.Log;

import com.bugsense.trace.BugSenseHandler;
import com.calvirio.lecture.listeners.OnExternalBookListener;
import com.calvirio.lecture.managers.ServerManager;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;

public class DownloaderExternalBookTask extends AsyncTask<String, Void, Integer>
{
	public enum ConnectionResult {OK, ERROR};

	private final String fileName;
	private final String URL;
	
	private OnExternalBookListener listener;

	public DownloaderExternalBookTask(String URL, String fileName, OnExternalBookListener listener)
	{
		this.fileName = fileName;
		this.listener = listener;
		this.URL = URL;
	}

	private String downloadFile(String stringURL, String destPath)
	{
		InputStream reader = null;
		FileOutputStream writer = null;
		try
		{
			URL url = new URL(stringURL);
			url.openConnection();

			reader = url.openStream();
			writer = new FileOutputStream (destPath);

			// 1 MiB chunks; read returns -1 at end of stream, which ends the loop.
			byte buffer[] = new byte[1024*1024];
			int bytesRead;
			
			while ((bytesRead = reader.read(buffer)) > 0)
			{
				writer.write (buffer, 0, bytesRead);
				buffer = new byte[1024*1024];
			}
			writer.close ();
			reader.close();

			return ServerManager.SUCCESS_RESULT;
		}
		catch (MalformedURLException e)
		{
			Log.d("LIBRARY_APP", "\n\n**********************\nDownload File - ERROR\n**********************\n\n");
            Log.d("ERROR", "DownloaderExternalBookTask - downloadFile - MalformedURLException - error : " + e.toString());	       
	       // Returns the exception text, which never equals SUCCESS_RESULT, so the caller maps it
	       // to an error code.
	       return e.toString();
		}
		catch (IOException e)
		{
			Log.d("LIBRARY_APP", "\n\n**********************\nDownload File - ERROR\n**********************\n\n");
            Log.d("ERROR", "DownloaderExternalBookTask - downloadFile - error : " + e.toString());	       
	       return e.toString();
		}
		finally
		{
			// On error paths the streams are still open here; a close failure is only logged, so
			// the returned result stands.
			try
			{
				if (writer != null) writer.close();
			}
			catch (IOException e)
			{
				Log.d("ERROR", "DownloaderExternalBookTask - downloadFile - close writer - error : " + e.toString());
			}
			try
			{
				if (reader != null) reader.close();
			}
			catch (IOException e)
			{
				Log.d("ERROR", "DownloaderExternalBookTask - downloadFile - close reader - error : " + e.toString());
			}
		}
	}
	
	@Override
	protected Integer doInBackground(String... urls)
	{
		// With a null URL no download runs and 0 is returned; onPostExecute then calls onSuccess
		// unless 0 equals ERROR_RESULT_INT or E_WRONG_CREDENTIALS_INT.
		Integer result = 0;
		Thread.currentThread().setName("Downloader");
		try
		{
			if (URL != null)
			{
				String downloadResult = downloadFile(URL, fileName);
				// Exact content match; any other text means failure.
				if (downloadResult.contentEquals(ServerManager.SUCCESS_RESULT))
				{
					result = ServerManager.SUCCESS_RESULT_INT;
				}
				else
				{
					result = ServerManager.ERROR_RESULT_INT;
				}
			}
		}
		catch (Exception e)
		{
			Log.d("ERROR", "DownloaderExternalBookTask - doInBackground - error : " + e.toString());
			result = ServerManager.ERROR_RESULT_INT;
			BugSenseHandler.sendException(e);
		}
		return result;
	}

	@Override
    protected void onPostExecute(Integer result)
	{
       // Every value other than these two codes is treated as success. doInBackground never
       // produces E_WRONG_CREDENTIALS_INT.
       if ((result.intValue() == ServerManager.ERROR_RESULT_INT) || (result.intValue() == ServerManager.E_WRONG_CREDENTIALS_INT))
       {
    	   //Error
    	   if (listener != null)listener.onErrorWithParams(result);
    	   super.onPostExecute(result);
       }
       else
       {
    	   //Success
    	   if (listener != null)listener.onSuccess();
           super.onPostExecute(result);     
       }
    }

	/**
	 * Replaces the listener; the callback uses whichever listener is set when onPostExecute runs.
	 */
	public void setListener(OnExternalBookListener listener)
	{
		this.listener = listener;
	}
}
