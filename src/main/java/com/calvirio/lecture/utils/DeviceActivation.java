package com.calvirio.lecture.utils;

import android.content.Context;
import android.util.Log;

import com.calvirio.lecture.ArchambaultApplication;
import com.calvirio.lecture.database.models.Book;
import com.calvirio.lecture.database.repo.RepoManager;
import com.calvirio.lecture.peldevo.reader.jni.DRMProcessorClient;
import com.calvirio.lecture.peldevo.reader.jni.DRMProcessorClientAdapter;
import com.calvirio.lecture.peldevo.reader.jni.DRMProcessorClientListener;
import com.calvirio.lecture.peldevo.reader.jni.RMActivationRecord;
import com.calvirio.lecture.globals.RBGlobal;
import com.calvirio.lecture.listeners.DeviceActivationListener;
import com.calvirio.lecture.persistent.Persistent;

import java.io.File;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Classe to manage activation or deactivation
 * 
 * 
 */
public class DeviceActivation {
	/**
	 * The context is used only to locate the database file. The listener receives every activation
	 * and deactivation outcome, as well as the loading-popup show and hide calls.
	 */
	private final Context context;
	private final ArchambaultApplication aReader;
	private final DeviceActivationListener listener;

	// Error codes from DRM
	public static String ACT_TOO_MANY_ACTIVATIONS = "ACT_TOO_MANY_ACTIVATIONS";
	public static String E_ADEPT_VENDORID_HTTPERR = "E_ADEPT_VENDORID_HTTPERR";

	// Shared listener receiving the result of an activation
	private final DRMProcessorClientListener drmListener = new DRMProcessorClientAdapter() {
		@Override
		public void onActivationFinished(final Set<String> errorMessage) {
			// The result is handled before this adapter unregisters, so a later activation event
			// from the shared DRMProcessorClient no longer reaches this instance.
			activationFinished(errorMessage);
			DRMProcessorClient.getInstance().unregisterListener(this);
		}
	};

	public DeviceActivation(Context context,
			ArchambaultApplication aReader, DeviceActivationListener listener) {
		super();
		this.listener = listener;
		this.context = context;
		this.aReader = aReader;
	}

	/**
	 * Start the activation of the DRM
	 * 
	 * @param username : Credential provide by the user
	 * @param password : Credential provide by the user
	 * @param authProvider : credential provide by the user
	 */
	public void startActivation(final String username, final String password,
			final String authProvider) {
		// The DRM call is handed to submitRMSDKOperation rather than made here.
		aReader.submitRMSDKOperation(new Runnable() {

			@Override
			public void run() {
				Log.d("READBOOKS","\n\n**********************\n" + "Activation - Start" + "\n**********************\n\n");
				Log.d("READBOOKS","\n\n**********************\n" + "Username : " +  username);
				
				Log.d("READBOOKS","\n\n**********************\n" + "AuthProvider : " +  authProvider);
				Log.d("READBOOKS","\n\n********************************************\n\n");
				// The listener is registered before activateDevice, so a result delivered during
				// or right after the call is not missed.
				DRMProcessorClient.getInstance().registerListener(drmListener);
                DRMProcessorClient.getInstance().activateDevice(username,
                        password, authProvider);
			}
		});
	}

	/**
	 * Start the activation of the DRM For testing purpose
	 * 
	 * @param username : Credential to test
	 * @param password : Credential to test
	 * @param authProvider : credential to test
	 */
	public void startActivationTest(final String username, final String password,
			final String authProvider) {
		aReader.submitRMSDKOperation(new Runnable() {

			@Override
			public void run() {
				Log.d("READBOOKS","\n\n**********************\n" + "Activation - Start - Test"  + "\n**********************\n\n");
				Log.d("READBOOKS","\n\n**********************\n" + "Username : " + username);
				
				Log.d("READBOOKS","\n\n**********************\n" + "AuthProvider : " + authProvider);
				Log.d("READBOOKS","\n\n********************************************\n\n");
				DRMProcessorClient.getInstance().registerListener(drmListener);
                DRMProcessorClient.getInstance().activateDevice(username,
                        password, authProvider);
			}
		});
	}

