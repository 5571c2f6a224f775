package com.calvirio.lecture.tasks;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import com.bugsense.trace.BugSenseHandler;
import com.google.gson.Gson;
import com.calvirio.lecture.database.models.Book;
import com.calvirio.lecture.database.repo.RepoManager;
import com.calvirio.lecture.peldevo.reader.StorageUtil;
import com.calvirio.lecture.globals.RBGlobal;
import com.calvirio.lecture.listeners.OnServerTaskListener;
import com.calvirio.lecture.managers.ServerManager;
import com.calvirio.lecture.persistent.Persistent;
import com.calvirio.lecture.utils.ScanUtility;
import com.calvirio.lecture.utils.parse.SyncBookResponse;
import com.calvirio.lecture.utils.parse.SyncRequest;

import java.io.File;
import java.util.List;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicHeader;
import org.apache.http.util.EntityUtils;

/**
 * Runs one synchronization off the UI thread, then reports the result code to the listener on the
 * UI thread.
 */
public class  SynchroTask extends AsyncTask<String, Void, String> {
	// ////////////
	// Attributes
	// ////////////
	private final OnServerTaskListener listener;
	private final Header header = new BasicHeader("Content-Type",
			"application/json");
	private final Context context;
	// ///////
	// Constructor
	// ///////
	public SynchroTask(OnServerTaskListener _listener, Context _context) {
		this.listener = _listener;
		this.context = _context;
	}

	// ///////////
	// Methods
	// ///////////
	/**
	 * Call the synchro authentication method. If TOKEN is null, the method call the 
	 * Authenticate task and authenticate with the loggued credential. 
	 * @param params
	 * @return String: result synchronization or authentication 
	 */
	@Override
	protected String doInBackground(String... params) {
		String result="";
		Thread.currentThread().setName("Synchro");
		// Without a token, sign in first with the stored credentials of account 0. Synchronization
		// runs only if that succeeds; other results pass through as the error code.
		if(RBGlobal.TOKEN==null || RBGlobal.TOKEN.length()==0){
			result=AuthenticateTask.authenticate(Persistent.getAdobeId(0),Persistent.getAdobePassword(0));
			if (result.equalsIgnoreCase(ServerManager.SUCCESS_RESULT))
			{
				result = synchronization();
			}
				else if (result.equalsIgnoreCase("E_WRONG_CREDENTIALS")){
					result= "E_WRONG_CREDENTIALS";
				}
				else if (result.equalsIgnoreCase("E_SERVER_NOT_AVAILABLE")){
					result= "E_SERVER_NOT_AVAILABLE";
				}
				else{
					result= ServerManager.ERROR_RESULT;
				}
		}
		else{
			result = synchronization();
			// An expired token is renewed once: re-authenticate, then retry the synchronization a
			// single time. synchronization() also returns E_TOKEN_EXPIRED when the response has no
			// entity, so that case takes this path too.
			if(result.contains("E_TOKEN_EXPIRED")){
				result=AuthenticateTask.authenticate(Persistent.getAdobeId(0),Persistent.getAdobePassword(0));
				if (result.equalsIgnoreCase(ServerManager.SUCCESS_RESULT))
				{
					result = synchronization();
				}
					else if (result.equalsIgnoreCase("E_WRONG_CREDENTIALS")){
						result= "E_WRONG_CREDENTIALS";
					}
					else if (result.equalsIgnoreCase("E_SERVER_NOT_AVAILABLE")){
						result= "E_SERVER_NOT_AVAILABLE";
					}
					else{
						result= ServerManager.ERROR_RESULT;
					}
			}
		}

		//Check if book is missing in device
		ScanUtility scanUtility = new ScanUtility(null,null,null);
		List<File> listOldBook = scanUtility.getKnownBooks();
		StorageUtil util = new StorageUtil(context);
		File dir = util.getBookStorageFolder();
		List<File> listfileBook = scanUtility.getBooksInDirectory(dir);
		for (File file : listOldBook) {
			boolean isFound = false;
			for(int compt = 0; compt < listfileBook.size() && !isFound; compt++) {
				if (listfileBook.get(compt).getName().equals(file.getName())) {
					// Removing the match lets each file on disk answer for at most one known book.
					// Two known books with the same file name need two files.
					listfileBook.remove(compt);
					isFound =true;
				}
			}
			if(!isFound){
				Book book = RepoManager.getInstance().books.getByPath(file.getPath());
				// Only non-synchronizable books whose stored path is null or no longer exists are
				// deleted from the database.
				if (book != null && (book.getBookPath() == null || new File(book.getBookPath()).exists() == false ) && book.getSynchronizable() == false) {
					book.delete();
				}
			}
		}

		return result;
	}

	/**
	 * The post execute launch the action after the synchro task. If the synchro was a success,
	 * it call the DownloadCoversTask for download the covers. If the synchro fail, the method launch the error
	 * callback. 
	 * @param result
	 */
	@Override
	protected void onPostExecute(String result) {
		// A null result is reported to the error callback as an empty code.
		if (result == null)
			result = "";
		// The match is case-insensitive. Covers are downloaded only after a successful
		// synchronization.
		if (result.compareToIgnoreCase("E_SUCCESS") == 0){
			listener.onSuccessWithParams(result);
			DownloadCoversTask dlCoversTask = new DownloadCoversTask();
			dlCoversTask.execute();
		}else{
			listener.onErrorWithParams(result);
		}
	
		super.onPostExecute(result);
	}

