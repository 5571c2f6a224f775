/*
 * Downloads either a book file or a cover image in the background and records the outcome on the
 * Book model. For a book (listener set), doInBackground first asks the store's GetDownloadUrl
 * endpoint for a link, re-authenticating once if the token has expired or the credentials are
 * rejected. downloadFile then streams that link to disk, picking an .acsm, .epub or .pdf path from
 * the response Content-Type and saving the book's DRM and PDF flags. For an image (no listener),
 * the book's own URL is fetched into the constructor's file name. onPostExecute stores the
 * resulting path on the book, saves it and reports to the listener.
 */
package com.calvirio.lecture.tasks;

import android.os.AsyncTask;
import android.util.Log;

import com.bugsense.trace.BugSenseHandler;
import com.google.gson.Gson;
import com.calvirio.lecture.Security.TLSSocketFactory;
import com.calvirio.lecture.database.models.Book;
import com.calvirio.lecture.globals.Constants;
import com.calvirio.lecture.globals.RBGlobal;
import com.calvirio.lecture.listeners.OnFreeBookListener;
import com.calvirio.lecture.managers.ServerManager;
import com.calvirio.lecture.persistent.Persistent;
import com.calvirio.lecture.utils.parse.BookURLRequest;
import com.calvirio.lecture.utils.parse.BookURLResponse;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.security.NoSuchAlgorithmException;

import javax.net.ssl.HttpsURLConnection;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicHeader;
import org.apache.http.util.EntityUtils;

public class DownloaderTask extends AsyncTask<String, Void, String> 
{
    /**
     * Type tags. downloadFile compares type against IMAGE_TYPE so that images pass with any
     * Content-Type, while books must come back as ACSM, octet-stream, EPUB or PDF.
     */
    public final static String BOOK_TYPE = "BOOK_TYPE";
    public final static String IMAGE_TYPE = "IMAGE_TYPE";
    
    /**
     * Target path for image downloads. For books, downloadFile replaces it with a path built from
     * the book ID and the Content-Type, so this value is written to only when type is IMAGE_TYPE
     * and no book type matched.
     */
    private final String fileName; 
    private final String type;
    /**
     * Whether this is set selects book mode in doInBackground and onPostExecute; null means an
     * image download.
     */
    private OnFreeBookListener listener;
    private final Book book;
    /**
     * Becomes true only at the end of a successful onPostExecute and stays false after any error
     * result.
     */
    private boolean finish;

    public DownloaderTask(String type, String fileName, Book book, OnFreeBookListener listener)
    {
        super();

        this.fileName = fileName;
        this.book = book;
        this.listener = listener;
        this.finish = false;
        this.type = type;
        
    }
    /**
     * Sends a HEAD request and, when the answer is a redirect, repeats it against the Location
     * header. For example, a 302 pointing at a second URL leads to a second HEAD there, and that
     * response's Content-Type is returned. A response without the header gives null.
     */
    public static String getContentType(String urlString) throws IOException 
    {
        URL url = new URL(urlString);
        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        connection.setRequestMethod("HEAD");

        String contenType;
        int responseCode = connection.getResponseCode();

        if (isRedirect(responseCode)) 
        {
            String newUrl = connection.getHeaderField("Location");
            contenType = getContentType(newUrl);
        } 
        else 
        {
            contenType = connection.getContentType();
        }
        return contenType;
    }

    /**
     * Only 301, 302 and 303 count as redirects; 200 and every other code, including 307, return
     * false.
     */
    protected static boolean isRedirect(int responseCode) 
    {
        if (responseCode != HttpURLConnection.HTTP_OK) 
        {
            if (responseCode == HttpURLConnection.HTTP_MOVED_TEMP
                    || responseCode == HttpURLConnection.HTTP_MOVED_PERM
                    || responseCode == HttpURLConnection.HTTP_SEE_OTHER) 
            {
                return true;
            }
        }
        return false;
    }
    