	/**
	 * Send result of the activation to the listener
	 * @param errorMessages : List of errors
	 */
	private void activationFinished(final Set<String> errorMessages) {
		Log.d("READBOOKS","\n\n**********************\n" + "Activation - Finished" + "\n**********************\n\n");
		// A null set stays null so the branches below can tell "no error set" apart from an empty
		// one.
		Set<String> errorsClone;
		if (errorMessages == null) {
			errorsClone = null;
		} else {
			errorsClone = new HashSet<String>(errorMessages);
		}

		// Success is judged from the activation records that have credentials, not from the error
		// set alone.
		List<RMActivationRecord> activations = DRMProcessorClient
				.getInstance().getActivationsWithCredentials();

		// The loading popup is hidden in every outcome, before the listener hears the result.
		listener.hideLoadingPopup();
		
		if (activations != null && !activations.isEmpty()
				&& (errorMessages == null || errorMessages.isEmpty())) {
			Log.d("READBOOKS","\n\n**********************\n" + "Activation - Finished with success" + "\n**********************\n\n");
			listener.sucessActivation();
		} else if (errorsClone != null) {
			Log.d("READBOOKS","\n\n**********************\n" + "Activation - Finished with error" + "\n**********************\n\n");
			Log.d("READBOOKS","error :" + errorsClone.toString());
			listener.showErrors(errorMessages);
		} else {
			// A null error set with no activation records sends nothing to the listener beyond
			// hiding the popup.
			Log.d("READBOOKS","\n\n**********************\n" + "Activation - Finished with nothing" + "\n**********************\n\n");
		}
	}

	/**
	 * Start the desactivation of the DRM For testing purpose
	 */
	public void startDeactivationTest() {
		// self reaches this DeviceActivation from the nested anonymous classes, where "this" is
		// the adapter.
		final DeviceActivation self = this;
		aReader.submitRMSDKOperation(new Runnable() {

			@Override
			public void run() {
				Log.d("READBOOKS","\n\n**********************\n" + "Activation - Desactivation Test" + "\n**********************\n\n");
				// A fresh listener is used per call and removes itself after the first
				// deactivation result. The errors are ignored, and the listener is told it
				// finished either way.
				DRMProcessorClientListener drmListener = new DRMProcessorClientAdapter() {
					@Override
					public void onDeactivationFinished(Set<String> errorMessage) {
				        DRMProcessorClient.getInstance().unregisterListener(this);
						self.listener.deactivationFinished();
					}
				};
				DRMProcessorClient.getInstance().registerListener(drmListener);

				// Credentials are read from slot 0 of Persistent: the reader login (Adobe id) that
				// startActivation activated.
				String username =  Persistent.getAdobeId(0);
				String password =  Persistent.getAdobePassword(0);
				String providerAuth =  Persistent.getAuthProvider(0);
				
				DRMProcessorClient.getInstance().deactivateDevice(username, providerAuth, password);
			}
		});
	}

	/**
	 * Start the desactivation of the DRM
	 */
	public void startDeactivation() {
		final DeviceActivation self = this;
		aReader.submitRMSDKOperation(new Runnable() {

			@Override
			public void run() {
				Log.d("READBOOKS","\n\n**********************\n" + "Activation - Desactivation" + "\n**********************\n\n");
				// The popup is shown inside the queued work and is hidden at the end of
				// completeDeconnection.
				listener.showLoadingPopup();
				
				DRMProcessorClientListener drmListener = new DRMProcessorClientAdapter() {
					@Override
					public void onDeactivationFinished(final Set<String> errorMessage) {
						// complete desactivation by manually deleting Files (and List in DB)
						self.completeDeconnection();
				        DRMProcessorClient.getInstance().unregisterListener(this);
					}
				};
				DRMProcessorClient.getInstance().registerListener(drmListener);
				
				// The account activated by startActivation: the reader login (Adobe id).
				String username =  Persistent.getAdobeId(0);
				String password =  Persistent.getAdobePassword(0);
				String providerAuth =  Persistent.getAuthProvider(0);
				
				DRMProcessorClient.getInstance().deactivateDevice(username, providerAuth, password);

			}
		});
	}

