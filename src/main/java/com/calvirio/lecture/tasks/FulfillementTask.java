/*
 * Queues books for DRM fulfillment and moves the device between stored reading accounts until each
 * book's license can be fulfilled. Books start in a new list, which is processed under the default
 * account (index 0). Books refused because another user holds the license, or because activation
 * failed, move to an error list that is retried one account at a time. Each account switch runs
 * deactivation, then activation with stored credentials, and the activation listener's success
 * callback launches the fulfillments. The fulfillment listener's callbacks then prune the lists
 * and call manageQueue to choose the next step. setApplicationAndContext must run before any book
 * is queued, since every path uses its listener and activation helper.
 */
package com.calvirio.lecture.tasks;

import android.content.Context;
import android.net.Uri;
import android.util.Log;

import com.calvirio.lecture.ArchambaultApplication;
import com.calvirio.lecture.database.models.Book;
import com.calvirio.lecture.database.repo.RepoManager;
import com.calvirio.lecture.globals.RBGlobal;
import com.calvirio.lecture.listeners.DeviceActivationListener;
import com.calvirio.lecture.listeners.LibraryListener;
import com.calvirio.lecture.listeners.OnFulfillmentListener;
import com.calvirio.lecture.managers.FulfillmentManager;
import com.calvirio.lecture.managers.PopupManager;
import com.calvirio.lecture.managers.ServerManager;
import com.calvirio.lecture.persistent.Persistent;
import com.calvirio.lecture.utils.DeviceActivation;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Set;

public class FulfillementTask
{
	/**
	 * Created lazily by getInstance; all queue state lives in this one object.
	 */
	private static FulfillementTask instance;
	
	private DeviceActivation deviceActivation;
	
	private LibraryListener listener;
	
	/**
	 * True only after the default account (index 0) was activated; it lets addBookToQueue fulfill
	 * a new book at once instead of waiting for activation.
	 */
	private boolean readbooksActivated;
	
	/**
	 * Phase flag: true means newDrmisation is processed under the default account, false means the
	 * head of errorDrmisation is retried with other accounts.
	 */
	private boolean isFulfillingnNewDrm = true;
	