    /**
     * Streams stringURL to disk and returns a ServerManager result code, or the exception text for
     * I/O failures, which onPostExecute hands to the listener's error callback. Before any byte is
     * written it saves the book's DRM-free and PDF flags, which onPostExecute later reads to
     * choose the stored path.
     */
    private String downloadFile(String stringURL, String fileName, Book book)
    {
        String sRet;
        String strRep = "";
        int FileSize;
        InputStream input = null;
        FileOutputStream fileOutput = null;
        int downloadedSize = 0;
        
        Log.d("READBOOKS", "\n\n**********************\nDownload File\n**********************\n\n");
        HttpURLConnection connection = null;
        
        try
        {
        	TLSSocketFactory sslSocketFactory = new TLSSocketFactory();
            URL urlCon = new URL(stringURL);
            
            // The test is a substring match anywhere in the URL, not only on the scheme; matching
            // URLs get the custom TLS socket factory, others the platform default.
            if(stringURL.contains("https"))
            {
            	HttpsURLConnection connectionhttps = null;
            	connectionhttps = (HttpsURLConnection)urlCon.openConnection();
            	connectionhttps.setSSLSocketFactory(sslSocketFactory);	
                connection = connectionhttps;
                
            }
            else
            {
                connection = (HttpURLConnection) urlCon.openConnection();
                
            }
            
            // Reading the content type opens the connection, so the file kind is known before the
            // body is read, and the header alone decides the destination path and the saved flags.
            strRep = connection.getContentType();
            
            // Octet-stream is grouped with ACSM, so an unlabelled binary response is stored as an
            // .acsm and the book is marked as not DRM-free.
            if(strRep.contains("application/vnd.adobe.adept+xml") || strRep.contains("application/octet-stream"))
            {
                Log.d("READBOOKS", "\n\n**********************\nDownload File - ACSM\n**********************\n\n");
                fileName = Constants.ACSM_PATH + "/" + String.valueOf(book.getBookID()) + ".acsm";
                book.setIsDRMFree(false);
                book.save();
            }
            else if(strRep.contains("application/epub+zip"))
            {
                Log.d("READBOOKS", "\n\n**********************\nDownload File - EPUB\n**********************\n\n");
                fileName = Constants.BOOK_PATH + "/" + String.valueOf(book.getBookID()) + ".epub";
                book.setIsDRMFree(true);
                book.setIsPDF(false);
                book.save();
            }
            else if(strRep.contains("application/pdf"))
            {
                Log.d("READBOOKS", "\n\n**********************\nDownload File - PDF\n**********************\n\n");
                fileName = Constants.BOOK_PATH + "/" + String.valueOf(book.getBookID()) + ".pdf";
                book.setIsDRMFree(true);
                book.setIsPDF(true);
                book.save();
            }
            else if(type != IMAGE_TYPE)
            {
                Log.d("READBOOKS", "\n\n**********************\nDownload File - ERROR - Bad Content Type:" + strRep + "\n**********************\n\n");
                return ServerManager.ERROR_CONTENT_TYPE_RESULT;
            }
            
            // getContentLength gives -1 when the server sends no length; the value is only used in
            // the progress log.
            FileSize = connection.getContentLength();
            input = connection.getInputStream();
            fileOutput = new FileOutputStream(fileName);
            int bufferLength = 0;

            // 1 MiB buffer. read returns -1 at end of stream, and the loop also stops on 0.
            byte[] buffer = new byte[1024*1024];
            while ((bufferLength = input.read(buffer)) > 0)
            {      
                fileOutput.write(buffer, 0, bufferLength);
                downloadedSize += bufferLength;
                // Example: after two full reads of a 3,000,000-byte file this logs
                // "updateProgress(2097152,3000000)".
                Log.d("READBOOKS", "updateProgress(" + downloadedSize + "," + FileSize + ")");
            }

            fileOutput.close();
            input.close();
                
            // Success is reported only after the whole body has been written and both streams
            // closed.
            sRet = ServerManager.SUCCESS_RESULT;
        }
        catch (MalformedURLException ex)
        {
            Log.d("READBOOKS", "\n\n**********************\nDownload File - ERROR\n**********************\n\n");
            Log.d("ERROR", "Downloader - downloadFile - MalformedURLException - error : " + ex.toString());
            BugSenseHandler.sendException(ex);
            sRet = ServerManager.ERROR_HOST_EXCEPTION_RESULT;
        }
        catch (IOException ex)
        {
            Log.d("READBOOKS", "\n\n**********************\nDownload File - ERROR\n**********************\n\n");
            Log.d("ERROR", "Downloader - downloadFile - error : " + ex.toString());
            BugSenseHandler.sendException(ex);
            // The exception text itself becomes the result, so it never equals SUCCESS_RESULT and
            // reaches onErrorWithParams.
            sRet = ex.toString();
        }
        catch (NoSuchAlgorithmException ex)
        {
           
            ex.printStackTrace();
            sRet = ServerManager.ERROR_RESULT;
        }
        catch (Exception ex)
        {
            Log.d("ERROR", "Downloader - downloadFile - error : " + ex.toString());
            sRet = ServerManager.ERROR_RESULT;
        }
        finally
        {
        	// Runs on success, on the early content-type return and after every caught exception.
        	// Close failures are ignored so the result chosen above is kept.
        	if(connection!=null)
        	{
        		connection.disconnect();
        	}
        	if(fileOutput!=null)
        	{
        		try
        		{
        			fileOutput.close();
        		}
        		catch (IOException e)
        		{
        		}
        	}
        	if(input!=null)
        	{
        		try
        		{
        			input.close();
        		}
        		catch (IOException e)
        		{
        		}
        	}
        }
        
        return sRet;
    }
   
