/*
 * Activates the app for a username and password on a background thread and reports to an
 * OnActivateListener. doInBackground calls activate, which POSTs the credentials as JSON over
 * HTTPS through TLSSocketFactory, parses an ActivationResponse, stores the token in RBGlobal.TOKEN
 * and keeps the returned username and password in fields. onPostExecute then runs on the main
 * thread and passes those fields to onSuccess, or the result string to onError.
 * activateWithHttpClient and getNewHttpClient build the same request with Apache HttpClient;
 * doInBackground does not call them.
 */
package com.calvirio.lecture.tasks;

import android.os.AsyncTask;
import android.util.Log;

import com.bugsense.trace.BugSenseHandler;
import com.google.gson.Gson;
import com.calvirio.lecture.Security.TLSSocketFactory;
import com.calvirio.lecture.globals.RBGlobal;
import com.calvirio.lecture.listeners.OnActivateListener;
import com.calvirio.lecture.managers.ServerManager;
import com.calvirio.lecture.utils.parse.ActivationResponse;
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

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpVersion;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.message.BasicHeader;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;
import org.apache.http.util.EntityUtils;

public class ActivationTask extends AsyncTask<String, Void, String>
{
	private String userInfo;
	private String passwordInfo;
	/**
	 * Written by activate on the background thread and read in onPostExecute; they stay null
	 * unless the server returned status code 0.
	 */
	private String ResultUser;
	private String ResultPassword;
	
	private OnActivateListener listener;

	public ActivationTask(String userInfo, String passwordInfo, OnActivateListener listener)
	{
		this.userInfo = userInfo;
		this.passwordInfo = passwordInfo;
		this.listener = listener;
	}

	/**
	 * The urls argument is ignored; credentials come from the constructor.
	 */
	protected String doInBackground(String... urls)
	{
		Thread.currentThread().setName("Authenticate");
		return activate(userInfo, passwordInfo);
	}

	protected void onPostExecute(String result)
	{
		if (result.equalsIgnoreCase(ServerManager.SUCCESS_RESULT))
		{
			listener.onSuccess(ResultUser, ResultPassword);
		}
		else
		{
			// activate() already maps IOExceptions to E_SERVER_NOT_AVAILABLE. This catches results
			// built from exception text instead, such as the ex.toString() returned by activateWithHttpClient.
			if (result.contains("UnknownHostException"))result = "E_SERVER_NOT_AVAILABLE";
			listener.onError(result);
		}
		
		super.onPostExecute(result);
	}
	
	
	public String activate(String userInfo, String passwordInfo)
	{
		// Stays "" when the server answers with a non-200 code: for example a 500 reply only
		// prints the response message, and the listener gets onError("").
		String result = "";
		HttpsURLConnection conn = null;
		
		try {
			// Its constructor is the source of the NoSuchAlgorithmException and
			// KeyManagementException caught below.
			TLSSocketFactory tf = new TLSSocketFactory();
		    
			// Agreate the request
			Gson gson = new Gson();
			String encoded = gson.toJson(new User(userInfo, passwordInfo));
			

			// Define the connection parameter
			URL url = new URL("https://transaction.bookshop.example/ShopMobile/ActivateApplication"); // hardcoded url
			conn = (HttpsURLConnection) url.openConnection();        
			           
			conn.setDoOutput(true);
			conn.setDoInput(true);
			// Redirects are not followed, so a 3xx reply takes the non-OK branch and yields "".
			conn.setInstanceFollowRedirects(false); 
			conn.setRequestMethod("POST"); 
			conn.setRequestProperty("Content-Type", "application/json"); 
			conn.setSSLSocketFactory(tf); 
			// Length is the UTF-8 byte count, not the character count: "é" is one character but
			// two bytes.
			conn.setRequestProperty("Content-Length", "" + Integer.toString(encoded.getBytes("UTF-8").length));
			conn.setUseCaches (false);
			
			// send the request
			DataOutputStream wr = new DataOutputStream(conn.getOutputStream());
			wr.write(encoded.getBytes("UTF-8"));
			wr.flush();
			wr.close();
			
			StringBuilder sb = new StringBuilder();
			// Waits for the server's reply after the body has been written and the stream closed.
			int HttpResult = conn.getResponseCode(); 
			if (HttpResult == HttpURLConnection.HTTP_OK) 
			{ 
				BufferedReader br = new BufferedReader( 
				new InputStreamReader(conn.getInputStream(), "utf-8")); 
				String line = null; 
				while ((line = br.readLine()) != null)
				{                   
					// Lines are rejoined with newlines; JSON parsing ignores that whitespace.
					sb.append(line + "\n"); 
				} 
			    br.close(); 
			    ActivationResponse webRep = gson.fromJson(sb.toString(), ActivationResponse.class); 
				// Status code 0 means activation succeeded; the token is stored globally for later
				// requests.
				if (webRep.getStatusCode() == 0)
				{ 
					RBGlobal.TOKEN = webRep.getToken(); 
					result = ServerManager.SUCCESS_RESULT; 
					ResultUser = webRep.getResult().getUsername(); 
					ResultPassword = webRep.getResult().getPassword(); 
				}
				else if (webRep.getStatusMessage().equalsIgnoreCase("E_WRONG_CREDENTIALS"))
				{ 
					result = "E_WRONG_CREDENTIALS"; 
				} 
				else
				{ 
					// Any other failure passes the server's own message text to the listener.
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
			// Runs on every path so the connection is released even after an exception.
			if (conn != null) {
				conn.disconnect();
			}
		}
		
	return result;

	}
	
	
	/**
	 * Builds an HttpClient speaking HTTP/1.1 with UTF-8 content, with http on port 80 and https on
	 * 443 behind a thread-safe connection manager. If any setup step throws, it falls back to a
	 * default DefaultHttpClient.
	 */
	public HttpClient getNewHttpClient()
	{
		DefaultHttpClient client;
	    try
	    {        
	    	SSLSocketFactory sf = SSLSocketFactory.getSocketFactory();
	    	// Uses browser-compatible hostname matching for https connections.
	    	sf.setHostnameVerifier(SSLSocketFactory.BROWSER_COMPATIBLE_HOSTNAME_VERIFIER);

	    	HttpParams params = new BasicHttpParams();
	    	HttpProtocolParams.setVersion(params, HttpVersion.HTTP_1_1);
	    	HttpProtocolParams.setContentCharset(params, "UTF-8");

	    	SchemeRegistry registry = new SchemeRegistry();
	    	registry.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));
	    	registry.register(new Scheme("https", sf, 443));

	    	ClientConnectionManager ccm = new ThreadSafeClientConnManager(params, registry);

	    	client = new DefaultHttpClient(ccm, params);
	    }
	    catch (Exception e)
	    {
	    	client = new DefaultHttpClient();
	    }
	    return client;
	}

