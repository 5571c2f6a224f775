/*
 * Checks a username and password against the server on a background thread and tells an
 * OnAuthenticateListener whether it worked. The static authenticate does all the work: it POSTs
 * the credentials as JSON over HTTPS through TLSSocketFactory, parses an AuthenticateResponse, and
 * on status code 0 stores the token in RBGlobal.TOKEN. It returns SUCCESS_RESULT,
 * E_WRONG_CREDENTIALS, the server's message, E_SERVER_NOT_AVAILABLE for connection or TLS
 * failures, or "" for a non-200 reply. onPostExecute runs on the main thread and routes that
 * string to onSuccess or onError.
 */
package com.calvirio.lecture.tasks;

import android.os.AsyncTask;

import com.google.gson.Gson;
import com.calvirio.lecture.Security.TLSSocketFactory;
import com.calvirio.lecture.globals.RBGlobal;
import com.calvirio.lecture.listeners.OnAuthenticateListener;
import com.calvirio.lecture.managers.ServerManager;
import com.calvirio.lecture.utils.parse.AuthenticateResponse;
import com.calvirio.lecture.utils.parse.User;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;

import javax.net.ssl.HttpsURLConnection;

public class AuthenticateTask extends AsyncTask<String, Void, String>
{
	private String userInfo;
	private String passwordInfo;
	
	private OnAuthenticateListener listener;

	public AuthenticateTask(String userInfo, String passwordInfo, OnAuthenticateListener listener)
	{
		this.userInfo = userInfo;
		this.passwordInfo = passwordInfo;
		this.listener = listener;
	}

	protected String doInBackground(String... urls)
	{
		Thread.currentThread().setName("Authenticate");
		return authenticate(userInfo, passwordInfo);
	}

	protected void onPostExecute(String result)
	{
		if (result.equalsIgnoreCase(ServerManager.SUCCESS_RESULT))
		{
			listener.onSuccess();
		}
		else
		{
			// authenticate never returns exception text, so this only rewrites a server message
			// that contains the name.
			if (result.contains("UnknownHostException"))result = "E_SERVER_NOT_AVAILABLE";
			listener.onError(result);
		}
		
		super.onPostExecute(result);
	}
	
	
	/**
	 * Static and field-free, so it can be called without creating a task; it blocks and must run
	 * off the main thread.
	 */
	public static String authenticate(String userInfo, String passwordInfo)
	{
		String result = "";
		HttpsURLConnection conn = null;
		
		try {
			TLSSocketFactory tf = new TLSSocketFactory();
		    
			// Agreate the request
			Gson gson = new Gson();
			String encoded = gson.toJson(new User(userInfo, passwordInfo));
			

			// Define the connection parameter
			URL url = new URL("https://transaction.bookshop.example/ShopMobile/Authenticate"); // hardcoded url
			conn = (HttpsURLConnection) url.openConnection();        
			           
			conn.setDoOutput(true);
			conn.setDoInput(true);
			conn.setInstanceFollowRedirects(false); 
			conn.setRequestMethod("POST"); 
			conn.setRequestProperty("Content-Type", "application/json"); 
			conn.setSSLSocketFactory(tf); 
			// Encoded once so the Content-Length header and the bytes written always agree.
			byte[] body = encoded.getBytes("UTF-8");
			conn.setRequestProperty("Content-Length", "" + Integer.toString(body.length));
			conn.setUseCaches (false);
			
			// send the request
			DataOutputStream wr = new DataOutputStream(conn.getOutputStream());
			wr.write(body);
			wr.flush();
			wr.close();
			
			StringBuilder sb = new StringBuilder();
			int HttpResult = conn.getResponseCode(); 
			// Redirects are disabled, so anything but 200 leaves result as "" and the listener
			// gets onError("").
			if (HttpResult == HttpURLConnection.HTTP_OK) 
			{ 
				BufferedReader br = new BufferedReader( 
				new InputStreamReader(conn.getInputStream(), "utf-8")); 
				String line = null; 
				while ((line = br.readLine()) != null)
				{                   
					sb.append(line + "\n"); 
				} 
			    br.close(); 
			    AuthenticateResponse webRep = gson.fromJson(sb.toString(), AuthenticateResponse.class); 
				if (webRep.getStatusCode() == 0)
				{ 
					// Overwrites the shared token that later requests rely on.
					RBGlobal.TOKEN = webRep.getToken(); 
					result = ServerManager.SUCCESS_RESULT; 
				}
				else if (webRep.getStatusMessage().equalsIgnoreCase("E_WRONG_CREDENTIALS"))
				{ 
					result = "E_WRONG_CREDENTIALS"; 
				} 
				else
				{ 
					result = webRep.getMessage();				
				}
			} else { 
			    System.out.println(conn.getResponseMessage()); 
			}

		} 
		 catch (MalformedURLException e)
		{ 
			e.printStackTrace(); 
			result = "E_SERVER_NOT_AVAILABLE";
		} catch (IOException e) { 
			e.printStackTrace(); 
			result = "E_SERVER_NOT_AVAILABLE";
		} catch (NoSuchAlgorithmException e) { 
			result = "E_SERVER_NOT_AVAILABLE";
		} catch (KeyManagementException e) { 
			result = "E_SERVER_NOT_AVAILABLE";
		} finally {
			// Releases the connection on every path, including after an exception.
			if (conn != null) {
				conn.disconnect();
			}
		}
		
	return result;

	}

}