    /**
     * Routes by content type like downloadFile, but the request is a GET through Apache
     * HttpClient. Images are read through a separate URL stream rather than the GET entity.
     */
    private String downloadFileOld(String stringURL, String fileName, Book book)
    {
        String strRep = "";
        int FileSize;
        InputStream content;
        HttpEntity entity;
        int downloadedSize = 0;
       
        HttpClient client = new DefaultHttpClient();
        
        Log.d("READBOOKS", "\n\n**********************\nDownload File\n**********************\n\n");
        String result = "";
        
        try 
        {
            client = new DefaultHttpClient();
            HttpGet request = new HttpGet(stringURL);

            HttpResponse response;
            try 
            {
                response = client.execute(request);
                entity = response.getEntity();
                // Any exception from the request, or a response without a Content-Type header,
                // returns ERROR_RESULT at once.
                strRep = response.getEntity().getContentType().getValue();
            } 
            catch (Exception ex) 
            {
                Log.d("ERROR", "Downloader - downloadFile - error : " + ex.toString());
                client.getConnectionManager().shutdown();
                return ServerManager.ERROR_RESULT;
            }
            
            if(strRep.contains("application/vnd.adobe.adept+xml") || strRep.contains("content-type:application/octet-stream"))
            {
                Log.d("READBOOKS", "\n\n**********************\nDownload File - ACSM\n**********************\n\n");
                fileName = Constants.ACSM_PATH + "/" + String.valueOf(book.getBookID()) + ".acsm";
                book.setIsDRMFree(false);
                book.save();
            }
            else if(strRep.contains("application/epub+zip"))
            {
                Log.d("READBOOKS", "\n\n**********************\nDownload File - EPUB\n**********************\n\n");
                fileName = Constants.BOOK_PATH + "/" + String.valueOf(book.getBookID()) + ".epub";
                book.setIsDRMFree(true);
                book.setIsPDF(false);
                book.save();
            }
            else if(strRep.contains("application/pdf"))
            {
                Log.d("READBOOKS", "\n\n**********************\nDownload File - PDF\n**********************\n\n");
                fileName = Constants.BOOK_PATH + "/" + String.valueOf(book.getBookID()) + ".pdf";
                book.setIsDRMFree(true);
                book.setIsPDF(true);
                book.save();
            }
            else if(type != IMAGE_TYPE)
            {
                Log.d("READBOOKS", "\n\n**********************\nDownload File - ERROR - Bad Content Type:" + strRep + "\n**********************\n\n");
                return ServerManager.ERROR_CONTENT_TYPE_RESULT;
            }
            
            // A response without an entity returns ERROR_RESULT.
            if (entity != null) 
            {
                if(type == IMAGE_TYPE)
                {
                    URL url = new URL(stringURL);
                    url.openConnection();

                    FileSize = url.openConnection().getContentLength();
                    content = url.openStream();
                }
                else
                {
                    FileSize = (int) response.getEntity().getContentLength();
                    content = response.getEntity().getContent();
                }
                
                FileOutputStream fileOutput = new FileOutputStream(fileName);
                int bufferLength = 0;
                
                byte[] buffer = new byte[1024*1024];
                while ((bufferLength = content.read(buffer)) > 0)
                {
                    fileOutput.write(buffer, 0, bufferLength);
                    downloadedSize += bufferLength;
                    Log.d("READBOOKS", "updateProgress(" + downloadedSize + "," + FileSize + ")");
                }
                
                fileOutput.close();
                client.getConnectionManager().shutdown();
                
                return ServerManager.SUCCESS_RESULT;

            } 
            else 
            {
                client.getConnectionManager().shutdown();
                return ServerManager.ERROR_RESULT;
            }
        }
        catch (MalformedURLException ex)
        {
            Log.d("READBOOKS", "\n\n**********************\nDownload File - ERROR\n**********************\n\n");
            Log.d("ERROR", "Downloader - downloadFile - MalformedURLException - error : " + ex.toString());
            BugSenseHandler.sendException(ex);
            client.getConnectionManager().shutdown();
            result = ServerManager.ERROR_HOST_EXCEPTION_RESULT;
        }
        catch (IOException ex)
        {
            Log.d("READBOOKS", "\n\n**********************\nDownload File - ERROR\n**********************\n\n");
            Log.d("ERROR", "Downloader - downloadFile - error : " + ex.toString());
            BugSenseHandler.sendException(ex);
            client.getConnectionManager().shutdown();
            result = ex.toString();
        }
        
        // result is set only in the catch blocks; every success or error inside the try returns
        // directly.
        return result;
    }
    