	/**
	 * Registered with FulfillmentManager when the first book is queued; each callback removes the
	 * book from the lists holding it and hands control back to manageQueue or to an account
	 * switch.
	 */
	private final OnFulfillmentListener onFulfillmentListener = new OnFulfillmentListener()
	{
		@Override
		public void onSuccess(final Integer bookID, Uri fulfilledFileUri)
		{
			Log.d("READBOOKS", "\n\n**********************\nFulFillment - Sucess\n**********************\n\n");
			if (RepoManager.getInstance() != null)
			{
				Log.d("READBOOKS", "\n\n**********************\fulfilledFileUri.getPath() : " + fulfilledFileUri.getPath());
				Log.d("READBOOKS", "\n\n********************************************\n\n");
				
				//Update de url du livre en fonction du bookID
				listener.updateBook(bookID, currentUserID, fulfilledFileUri.getPath());
			}
			// Reset so the next error-list book restarts its account search at index 1 through
			// hasNextUser.
			currentUserID = 0;
			
			FulfillmentManager.getInstance().removeTasks(bookID);
			// bookID is an Integer, so remove(Object) deletes the value rather than an index; when
			// it was not in the new list, it is taken from the error list.
			if (!newDrmisation.remove(bookID))
				errorDrmisation.remove(bookID);
			manageQueue();
		}
		
		@Override
		public void onErrorWithParams(Set<String> error, Integer bookID)
		{
			Log.d("READBOOKS", "\n\n**********************\nFulFillment - Error\n**********************\n\n");
			Log.d("READBOOKS", "\n\n**********************\nerror : " + error.toString());
			Log.d("READBOOKS", "\n\n********************************************\n\n");
			
			if (RepoManager.getInstance() != null)
			{
				Book book = RepoManager.getInstance().books.getByID(bookID);
				if (book != null)
				{
					Thread.currentThread().setName("onErrorWithParams");
					
					FulfillmentManager.getInstance().removeTasks(book.getBookID());
					
					boolean hasError = true;
					boolean needsToRemoveBook = true;
					
					// The first recognised license or activation error decides the outcome. In the
					// new phase the book is parked in the error list for later accounts; in the
					// error phase the next stored account is tried. When no account remains,
					// hasError stays true but the book is kept in the error list, where retryBook
					// and removeBooks act on it.
					for (String err : error)
					{
						if (err.contains("E_LIC_ALREADY_FULFILLED_BY_ANOTHER_USER"))
						{
							listener.showDismissLoading(true);
							needsToRemoveBook = false;
							if (isFulfillingnNewDrm)
							{
								newDrmisation.remove(bookID);
								errorDrmisation.add(bookID);
								manageQueue();
								hasError = false;
								break;
							}
							if (hasNextUser())
							{
								startDeactivation();
								hasError = false;
								break;
							}
						}
						else if (err.contains(FulfillmentManager.FulfilmentResult.ERROR_ACTIVATION.name()))
						{
							listener.showDismissLoading(true);
							needsToRemoveBook = false;
							if (isFulfillingnNewDrm)
							{
								newDrmisation.remove(bookID);
								errorDrmisation.add(bookID);
								manageQueue();
								hasError = false;
								break;
							}
							if (hasNextUser())
							{
								startDeactivation();
								hasError = false;
								break;
							}
						}
					}
					
					if (hasError)
					{
						if (needsToRemoveBook)
						{
							newDrmisation.remove(bookID);
							errorDrmisation.remove(bookID);
						}
						
						// The message comes from the first error string. For any other error both
						// lists are emptied and the flag set to false, so manageQueue sees a
						// finished error phase: it flips back to the new phase, reactivates the
						// default account and sets finishing.
						for (String err : error)
						{
							if (err.contains("E_LIC_ALREADY_FULFILLED_BY_ANOTHER_USER"))
							{
								listener.cleanUpFulfillment(book);
								listener.showFulfillmentError(book, err);
								break;
							}
							else if (err.contains(FulfillmentManager.FulfilmentResult.ERROR_ACTIVATION.name()))
							{
								listener.cleanUpFulfillment(book);
								listener.showFulfillmentError(book, err);
								break;
							}
							else
							{
								isFulfillingnNewDrm = false;
								newDrmisation.clear();
								errorDrmisation.clear();
								manageQueue();
								
								Log.d("READBOOKS", "\n\n**********************\nFulFillment - Error\n**********************\n\n");
								Log.d("READBOOKS", "\n\n**********************\nERROR_DOWNLOAD_FULLFILL_BOOK : " + err);
								Log.d("READBOOKS", "\n\n********************************************\n\n");
								
								listener.cleanUpFulfillment(book);
								listener.showFulfillmentError(book, ServerManager.ERROR_DOWNLOAD_FULLFILL_BOOK);
								break;
							}
						}
					}
				}
				else
					FulfillmentManager.getInstance().removeTasks(bookID);
			}
		}
		
		// Timeout path: the book is cleaned up and dropped from whichever list holds it before the
		// queue advances.
		@Override
		public void onErrorWithParams(final String error, final Book book)
		{
			Log.d("READBOOKS", "\n\n**********************\nFulFillment - Error\n**********************\n\n");
			Log.d("READBOOKS", "\n\n**********************\nerror : " + error);
			Log.d("READBOOKS", "\n\n********************************************\n\n");
			Thread.currentThread().setName("runOnUiThread");
			
			listener.timeout();
			listener.cleanUpFulfillment(book);
			
			Integer bookID = book.getBookID();
			if (!newDrmisation.remove(bookID))
				errorDrmisation.remove(bookID);
			manageQueue();
		}
	};
	
