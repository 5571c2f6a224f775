/*
 * Posts the stored auth token as JSON to a remote history-activation endpoint on a background
 * thread and reports the outcome to the listener on the UI thread. Only a parsed status code of 0
 * counts as OK; any other code, and any network or parse exception, yields ERROR.
 */
package com.calvirio.lecture.tasks;

import android.os.AsyncTask;
import android.util.Log;

import com.google.gson.Gson;
import com.calvirio.lecture.globals.RBGlobal;
import com.calvirio.lecture.listeners.OnServerTaskListener;
import com.calvirio.lecture.utils.parse.AuthToken;
import com.calvirio.lecture.utils.parse.GenericResponse;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicHeader;
import org.apache.http.util.EntityUtils;

public class HistoryTask extends AsyncTask<String, Void, DownloaderTask.ConnectionResult>
{
	private final OnServerTaskListener listener;
	
	public HistoryTask(OnServerTaskListener listener)
	{
		this.listener = listener;
	}
	
	@Override
	protected DownloaderTask.ConnectionResult doInBackground(String... params)
	{
		DownloaderTask.ConnectionResult result = DownloaderTask.ConnectionResult.ERROR;
		Thread.currentThread().setName("history");
		
		Gson gson = new Gson();
		
		final String url = "https://transaction.example/mobile/ActivateHistory";
		final String jsonData = gson.toJson(new AuthToken(RBGlobal.TOKEN));
		
		HttpClient client = new DefaultHttpClient();
		HttpPost post = new HttpPost(url);
		Header contentType = new BasicHeader("Content-Type", "application/json");
		post.addHeader(contentType);
		
		try
		{
			StringEntity se = new StringEntity(jsonData);
			post.setEntity(se);
			HttpResponse response = client.execute(post);
			String strRep = EntityUtils.toString(response.getEntity());
			
			// A malformed body throws here and ends in the catch block as ERROR.
			GenericResponse webRep = gson.fromJson(strRep, GenericResponse.class);
			result = (webRep.getStatusCode() == 0) ? DownloaderTask.ConnectionResult.OK : DownloaderTask.ConnectionResult.ERROR;
		}
		catch (Exception e)
		{
			result = DownloaderTask.ConnectionResult.ERROR;
			Log.d("ERROR", "HistoryTask - Exception - error : " + e.toString());
		}
		finally
		{
			// Runs even after an exception, so the client's connections are released on every
			// path.
			client.getConnectionManager().shutdown();
		}
		
		return result;
	}
	
	@Override
	protected void onPostExecute(DownloaderTask.ConnectionResult result)
	{
		// A null listener drops the result; success passes the name OK, failure the name of the
		// result value.
		if (listener != null)
			if (result == DownloaderTask.ConnectionResult.OK)
				listener.onSuccessWithParams(DownloaderTask.ConnectionResult.OK.toString());
			else
				listener.onErrorWithParams(result.toString());
		
		super.onPostExecute(result);
	}
}