    /**
     * HttpClient variant of the download-URL request. It returns the URL when the body's
     * statusCode is 0 and "E_TOKEN_EXPIRED" for 302. Any other code, or any exception, which is
     * only logged, leaves the result null.
     */
    public static String getBookURLOLD(Book book) 
    {
        Log.d("READBOOKS", "\n\n**********************\nGet Book URL\n**********************\n\n");
        HttpClient httpClient = new DefaultHttpClient();
        HttpResponse response = null;
        String json;
        String URLString = null;
        BookURLResponse webRep;

        Gson gson = new Gson();
        
        // Authenticates with the first stored account only when no token is cached; the request
        // below reads RBGlobal.TOKEN after this step.
        if(RBGlobal.TOKEN == null)
        {
            String strAuth = AuthenticateTask.authenticate(Persistent.getAdobeId(0), Persistent.getAdobePassword(0));
            if(!strAuth.equalsIgnoreCase(ServerManager.SUCCESS_RESULT))
            {
                if(strAuth.equalsIgnoreCase("E_WRONG_CREDENTIALS"))
                    URLString = "E_WRONG_CREDENTIALS";
                else
                    URLString = ServerManager.ERROR_RESULT;
                return URLString;
            }
        }

        json = gson.toJson(new BookURLRequest(RBGlobal.TOKEN, book.getBookID()));

        HttpPost httpPost = new HttpPost("https://transaction.store.example/Mobile/GetDownloadUrl");
        httpPost.addHeader(new BasicHeader("Content-Type", "application/json"));
        try 
        {
            StringEntity se = null;
            se = new StringEntity(json);
            httpPost.setEntity(se);

            response = httpClient.execute(httpPost);
            HttpEntity resEntity = response.getEntity();
            String strRep = EntityUtils.toString(resEntity);

            webRep = gson.fromJson(strRep, BookURLResponse.class);
            if(webRep.getStatusCode() == 0) // OK
            {
                URLString = webRep.getURL();
            }
            else if(webRep.getStatusCode() == 302) // token expired
            {
                URLString = "E_TOKEN_EXPIRED";
            }
        } 
        catch (Exception ex) 
        {
            Log.d("ERROR", "Downloader - getBookURL - error : " + ex.toString());
            BugSenseHandler.sendException(ex);
        } 
        finally 
        {
            httpClient.getConnectionManager().shutdown();
        }

        return URLString;
    }
    
    
    