	/**
	 * Drives account switching: a finished deactivation starts activation for currentUserID, and a
	 * successful activation launches the waiting fulfillments.
	 */
	private final DeviceActivationListener deviceActivationListener = new DeviceActivationListener()
	{
		@Override
		public void showErrors(Collection<String> errors)
		{
			boolean wrongID = false;
			
			// A vendor ID HTTP error is reported as wrong credentials, so the whole queue is
			// abandoned instead of trying more accounts.
			for (final String error : errors)
				if (error.contains(DeviceActivation.E_ADEPT_VENDORID_HTTPERR))
					wrongID = true;
			
			if (wrongID)
			{
				for (int id : newDrmisation)
				{
					Book book = RepoManager.getInstance().books.getByID(id);
					listener.cleanUpFulfillment(book);
				}
				newDrmisation.clear();
				errorDrmisation.clear();
				isFulfillingnNewDrm = true;
				RBGlobal.changingAdobeUser = false;
				
				listener.showFulfillmentError(null, "E_WRONG_CREDENTIALS");
			}
			else
			{
				RBGlobal.changingAdobeUser = false;
				// Other activation errors move on to the next stored account; when none is left,
				// the error-list head is reported as licensed to another user.
				if (hasNextUser())
					startDeactivation();
				else if (errorDrmisation.size() > 0)
				{
					Book book = RepoManager.getInstance().books.getByID(errorDrmisation.get(0));
					
					listener.cleanUpFulfillment(book);
					listener.showFulfillmentError(book, "E_LIC_ALREADY_FULFILLED_BY_ANOTHER_USER");
				}
				
			}
		}
		
		@Override
		public void showLoadingPopup()
		{
			
		}
		
		@Override
		public void hideLoadingPopup()
		{

		}
		
		@Override
		public void deactivationFinished()
		{
			startActivation();
		}
		
		@Override
		public void sucessActivation()
		{
			// Index 0 is the default account, so only its activation enables direct fulfillment in
			// addBookToQueue.
			if (currentUserID == 0)
				readbooksActivated = true;
			
			// Set by manageQueue after the error list drains; the current book is reloaded from
			// the repository so its saved state is used before joinAccount runs.
			if (finishing)
			{
				Book book = RepoManager.getInstance().books.getByID(RBGlobal.currentBook.getBookID());
				if (book != null)
					RBGlobal.currentBook = book;
				
				finishing = false;
				listener.joinAccount();
			}
			
			// Under the default account in the new phase every queued new book is fulfilled at
			// once; otherwise only the error-list head is, one book per account switch.
			if (isFulfillingnNewDrm && currentUserID == 0)
			{
				for (int id : newDrmisation)
				{
					Book book = RepoManager.getInstance().books.getByID(id);
					listener.fulfill(book);
				}
			}
			else if (errorDrmisation.size() > 0)
			{
				Book book = RepoManager.getInstance().books.getByID(errorDrmisation.get(0));
				listener.fulfill(book);
			}
			RBGlobal.changingAdobeUser = false;
		}
	};
	
	/**
	 * Book IDs awaiting fulfillment under the default account, in arrival order.
	 */
	private final List<Integer> newDrmisation = new ArrayList<Integer>();
	
	/**
	 * Book IDs refused under the default account; only index 0 is worked on, and it leaves the
	 * list on success, removal or a non-license error.
	 */
	private final List<Integer> errorDrmisation = new ArrayList<Integer>();
	
	/**
	 * Index of the stored account in use; 0 is the default, higher indexes are tried in order by
	 * hasNextUser.
	 */
	private int currentUserID = 0;
	
	/**
	 * Tells sucessActivation to call joinAccount once the default account is back after an error
	 * phase.
	 */
	private boolean finishing = false;
	
	private FulfillementTask()
	{
	}
	
	public static FulfillementTask getInstance()
	{
		if (instance == null)
			instance = new FulfillementTask();
		
		return instance;
	}
	
	public void setApplicationAndContext(ArchambaultApplication aReader, Context context, LibraryListener listener)
	{
		// The activation helper reports to deviceActivationListener, so its callbacks return into
		// this object.
		this.deviceActivation = new DeviceActivation(context, aReader, deviceActivationListener);
		this.listener = listener;
	}
	
	public void addBookToQueue(Book book)
	{
		Integer bookID = book.getBookID();
		// A book already in either list is not added twice; the queue is only nudged forward.
		boolean alreadyQueued = newDrmisation.contains(bookID) || errorDrmisation.contains(bookID);
		if (alreadyQueued)
		{
			manageQueue();
		}
		else
		{
			newDrmisation.add(book.getBookID());
			// The first book of an idle queue starts the cycle: the fulfillment listener is
			// registered and the default account reactivated. Later books wait for
			// sucessActivation unless the default account is already active in the new phase.
			if (newDrmisation.size() == 1 && errorDrmisation.size() == 0)
			{
				FulfillmentManager.getInstance().setListener(onFulfillmentListener);
				activateReadbooks();
			}
			else if (isFulfillingnNewDrm && readbooksActivated)
			{
				listener.fulfill(book);
			}
		}
	}
	
	/**
	 * Advances currentUserID and keeps it only when an account name is stored at that index; an
	 * empty name ends the list. Example: accounts at 1 and 2, index 2 tries 3, finds it empty,
	 * restores 2 and returns false.
	 */
	private boolean hasNextUser()
	{
		boolean userExist = true;
		currentUserID++;
		String username = Persistent.getAdobeId(currentUserID);
		if (username.length() == 0)
		{
			currentUserID--;
			userExist = false;
		}
		
		return userExist;
	}
	
	/**
	 * Advances the account index, marks RBGlobal.currentBook as a multiple activation and the
	 * error-list head as downloading, then lets manageQueue pick the next step.
	 */
	public void retryBook()
	{
		currentUserID++;
		
		RBGlobal.currentBook.setIsMultipleActivation(true);
		RBGlobal.currentBook.save();
		
		Book book = RepoManager.getInstance().books.getByID(errorDrmisation.get(0));
		book.setIsDownloading(true);
		book.save();
		
		manageQueue();
	}
	