	/**
	 * Same exchange as activate, but it checks credentials locally first and turns any exception
	 * into its toString() text instead of a fixed code.
	 */
	public String activateWithHttpClient(String userInfo, String passwordInfo)
	{
		String result = "";

		//Agreate the request
    	Gson gson = new Gson();
    	String encoded = gson.toJson(new User(userInfo, passwordInfo));

		// A null or empty username or password returns E_WRONG_CREDENTIALS without touching the
		// network.
		if ((userInfo != null) && 
			(passwordInfo != null) && 
			(!userInfo.equalsIgnoreCase("")) &&
			(!passwordInfo.equalsIgnoreCase("")))
		{
			HttpClient httpClient = getNewHttpClient();
			
			HttpPost request = new HttpPost("https://transaction.bookshop.example/ShopMobile/ActivateApplication");
			
	        Header header = new BasicHeader("Content-Type", "application/json");
	        request.addHeader(header);

	        try
	        {
	        	// getBytes() here uses the platform default charset, unlike activate's explicit
	        	// UTF-8.
	        	HttpEntity reqEntity = new ByteArrayEntity(encoded.getBytes());
        		request.setEntity(reqEntity);	
	        	
	            HttpResponse response = httpClient.execute(request);
	            // The body is read whatever the HTTP status; a non-JSON error body makes parsing
	            // throw and lands in the catch.
	            String strRep = EntityUtils.toString(response.getEntity());
	            
	            ActivationResponse webRep = gson.fromJson(strRep, ActivationResponse.class); //Parse the JSON response

				//Treat the webResponse
		        if (webRep.getStatusCode() == 0)
		        {
		        	RBGlobal.TOKEN = webRep.getToken();
		            result = ServerManager.SUCCESS_RESULT;
		            ResultUser = webRep.getResult().getUsername();
		            ResultPassword = webRep.getResult().getPassword();
		        }
		        else
		        {
		            if (webRep.getStatusMessage().equalsIgnoreCase("E_WRONG_CREDENTIALS"))
		            {
		            	result = "E_WRONG_CREDENTIALS";
		            }
		            else
		            {
		            	result = webRep.getMessage();
		            }

		        }
			}
	        catch (Exception ex)
	        {
	        	// For example, a DNS failure gives text starting "java.net.UnknownHostException",
	        	// which onPostExecute rewrites to E_SERVER_NOT_AVAILABLE.
	        	result = ex.toString();
	        	Log.d("ERROR", "Authenticate - authenticate - Exception - error : " + ex.toString());
	    		BugSenseHandler.sendException(ex);
	        }
	        finally 
	        {
	            // When HttpClient instance is no longer needed,
	            // shut down the connection manager to ensure
	            // immediate deallocation of all system resources
	            httpClient.getConnectionManager().shutdown();          
	        }
		}
        else
        {   
        	Log.d("LIBRARY_APP", "\n\n**********************\nauthenticate() - CREDENTIALS - ERROR\n**********************\n\n");
        	result = "E_WRONG_CREDENTIALS";
        }
		
		return result;
	}
}