    /**
     * Posts the token and book ID as JSON and returns one of: the download URL when the body's
     * statusCode is 0; "E_TOKEN_EXPIRED" when it is 302; "E_WRONG_CREDENTIALS" or ERROR_RESULT
     * when authentication fails; "E_SERVER_NOT_AVAILABLE" on I/O errors; null for any other HTTP
     * status or statusCode.
     */
    public static String getBookURL(Book book) 
    {	
        Log.d("READBOOKS", "\n\n**********************\nGet Book URL\n**********************\n\n");
        String URLString = null;
        BookURLResponse webRep;
        Gson gson = new Gson();
        HttpURLConnection connection = null;
        
        try
        {
	        	// A missing token triggers a login with the first stored account; a login failure
	        	// returns before any request is sent.
	        	if(RBGlobal.TOKEN == null)
	        	{
	        	    String strAuth = AuthenticateTask.authenticate(Persistent.getAdobeId(0), Persistent.getAdobePassword(0));
	        	    if(!strAuth.equalsIgnoreCase(ServerManager.SUCCESS_RESULT))
	        	    {
	        	    	if(strAuth.equalsIgnoreCase("E_WRONG_CREDENTIALS"))
	        	    		URLString = "E_WRONG_CREDENTIALS";
	        	    	else
	        	    		URLString = ServerManager.ERROR_RESULT;
	        	    	
	        	        return URLString;
	        	    }
	        	}	      
	        	
	        	String json = gson.toJson(new BookURLRequest(RBGlobal.TOKEN, book.getBookID()));
	        	URL url = new URL("https://transaction.store.example/Mobile/GetDownloadUrl");
	        	
	        	// The cast relies on the fixed https address. This connection keeps the default
	        	// socket factory, unlike downloadFile.
	        	connection = (HttpsURLConnection)url.openConnection();
		        connection.setDoOutput(true);
		        connection.setDoInput(true);
		        // Redirects are not followed, so a 3xx answer is not 200 and yields null.
		        connection.setInstanceFollowRedirects(false);
		        connection.setRequestMethod("POST");
		        connection.setRequestProperty("Content-Type", "application/json");     
		        connection.setRequestProperty("Content-Length", "" + Integer.toString(json.getBytes().length));
		        connection.setUseCaches (false);
		        
		        // Opening the output stream starts the request. The body must be fully written and
		        // closed before getResponseCode reads the reply.
		        DataOutputStream wr = new DataOutputStream(connection.getOutputStream());
		        wr.writeBytes(json);
		        wr.flush();
		        wr.close();
		        
		       
		        //Get Response    
		        StringBuilder sb = new StringBuilder(); 
	
		        // Only HTTP 200 bodies are parsed; any other status leaves URLString null.
		        if(connection.getResponseCode()== HttpsURLConnection.HTTP_OK)
		        {
		        	String line;
			        BufferedReader br = new BufferedReader(
			               new InputStreamReader(connection.getInputStream(),"utf-8"));
			        // Lines are rejoined with "\n" so Gson receives the body as sent, apart from
			        // line endings.
			        while ((line = br.readLine()) != null)
			        { 		            		
			            sb.append(line+"\n");  
			            
			        }
			        
			        br.close();
			        System.out.println(""+sb.toString());
			        
			        	        
			        webRep = gson.fromJson(sb.toString(), BookURLResponse.class);
			        // statusCode is the service's own code inside the JSON body, separate from the
			        // HTTP status; 302 here marks an expired token.
			        if(webRep.getStatusCode() == 0) // OK
			        {
			        		
			            URLString = webRep.getURL();
					}
					else if(webRep.getStatusCode() == 302) // token expired
					{
				        URLString = "E_TOKEN_EXPIRED";
					}
		        }

        }
        catch (MalformedURLException e)
        {
            e.printStackTrace();
            // MalformedURLException is a subtype of IOException and is caught first; both map to
            // "E_SERVER_NOT_AVAILABLE".
            URLString = "E_SERVER_NOT_AVAILABLE";
        } 
        catch (IOException e) 
        {
            e.printStackTrace();
            URLString = "E_SERVER_NOT_AVAILABLE";
        }
        
        finally
        {
        	
        	if(connection!=null)
        	{  		
        			connection.disconnect();
        			
        	}
        }
        

        return URLString;
    }