	/**
	 * 
	 * @return String the result of the synchronization (error or success code) 
	 */
	private String synchronization() {
		Gson gson = new Gson();
		// Create HttpClient and HttpPost
		HttpClient client = new DefaultHttpClient();

		// This stays the result when the server response has no entity, which makes doInBackground
		// re-authenticate.
		String respondCode = "E_TOKEN_EXPIRED";
		if (RBGlobal.TOKEN == null) {
			respondCode = "E_TOKEN_EXPIRED";

			Log.d("ERROR", "SynchroTask - synchronization - error : " + respondCode);
		} else {
			HttpPost post = new HttpPost(
					"https://transaction.ebookstore.example/LibraryMobile/SyncBooksV2");

			// Prepare the JSON request
			SyncRequest syncRequest ;
			post.addHeader(header);
			try {
				// Captured before the request and sent with it. It is stored as the last sync time
				// only when the result is E_SUCCESS.
				long timeStart = System.currentTimeMillis();
				// Check if the app close the database (so after request server) and no the Global Repository
				if (RepoManager.getInstance() == null && context!= null) {
					// Initialization repository
					RepoManager.initRepo(context);
					// Conversion JAVA objects to JSON
					syncRequest = new SyncRequest(RBGlobal.TOKEN,
							timeStart);
					// With no repository open, the request is still sent. The raw response body is
					// returned unparsed, and no last sync time is stored.
					String json = gson.toJson(syncRequest);
					// Set the entity(body)
					post.setEntity(new ByteArrayEntity(json.getBytes()));
					// Execute the HttpPost
					HttpResponse response = client.execute(post);
					// Convert response to string
					respondCode = EntityUtils.toString(response.getEntity());
				} else {
					syncRequest = new SyncRequest(RBGlobal.TOKEN,
							timeStart);

					String json = gson.toJson(syncRequest);
					// Set the entity
					post.setEntity(new ByteArrayEntity(json.getBytes()));
					// Execute the HttpPost
					HttpResponse response = client.execute(post);
					// Convert response to string
					if (response.getEntity() != null) {
						respondCode = EntityUtils.toString(response.getEntity());

						respondCode = fillDatabase(respondCode,
								RBGlobal.currentBook);
						if (RBGlobal.currentBook != null) {
							// Reload the current book so it reflects what batchSave just wrote.
							RBGlobal.currentBook = RepoManager.getInstance().books.getByID(RBGlobal.currentBook.getBookID());
						}
						if (respondCode
								.compareToIgnoreCase("E_SUCCESS") == 0) {
							Persistent.setLastSync(timeStart);
						}
					}
				}
			} catch (Exception e) {
				respondCode = ServerManager.ERROR_RESULT;
				Log.d("ERROR",
						"SynchroTask - synchronization - Exception - error : "
								+ e.toString());

				// A host lookup failure maps to E_SERVER_NOT_AVAILABLE, the same code
				// doInBackground passes on from authentication.
				if (e.toString().contains("Unable to resolve host")){
					respondCode = "E_SERVER_NOT_AVAILABLE";

				}
				BugSenseHandler.sendException(e);
			}
			// When HttpClient instance is no longer needed, shut down the
			// connection manager to ensure immediate deallocation of all
			// system resources
			client.getConnectionManager().shutdown();
		}
		return respondCode;
	}

	/**
	 * Fill database with the new synchronized book. 
	 * @param respondCode respond request
	 * @param book the current book in the reader if it's reader synchronization.
	 * @return String the result of the synchronization (error or success code)
	 */
	private String fillDatabase(String respondCode, Book book) {
		// While the user is changing, the response is not parsed, and E_SUCCESS is returned
		// without saving anything.
		String reponse = "E_SUCCESS";
		try {
			// Nothing is saved while the user is changing
			if(RBGlobal.changingUser == false) {
				// Conversion JSON objects to JAVA objects
				Gson gson = new Gson();
				SyncBookResponse bookResponse = gson.fromJson(respondCode, SyncBookResponse.class);
				// A non-zero status code returns the server's status message as the result code.
				if (bookResponse.getStatusCode() != 0) {
					reponse = bookResponse.getStatusMessage();
				} else {
					RepoManager repo = RepoManager.getInstance();
					repo.books.batchSave(bookResponse.getBooksResponse(), book);
					Persistent.setNbBookToImport(bookResponse.getNbImport());
					// If the app have close the database
					if (RepoManager.getInstance() == null) {
						reponse = "E_NULL_SESSION";
					}
				}
			}
		} catch (Exception e) {
			Log.d("READBOOKS", e.toString());
			BugSenseHandler.sendException(e);
			// Any failure while parsing or saving, including an unparseable body or a null
			// repository, ends as E_NULL_SESSION.
			reponse = "E_NULL_SESSION";
		}
		return reponse;
	}
}