	/**
	 * private method to manually delete all Files and the List in DB
	 */
	private void completeDeconnection() {
		// The files are deleted using the paths stored in the database, so this loop must run
		// before clearDatabase wipes those paths.
		Log.d("READBOOKS","\n\n**********************\n" + "Activation - Complete Deconnection" + "\n**********************\n\n");
		RBGlobal.currentBook = null;
		RBGlobal.TOKEN = "";
		// Get the collection
		List<Book> books = RepoManager.getInstance().books.getAll();

		// DELETE ALL FILES

		if (books != null) {
			// For synchronizable books, the book and ACSM files are removed only if downloaded.
			// Thumbnails are removed for every book.
			for (Book book : books) {
				// if not a local book
				if (book.getSynchronizable()) {
					// if the book have been downloaded
					if (book.isDownloaded()) {
						// if Epub File
						if (book.getBookPath() != null
								&& !book.getBookPath().isEmpty()) {
							// create the file
							File file = new File(book.getBookPath());
							// delete file
							boolean deleted = file.delete();
							// A failed delete is only logged, and the loop moves on to the next
							// file.
							if (!deleted) {
								Log.d("READBOOKS","BOOK : " + book.getBookPath() + " -> error deleting file");
							}
						}

						// if ACSM
						if (book.getAcsmPath() != null
								&& !book.getAcsmPath().isEmpty()) {
							// create the file
							File file = new File(book.getAcsmPath());
							// delete file
							boolean deleted = file.delete();
							if (!deleted) {
								Log.d("READBOOKS","ACSM : " + book.getAcsmPath() + " -> error deleting file");
							}
						}
					}
					// if Thumbnail
					if (book.getImagePath() != null
							&& !book.getImagePath().isEmpty()) {
						// create the file
						File file = new File(book.getImagePath());
						// delete file
						boolean deleted = file.delete();
						if (!deleted) {
							Log.d("READBOOKS","Image : " + book.getImagePath() + " -> error deleting file");
						}
					}

				} else {
					// local book so no file to delete except thumbnail
					// if Thumbnail
					if (book.getImagePath() != null
							&& !book.getImagePath().isEmpty()) {
						// create the file
						File file = new File(book.getImagePath());
						// delete file
						boolean deleted = file.delete();
						if (!deleted) {
							Log.d("READBOOKS","Image : " + book.getImagePath() + " -> error deleting file");
						}
					}
				}
			}
		}

		// DELETE FROM DATABASE
		// delete all entries in database
		RepoManager.getInstance().clearDatabase();
		// delete database file
		File file = new File(context.getDatabasePath("readbooks.sqlite").getPath());

		// delete file
		boolean deleted = file.delete();
		// A failed delete of the database file is only logged, and the reset continues.
		if (!deleted) {
			Log.d("READBOOKS","DB : " + context.getDatabasePath("readbooks.sqlite").getPath() + " -> error deleting file");
		}

		RBGlobal.TOKEN = null;
		// on ferme le livre en cours
		if (aReader != null && aReader.currentBook != null) {

			// Closing the open book is queued on the RMSDK operations rather than run here, so it
			// may finish after deactivationFinished is sent.
			Runnable closeBook = new Runnable() {
				@Override
				public void run() {
					Thread.currentThread().setName("closeBook2");
					aReader.currentBook.close();
					aReader.currentBook = null;					
				}
			};
			
			aReader.submitRMSDKOperation(closeBook);
		}
		// The repository is initialised again after its file was removed. Persistent is reset only
		// after that, and then the listener is told, with the popup hidden last.
		RepoManager.initRepo(context);
		Persistent.reset();
		listener.deactivationFinished();
		listener.hideLoadingPopup();
	}

}