   @Override
    protected String doInBackground(String... params) 
    {
        String result = "";
        
        Thread.currentThread().setName("Downloader");
        
        try
        {
            String stringURL;
            if(listener != null) // We need to download Book
            {
                stringURL = getBookURL(book);
                // Example: the first call returns "E_TOKEN_EXPIRED", so authenticate runs and, if
                // it succeeds, getBookURL runs once more, with its answer used as is even if it
                // fails again. A failed re-authentication returns "E_WRONG_CREDENTIALS" or
                // ERROR_RESULT without downloading.
                if(stringURL != null && (stringURL.contentEquals("E_TOKEN_EXPIRED") || stringURL.contentEquals("E_WRONG_CREDENTIALS")))
                {
                    String strAuth = AuthenticateTask.authenticate(Persistent.getAdobeId(0), Persistent.getAdobePassword(0));
                    if(!strAuth.equalsIgnoreCase(ServerManager.SUCCESS_RESULT))
                    {
                        if(strAuth.contentEquals("E_WRONG_CREDENTIALS"))
                            result = "E_WRONG_CREDENTIALS";
                        else
                            result = ServerManager.ERROR_RESULT;
                            
                        return result;
                    }
               
                    stringURL = getBookURL(book);
                }
            }
            else
            {
                // Image mode downloads the book's stored URL directly and needs no token.
                stringURL = book.getUrlPath(); //Image
            }

            // A null URL skips the download and leaves result empty, which onPostExecute treats as
            // an error.
            if(stringURL != null)
            {       
                result = downloadFile(stringURL, fileName, book);
    
            }
        } 
        catch (Exception e) 
        {
            // Unexpected runtime failures, such as those from the book model, become ERROR_RESULT
            // and are also sent to BugSense.
            Log.d("ERROR", "Downloader - doInBackground - error : " + e.toString());
            result = ServerManager.ERROR_RESULT;
            BugSenseHandler.sendException(e);
        }
        
        return result;
    }
   
   @Override
    protected void onPostExecute(String result) 
    {
        
        if (!result.equalsIgnoreCase(ServerManager.SUCCESS_RESULT)) 
        {
            if(listener != null)
            {
                listener.onErrorWithParams(book, result);
            }
            super.onPostExecute(result);
        } 
        else 
        {
            if(book != null)
            {
                if(listener != null)
                {
                    // downloadFile saved these flags from the Content-Type, so the extension
                    // chosen here matches the file written. Example: book 42 served as
                    // application/pdf was written to BOOK_PATH/42.pdf and gets that path here.
                    if(book.isDRMFree())
                    {
                        if(book.isPDF())
                            book.setBookPath(Constants.BOOK_PATH + "/" + String.valueOf(book.getBookID()) + ".pdf", false);
                        else
                            book.setBookPath(Constants.BOOK_PATH + "/" + String.valueOf(book.getBookID()) + ".epub", false);
                        // The downloading flag is cleared only for DRM-free files; the ACSM branch
                        // only records the .acsm path.
                        book.setIsDownloading(false);
                    }
                    else
                    {
                        book.setAcsmPath(Constants.ACSM_PATH + "/" + String.valueOf(book.getBookID()) + ".acsm");
                    }
                    Log.d("READBOOKS", "\n\n**********************\nDownloader - BOOK - Set Path\n**********************\n\n");
                }
                else
                {
                    Log.d("READBOOKS", "\n\n**********************\nDownloader - Image - Set Path\n**********************\n\n");
                    // An image path is recorded only when getStringImagePath names a file that now
                    // exists on disk.
                    String path = book.getStringImagePath();
                    if(path != "")
                    {
                        File file = new File(path);
                        if(file.exists())
                            book.setImagePath(path);
                    }
                }
            }
            
            // Saves the updated paths in both modes before notifying the listener, then marks the
            // task finished.
            book.save();
            if(this.listener != null)
                listener.onSuccessWithParams(book);
            
            finish = true;
            super.onPostExecute(result);
        }
    }
    
    /**
     * Replacing the listener also switches between book and image mode, so it has to be set before
     * the task executes.
     */
    public void setListener(OnFreeBookListener listener)
    {
        this.listener = listener;
    }

    /**
     * Lets callers poll for completion; it reads false both while running and after a failure.
     */
    public boolean isFinish() {
        return this.finish;
    }

    public enum ConnectionResult
    {
        OK,
        ERROR;
    }
}