	/**
	 * Every error-list book is marked not downloading; cleanup through the listener runs only when
	 * fromLibrary is true.
	 */
	public void removeBooks(boolean fromLibrary)
	{
		Log.d("READBOOKS", "\n\n**********************\nFulFillment - Remove Books\n**********************\n\n");
		for (int id : errorDrmisation)
		{
			Book book = RepoManager.getInstance().books.getByID(id);
			book.setIsDownloading(false);
			book.save();
			if (fromLibrary)
				listener.cleanUpFulfillment(book);
			//TODO a verifier si il faut pas le vider a partir de la lib et desenregistrer pour le next user
		}
		if (errorDrmisation.size() > 0)
			errorDrmisation.clear();
		
		manageQueue();
	}
	
	/**
	 * finishedErrorList records whether the error phase was active on entry. Example: the new list
	 * just emptied and the error list is empty; the flag goes false then true, finishedErrorList
	 * is false, so nothing is reactivated and only refresh runs.
	 */
	private void manageQueue()
	{
		boolean finishedErrorList = !isFulfillingnNewDrm;
		if (isFulfillingnNewDrm)
			if (newDrmisation.size() == 0)
				isFulfillingnNewDrm = false;
		
		if (!isFulfillingnNewDrm)
			if (errorDrmisation.size() == 0)
			{
				isFulfillingnNewDrm = true;
				
				// After an error phase another account may be active, so the default one is
				// reactivated and finishing makes sucessActivation call joinAccount.
				if (finishedErrorList)
				{
					listener.showDismissLoading(true);
					activateReadbooks();
					finishing = true;
				}
				
			}
			else if (currentUserID == 0)
			{
				// Index 0 means this head book has not tried other accounts yet, so the search
				// starts at account 1 and the book is flagged as a multiple activation.
				Book book = RepoManager.getInstance().books.getByID(errorDrmisation.get(0));
				RBGlobal.currentBook = book;
				if (hasNextUser())
				{
					RBGlobal.currentMultipleActivationID = book.getBookID();
					book.setIsMultipleActivation(true);
					book.save();
					startDeactivation();
				}
				else
				{
					listener.cleanUpFulfillment(book);
					listener.showFulfillmentError(book, "E_LIC_ALREADY_FULFILLED_BY_ANOTHER_USER");
				}
			}
			else
			{
				// A nonzero index means an alternative account is already chosen, so the head book
				// is fulfilled with it.
				Book book = RepoManager.getInstance().books.getByID(errorDrmisation.get(0));
				listener.fulfill(book);
			}
		
		if (errorDrmisation.size() == 0 && newDrmisation.size() == 0)
		{
			listener.refresh();
		}
	}
	
	/**
	 * Clearing readbooksActivated stops addBookToQueue from fulfilling until the default account's
	 * activation succeeds.
	 */
	private void activateReadbooks()
	{
		readbooksActivated = false;
		currentUserID = 0;
		startDeactivation();
	}
	
	private void startDeactivation()
	{
		// Without internet nothing can be fulfilled, so every queued book is marked not
		// downloading, both lists are emptied and the library refreshed.
		if (listener.hasInternet())
		{
			RBGlobal.changingAdobeUser = true;
			deviceActivation.startDeactivationTest();
		}
		else
		{
			RBGlobal.changingAdobeUser = false;
			for (int id : newDrmisation)
			{
				Book book = RepoManager.getInstance().books.getByID(id);
				book.setIsDownloading(false);
				book.save();
			}
			newDrmisation.clear();
			
			for (int id : errorDrmisation)
			{
				Book book = RepoManager.getInstance().books.getByID(id);
				book.setIsDownloading(false);
				book.save();
			}
			errorDrmisation.clear();
			
			listener.refresh();
			PopupManager.getInstance().hideLoadingPopup();
		}
	}
	
	private void startActivation()
	{
		// Credentials are read from storage at currentUserID; the result arrives through
		// sucessActivation or showErrors.
		String username = Persistent.getAdobeId(currentUserID);
		String password = Persistent.getAdobePassword(currentUserID);
		
		String authProvider = Persistent.getAuthProvider(currentUserID);
		
		deviceActivation.startActivationTest(username, password, authProvider);
	}
	
	public int getNbErrorBooks()
	{
		return errorDrmisation.size();
	}
	
	public void onSuccess(final int bookID, Uri fulfilledFileUri)
	{
		// Lets callers outside FulfillmentManager report success through the same path; the int is
		// boxed for the listener.
		onFulfillmentListener.onSuccess(bookID, fulfilledFileUri);
	}
	
	public void reCheckJoin()
	{
		listener.joinAccount();
	}
}
