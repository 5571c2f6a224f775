package com.calvirio.lecture;

import android.app.Activity;
import android.app.TabActivity;
import android.content.ContentValues;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.os.Messenger;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TabHost;
import android.widget.TextView;

import com.bugsense.trace.BugSenseHandler;
import com.nostra13.universalimageloader.cache.disc.naming.Md5FileNameGenerator;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.calvirio.lecture.database.models.Book;
import com.calvirio.lecture.database.repo.RepoManager;
import com.calvirio.lecture.peldevo.customs.JoinAccountsInfo;
import com.calvirio.lecture.peldevo.customs.RBRMBook;
import com.calvirio.lecture.peldevo.reader.StorageUtil;
import com.calvirio.lecture.peldevo.reader.jni.DRMProcessorClient;
import com.calvirio.lecture.peldevo.reader.jni.DRMProcessorClientAdapter;
import com.calvirio.lecture.peldevo.reader.jni.DRMProcessorClientListener;
import com.calvirio.lecture.peldevo.reader.jni.RMActivationRecord;
import com.calvirio.lecture.peldevo.reader.jni.RMBook;
import com.calvirio.lecture.peldevo.reader.jni.RMLog;
import com.calvirio.lecture.peldevo.reader.jni.RMTocItem;
import com.calvirio.lecture.ga.ArchambaultTracker;
import com.calvirio.lecture.globals.Constants;
import com.calvirio.lecture.globals.RBGlobal;
import com.calvirio.lecture.listeners.DeviceActivationListener;
import com.calvirio.lecture.listeners.ErrorListener;
import com.calvirio.lecture.listeners.OnExternalBookListener;
import com.calvirio.lecture.listeners.OnPopupClickListener;
import com.calvirio.lecture.listeners.OnQuestionListener;
import com.calvirio.lecture.listeners.OnServerManagerResultListener;
import com.calvirio.lecture.listeners.ScanUtilityListener;
import com.calvirio.lecture.managers.PopupManager;
import com.calvirio.lecture.managers.ServerManager;
import com.calvirio.lecture.persistent.Persistent;
import com.calvirio.lecture.services.AutoSyncroService;
import com.calvirio.lecture.tasks.DownloaderExternalBookTask;
import com.calvirio.lecture.tasks.FulfillementTask;
import com.calvirio.lecture.utils.CommonFunction;
import com.calvirio.lecture.utils.DeviceActivation;
import com.calvirio.lecture.utils.ErrorMessage;
import com.calvirio.lecture.utils.PopupClass;
import com.calvirio.lecture.utils.ScanUtility;
import com.calvirio.lecture.views.CustomExpandableList;
import com.calvirio.lecture.views.popups.InformationPopupView;
import com.calvirio.lecture.views.popups.QuestionPopupView;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

public class MainTabActivity extends TabActivity
{
	//TAG for LOG purpose
	private final String TAG = "DL Reader [MainTabActivity]";

	private TabHost tabHost;

	private ArchambaultApplication aReader;
	private boolean loadingInProgress;
	private boolean appHidden;
	private boolean openingBook;

	Uri currentBookURI;
	private DisplayMetrics metrics;

	public ErrorMessage errorMessage;

	//ID for a change configuration
	private final String CORRUPT = "CORRUPT";

	//Request ID for onActivityResult.
	private final int WELCOME_ACTIVITY_REQUEST = 10;
	private final int ACTIVATION_WEB_REQUEST = 11;
	private final int JOIN_ACCOUNTS_URI_CLONE_REQUEST = 12;
	private final int IMPORTATION_WEB_REQUEST = 13;
	private final int MULTIPLE_ACTIVATION = 14;

	//Unique name for popups.

	private final String USB_IMPORTATION = "USB_IMPORTATION";
	private final String WEB_IMPORTATION = "WEB_IMPORTATION";
	private final String JOIN_ACCOUNT = "JOIN_ACCOUNT";
	private final String ACTIVATION = "ACTIVATION";
	private final String TOO_MANY_ACTIVATION = "TOO_MANY_ACTIVATION";
	private final String JOIN_ACCOUNT_2 = "JOIN_ACCOUNT_2";
	private final String MULTIPLE_ACCOUNT = "MULTIPLE_ACCOUNT";
	private final String MORE_REDIRECTION = "MORE_REDIRECTION";
	
	private final String SYNC_ERROR = "SYNC_ERROR";
	private final String DOWNLOAD_ERROR = "DOWNLOAD_ERROR";

	//Booleans for verify if one popup was displayed.
	private boolean hasResetAccount = false;
	private JoinAccountsInfo lastJoinAccountsInfo = null;
	private Boolean hasImportationQuestion = false;
	private Boolean hasBookCorruptedDeleteQuestion = false;
	private Boolean hasUsbBookQuestion = false;
	private Boolean hasJoinQuestion = false;
	private Boolean hasActivationInformation = false;
	private Boolean hasTooManyActivationInformation = false;
	private Boolean hasJoin2Question = false;
	private Boolean hasMultipleQuestion = false;
	private Boolean hasMoreRedirectionQuestion = false;
	
	private Boolean hasSyncError = false;
	private Boolean hasDownloadError = false;

	//List for multiple activation.
	private List<Integer> listJoinedAccount;
	
	//Store de last id of the previous tab.
	private String pastTabId	= "";
	private QuestionPopupView multipleQuestion;
	private QuestionPopupView joinQuestion;

	private QuestionPopupView usbBookQuestion;
	private QuestionPopupView importationQuestion;
	private InformationPopupView activationInformation;
	private InformationPopupView tooManyActivationInformation;

	private QuestionPopupView bookCorruptedDeleteQuestion;

	private QuestionPopupView join2Question;
	
	private QuestionPopupView moreRedirectionQuestion;
		
	private QuestionPopupView syncError;
	private QuestionPopupView downloadError;
		
	//Get the screen size.
	private Display display;
	//Get the orientation of the screen.
	private int currentOrientation;

	//Service for the synchronisation.
	private Intent intent;
	static private boolean serviceStarted = false;

	//use to know if the activation is in progress
	private DeviceActivation deviceActivation;

	//variable use to know what is the first item for Google Analytics Integration.
	private String stringAuthorsAndTitle = "";
	/**
	 * If the user is changing its account by the More tab this value will be true.
	 */
	private boolean isChangeUserMode = false;

	//Boolean for verify if the onCreate is from a rotation of from a normal start.
	private boolean isRotation = false; 
	//Boolean for verify if the onResult is from the activation web view or from the opening web view.
	private boolean isActivationResultAction = false;

	/**
	 * Listener for the DownloaderExternalBookTask
	 */
	private OnExternalBookListener externalBookListener = new OnExternalBookListener() {

		@Override
		public void onSuccess() 
		{
			PopupManager.getInstance().hideLoadingPopup();
			scanDocumentDirectory(false, true);
			
			//If the button is push at the opening and not from the local button this crash without the next line.
			Persistent.setDisplayUSBImport(false);			
		}

		@Override
		public void onErrorWithParams(Integer errorType) 
		{
			PopupManager.getInstance().hideLoadingPopup();
			errorMessage.showError("E_SERVER_NOT_AVAILABLE");			
		}
	};

	/**
	 * Listener for the Tab Host.
	 */
	private final TabHost.OnTabChangeListener onTabChangeListener = new TabHost.OnTabChangeListener()
	{
		@Override
		public void onTabChanged(String tabId) 
		{
			if(pastTabId != tabId)
			{
				if(pastTabId.equalsIgnoreCase(getString(R.string.MAIN_NOW_READING_TAB)) && CommonFunction.IsNetworkAvailable(MainTabActivity.this))
					startService(false, false, false);
			}

			//Change the actual past tab.
			pastTabId = tabId;	
		}
	};

	/**
	 * The ErrorListener is use to set the different class errorMessage. Every actions that can generate an error will be set here.
	 * This Listener is the first listener you have when you have an error.
	 */
	private final ErrorListener errorListener = new ErrorListener() 
	{
		Runnable displayStateErrors = new Runnable() 
		{
			@Override
			public void run() 
			{
				MainTabActivity.this.runOnUiThread(new Runnable() 
				{
					public void run() 
					{
						activateJoinedAccounts();
					} 
				});
			} 
		};

		@Override
		public void activateJoinedAccountsListener(String bookUserID, JoinAccountsInfo joinAccountsInfo) 
		{
			PopupManager.getInstance().showLoadingPopup(MainTabActivity.this);
			lastJoinAccountsInfo = joinAccountsInfo;
			activateJoinedAccounts(bookUserID, displayStateErrors);	
		}

		@Override
		public void activateJoinedAccountsListener() 
		{
			activateJoinedAccounts();			
		}

		@Override
		public void showErrorPopupListener(final String title, final String message, final String validationMessage) 
		{
			MainTabActivity.this.runOnUiThread(new Runnable() 
			{
				@Override
				public void run() 
				{
					PopupManager.getInstance().showErrorPopup(MainTabActivity.this,title, message, validationMessage);
				}
			});		
		}

		@Override
		public void showActivationListener() 
		{
			MainTabActivity.this.runOnUiThread(new Runnable() 
			{
				@Override
				public void run() 
				{
					displayActivationPopup();
				}
			});
		}

		@Override
		public void fileErrorPopup() 
		{
			MainTabActivity.this.runOnUiThread(new Runnable() 
			{
				@Override
				public void run() 
				{
					PopupManager.getInstance().showInformationPopup(MainTabActivity.this, null,  getString(R.string.FILE_ERROR_TITLE), getString(R.string.FILE_ERROR_TEXT), getString(R.string.FILE_ERROR_ACTION));
				}
			});	
		}

		@Override
		public void showCorruptFile() 
		{
			displayBookCorruptedPopup();
		}

		@Override
		public void multipleActivationListener() 
		{
			MainTabActivity.this.runOnUiThread(new Runnable() 
			{
				@Override
				public void run() 
				{
					displayMultipleActivationPopup();
				}
			});		
		}

		@Override
		public void displayTooManyActivationPopup() 
		{
			MainTabActivity.this.runOnUiThread(new Runnable() 
			{
				@Override
				public void run() 
				{
					MainTabActivity.this.displayTooManyActivationPopup();
				}
			});
		}
	};

	// Our closeBook thread. Since we could be called from different threads, 
	// we may as well close the book on the viewer's SDK Executor's thread.
	private final Runnable closeBook = new Runnable() 
	{
		public void run() 
		{
			aReader.currentBook.close();
			aReader.currentBook = null;
		}
	};

	//Listener for the Tab Host.
	private final View.OnTouchListener onTouchListener = new View.OnTouchListener()
	{
		@Override
		public boolean onTouch(View view, MotionEvent event) 
		{
			Tab tabId = Tab.values()[view.getId()];
			boolean returnValue = false;
			
			if (event.getAction() == MotionEvent.ACTION_UP)
			{		

				switch (tabId)
				{
				case MY_BOOKS:

					//Finish the "more" pages if one was active
					finishMore();

					//Cancel the search mode if one was active
					if(getTabHost() != null)
					{
						String id = getTabHost().getCurrentTabTag();
						if(getLocalActivityManager() != null)
						{
							Activity activity = getLocalActivityManager().getActivity(id);
							if(activity instanceof MyBooksFragmentActivity)
							{
								((MyBooksFragmentActivity)activity).resetView();
								((MyBooksFragmentActivity)activity).cancelSearch();
							}
						}
					}

					break;

				case NOW_READING:

					if(RBGlobal.currentBook != null && !RBGlobal.currentBook.isArchive())
					{
						if(view.getId() == tabHost.getCurrentTab())
						{ 
							//Redirect to the full viewer on the touched page
							if(getLocalActivityManager() != null)
							{
								NowReadingGroupActivity activity = (NowReadingGroupActivity)getLocalActivityManager().getActivity(getString(R.string.MAIN_NOW_READING_TAB));
								if(activity != null){					
									activity.goToReading(RBGlobal.currentBook.getReadingPosition());
								}
							}

						}else
						{
							//Finish the "more" pages if one was active
							finishMore();							
							
							if(RBGlobal.currentBook != null)
							{
								switchToReaderFragmentWithBook(RBGlobal.currentBook);
								returnValue = true;
							}
							else
								ArchambaultTracker.getInstance().getTracker().sendView(getString(R.string.ANALYTICS_READING) + stringAuthorsAndTitle);
						}
					}				
					break;

				case NEWS:

					ArchambaultTracker.getInstance().getTracker().sendView(getString(R.string.ANALYTICS_NEW_RELEASES_ACCUEIL));

					//Finish the "more" pages if one was active
					if(view.getId() != tabHost.getCurrentTab())
						finishMore();					
					break;

				case MORE:
					if(getLocalActivityManager() != null)
					{
						MoreGroupActivity activity = (MoreGroupActivity)getLocalActivityManager().getActivity(getString(R.string.MAIN_MORE_TAB));
						if(activity != null){
							// Back to the root with nothing stacked above it, as MoreGroupActivity.onResume does.
							activity.mIdList.clear();
							activity.selectView(MoreActivity.class.getSimpleName(), 0);
						}							
						RBGlobal.keyword = "";
					}
					break;

				}
			}
			return returnValue;
		}
	};

	/**
	 * Listener for the ServiceSynchro.
	 */
	private final OnServerManagerResultListener onSynchroResultListener = new OnServerManagerResultListener() 
	{
		@Override
		public void onSuccess() 
		{								
			if(isChangeUserMode)
			{
				MainTabActivity.this.runOnUiThread(new Runnable() 
				{

					@Override
					public void run() 
					{
						PopupManager.getInstance().hideLoadingPopup();
					} 
				});
				isChangeUserMode = false;
				deactivationWithRedirection(false);
			}
			else
			{
				//Only use for the first synchronise
				RBGlobal.isFirstSynchro = false;

				//After successful sync, we check if we import the books.
				if(DRMProcessorClient.getInstance().isDeviceActivated() && Persistent.isFirstUse() && Persistent.getNbBookToImport()>0)
					displayImporationPopUp();
				else
				{
					Persistent.setIsFirstUse(false);
					Persistent.setIsImportationCompleted(true);
				}

				String id = getTabHost().getCurrentTabTag();
				Activity activity = getLocalActivityManager().getActivity(id);
				if(activity != null){
					if(activity instanceof MyBooksFragmentActivity)
					{
						((MyBooksFragmentActivity)activity).intSynchronizeAction();

					}
					else if(activity instanceof MoreGroupActivity)
					{
						((MoreGroupActivity)activity).intSynchronizeAction();
					}
				}
			}			
		}

		@Override
		public void onErrorWithParams(Collection<String> errers) 
		{			
			if(isChangeUserMode)
			{
				MainTabActivity.this.runOnUiThread(new Runnable() 
				{

					@Override
					public void run() 
					{
						PopupManager.getInstance().hideLoadingPopup();
					} 
				});
				isChangeUserMode = false;
				deactivationWithRedirection(false);
			}
			else
			{
				errorMessage.showErrors(errers);		
			}
		}

		@Override
		public void onErrorWithParams(String errorID) 
		{
			if(isChangeUserMode)
			{
				MainTabActivity.this.runOnUiThread(new Runnable() 
				{

					@Override
					public void run() 
					{
						PopupManager.getInstance().hideLoadingPopup();
					} 
				});
				isChangeUserMode = false;
				deactivationWithRedirection(false);
			}
			else
			{
				errorMessage.showError(errorID);
			}				
		}
	};

	/** 
	 * This Handler is use for know when the synchronization started by the AutoSyncroService is finished.
	 */
	private final Handler ServiceHandler = new Handler() 
	{
		@Override
		public void handleMessage(Message msg) 
		{
			PopupManager.getInstance().hideLoadingPopup();

			//we check if the synchronization was successful
			if (msg.arg1 == AutoSyncroService.SUCCESS)
			{
				String id = getTabHost().getCurrentTabTag();
				Activity activity = getLocalActivityManager().getActivity(id);
				if(activity != null){
					if(activity instanceof MyBooksFragmentActivity)
					{
						((MyBooksFragmentActivity)activity).intSynchronizeAction();

					}
					else if(activity instanceof MoreGroupActivity)
					{
						((MoreGroupActivity)activity).intSynchronizeAction();
					}else if(activity instanceof NowReadingGroupActivity)
					{
						
						//Handle a current book deleted in the cloud during the sync with the app closed
						if(RBGlobal.currentBook == null && MainTabActivity.this.aReader.currentBook != null) //check if book is set as current, but not open
						{
							if(Persistent.getCurrentBook() != 0 && RepoManager.getInstance().books.getByID(Persistent.getCurrentBook()) == null) //check if book is deleted from cloud
							{
								Log.d("READBOOKS", "\n\n**********************\nDeleting of the book by one synchronization\n**********************\n\n");
								Persistent.setCurrentBook(0);						

								if (MainTabActivity.this.aReader != null && MainTabActivity.this.aReader.currentBook != null) 
								{		
									Runnable closeBook = new Runnable()
									{
										public void run() {
											Thread.currentThread().setName("closeBook");
											aReader.currentBook.close();
											aReader.currentBook = null;	
										}
									};
									ArchambaultApplication.submitRMSDKOperation(closeBook);									
								}

								switchTab(Tab.MY_BOOKS.ordinal());

								activity = getLocalActivityManager().getActivity(getTabHost().getCurrentTabTag());
								if(activity instanceof MyBooksFragmentActivity)
									((MyBooksFragmentActivity)activity).filterAndSetData(RBGlobal.keyword);

							}											
						}
					}
				}
			} 
			else
				if (msg.arg1 == AutoSyncroService.ERROR)
				{
					errorMessage.showError(getString(R.string.GENERIC_ERROR_TEXT));
				}
				else
				{
					if (msg.arg1 == AutoSyncroService.ERROR_SERVER)
						errorMessage.showError(getString(R.string.DIALOG_NETWORK_NOT_AVAILABLE_TEXT));
					else if (msg.arg1 == AutoSyncroService.NETWORK_POPUP)
						errorMessage.showError(getString(R.string.DIALOG_NETWORK_NOT_AVAILABLE_TEXT));
					else if (msg.arg1 == ServerManager.E_WRONG_CREDENTIALS_INT)
						errorMessage.showError("E_WRONG_CREDENTIALS");
				}
		}
	};

	/**
	 * Listener for the Activation Information popup.
	 */
	private final OnPopupClickListener activationListener = new OnPopupClickListener()
	{
		@Override
		public void ok(PopupClass popup) 
		{
			//Deactivate and send the user back to the sign in.
			if(activationInformation != null)
				activationInformation.dismiss();
			hasActivationInformation = false;
			activationInformation = null;			
			deactivationWithRedirection(true);			
		}

		@Override
		public void cancel(PopupClass popup) 
		{
			hasActivationInformation = false;
			activationInformation = null;
		}		
	};

	/**
	 * Listener for the Too Many Activation Information popup.
	 */
	private final OnPopupClickListener tooManyActivationListener = new OnPopupClickListener()
	{
		@Override
		public void ok(PopupClass popup) 
		{
			//Deactivate and send the user back to the sign in.
			if(tooManyActivationInformation != null)
				tooManyActivationInformation.dismiss();
			hasTooManyActivationInformation = false;
			tooManyActivationInformation = null;
			deactivationWithRedirection(true);			
		}

		@Override
		public void cancel(PopupClass popup) 
		{
			hasTooManyActivationInformation = false;
			tooManyActivationInformation = null;
		}		
	};

	/**
	 * Listener for the deleteListener Popup.
	 */
	private final OnQuestionListener deleteListener = new OnQuestionListener()
	{

		@Override
		public void ok(Object postedObject, Integer idPopup) 
		{
			// The corrupted book handed to the popup: RBGlobal.currentBook is cleared once it shows.
			Book book = (Book) bookCorruptedDeleteQuestion.getObject();
			book.delete();

			String id = getTabHost().getCurrentTabTag();
			Activity activity = getLocalActivityManager().getActivity(id);

			//Remove the book for the filesystem.
			book.removeBookPath();
			if(activity instanceof MyBooksFragmentActivity)
				((MyBooksFragmentActivity)activity).filterAndSetData(RBGlobal.keyword);

			hasBookCorruptedDeleteQuestion = false;
			bookCorruptedDeleteQuestion = null;
		}

		@Override
		public void cancel() 
		{
			hasBookCorruptedDeleteQuestion = false;
			bookCorruptedDeleteQuestion = null;
		}		
	};

	/**
	 * Listener for the account Popup.
	 */
	private final OnQuestionListener accountListener = new OnQuestionListener()
	{
		@Override
		public void ok(Object postedObject, Integer idPopup) 
		{
			if(RBGlobal.currentBook !=null)
			{
				Log.d("READBOOKS", "\n\n**********************\nMultiple Activation - Start\n**********************\n\n");
				RBGlobal.currentMultipleActivationID = RBGlobal.currentBook.getBookID();
				
				//set la water marker for multiple account
				RBGlobal.currentBook.setIsMultipleActivation(true);
				RBGlobal.currentBook.save();

				Intent intent = new Intent(getApplicationContext(), MultipleActivationFragmentActivity.class);
				startActivityForResult(intent, MULTIPLE_ACTIVATION);
			}
			else
			{
				Log.d("READBOOKS", "\n\n**********************\nMultiple Activation - Start with problem\n**********************\n\n");
				Activity activity = getLocalActivityManager().getActivity(getTabHost().getCurrentTabTag());
				if(activity instanceof MyBooksFragmentActivity)
					FulfillementTask.getInstance().removeBooks(true);
				else
					FulfillementTask.getInstance().removeBooks(false);

				RBGlobal.currentBook = null;
			}

			hasJoinQuestion = false;
			joinQuestion = null;
			hasMultipleQuestion = false;
			multipleQuestion = null;
		}

		@Override
		public void cancel() 
		{
			Log.d("READBOOKS", "\n\n**********************\nMultiple Activation - Cancel\n**********************\n\n");
			Activity activity = getLocalActivityManager().getActivity(getTabHost().getCurrentTabTag());
			if(activity instanceof MyBooksFragmentActivity)
				FulfillementTask.getInstance().removeBooks(true);
			else
				FulfillementTask.getInstance().removeBooks(false);

			RBGlobal.currentBook = null;

			hasJoinQuestion = false;
			joinQuestion = null;
			hasMultipleQuestion = false;
			multipleQuestion = null;
		}
	};


	/**
	 * Listener for the USB book question popup.
	 */
	private final OnQuestionListener directoryListener =  new OnQuestionListener()
	{
		@Override
		public void ok(Object postedObject, Integer idPopup) 
		{
			scanDocumentDirectory(false, true);
			//If the button is push at the opening and not from the local button this crash without the next line.
			Persistent.setDisplayUSBImport(false);
			hasUsbBookQuestion = false;
			usbBookQuestion = null;
		}

		@Override
		public void cancel() 
		{
			Persistent.setDisplayUSBImport(false);
			hasUsbBookQuestion = false;
			usbBookQuestion = null;
		}		
	};

	/**
	 * This Listener is use for More redirection popup after USB Delete.
	 */
	private final OnQuestionListener moreRedirectionListener =  new OnQuestionListener()
	{
		@Override
		public void ok(Object postedObject, Integer idPopup) 
		{
			switchTab(Tab.MY_BOOKS.ordinal());
			
			hasMoreRedirectionQuestion = false;
			moreRedirectionQuestion = null;
		}

		@Override
		public void cancel() 
		{
			hasMoreRedirectionQuestion = false;
			moreRedirectionQuestion = null;
		}		
	};
	
	/**
	 * This Listener is use for the second Join Accounts Popup.
	 */
	private final OnQuestionListener joinAccountListener =  new OnQuestionListener()
	{
		@Override
		public void ok(Object postedObject, Integer idPopup) 
		{
			joinAccounts();
			hasJoin2Question = false;
			join2Question = null;
		}

		@Override
		public void cancel() 
		{
			RBGlobal.currentBook = null;
			hasJoin2Question = false;
			join2Question = null;
			openingBook = false;			
		}
	};

	/**
	 * Listener for the deviceActivationListener Popup.
	 */
	private final DeviceActivationListener deviceActivationListener = new DeviceActivationListener()
	{

		@Override
		public void showErrors(Collection<String> errors) 
		{
			Log.d("READBOOKS", "\n\n**********************\nDeviceActivationListener - showErrors\n**********************\n\n");
			for (final String error : errors)
			{
				if(error.contains(DeviceActivation.ACT_TOO_MANY_ACTIVATIONS))
				{
					MainTabActivity.this.runOnUiThread(new Runnable() 
					{ 
						@Override 
						public void run() 
						{ 

							Log.d("READBOOKS", "\n\n**********************\nError : " + error + "\n**********************\n\n");
							displayTooManyActivationPopup(); 
						} 
					});
				}
				else if(error.contains(DeviceActivation.E_ADEPT_VENDORID_HTTPERR))
				{
					MainTabActivity.this.runOnUiThread(new Runnable() 
					{ 
						@Override 
						public void run() 
						{ 
							Log.d("READBOOKS", "\n\n**********************\nError : " + error + "\n**********************\n\n");
							displayActivationPopup(); 
						} 
					});
				}
				else
				{
					Log.d("READBOOKS", "\n\n**********************\nError : " + error + "\n**********************\n\n");
					errorMessage.showError(error);
				}
			}
		}

		@Override
		public void showLoadingPopup() 
		{
			MainTabActivity.this.runOnUiThread(new Runnable() 
			{

				@Override
				public void run() 
				{		
					PopupManager.getInstance().showLoadingPopup(MainTabActivity.this);
				} 
			});
		}

		@Override
		public void hideLoadingPopup() 
		{	
			PopupManager.getInstance().hideLoadingPopup();	
		}

		@Override
		public void sucessActivation() 
		{
			Log.d("READBOOKS", "\n\n**********************\nDeviceActivationListener - sucessActivation\n**********************\n\n");
			Persistent.setIsConnectionCompleted(true);
			deviceActivation = null;

			//After successful connection, we start a synchronisation
			ServerManager.getInstance().synchronizeTask(onSynchroResultListener, MainTabActivity.this);			
		}

		@Override
		public void deactivationFinished() 
		{
			Log.d("READBOOKS", "\n\n**********************\nDeviceActivationListener - deactivationFinished\n**********************\n\n");
			deviceActivation = null;	
		}
	};

	/**
	 * Listener for the sync and download settings popups.
	 */
	private final OnQuestionListener historyListener = new OnQuestionListener()
	{
		@Override
		public void ok(Object postedObject, Integer idPopup) 
		{
			switchTab(Tab.MORE.ordinal());
			String id = getTabHost().getCurrentTabTag();
			Activity activity = getLocalActivityManager().getActivity(id);
			if(activity instanceof MoreGroupActivity)
				((MoreGroupActivity) activity).selectView(MoreGeneralSettingsActivity.class.getSimpleName(), 0);
			
			if(syncError != null)
			{
				hasSyncError = false;
				syncError = null;
			}
			
			if(downloadError != null)
			{
				hasDownloadError = false;
				downloadError = null;	
			}			
		}

		@Override
		public void cancel() 
		{
			if(syncError != null)
			{
				hasSyncError = false;
				syncError = null;
			}
			
			if(downloadError != null)
			{
				hasDownloadError = false;
				downloadError = null;	
			}
		}		
	};

	/**
	 * Listener for the importation question Popup.
	 */
	private final OnQuestionListener questionListener = new OnQuestionListener()
	{

		@Override
		public void ok(Object postedObject, Integer idPopup) 
		{
			Intent intent = new Intent(getApplicationContext(), WebViewActivity.class);
			intent.putExtra("WEB_VIEW_PAGE", WebViewActivity.PageToLoad.IMPORTATION.ordinal());
			startActivityForResult(intent, IMPORTATION_WEB_REQUEST);
			
			//Google Analytics
			Persistent.setIsFirstUse(false);
			ArchambaultTracker.getInstance().getTracker().sendView(getString(R.string.ANALYTICS_IMPORTATION_INTRODUCTION));
			ArchambaultTracker.getInstance().getTracker().sendEvent("Autres", "Importation", "Oui", null);
			ArchambaultTracker.getInstance().getTracker().setCustomDimension(1, "Imported");
			hasImportationQuestion = false;
			importationQuestion = null;		
		}

		@Override
		public void cancel() 
		{
			PopupManager.getInstance().showInformationPopup(MainTabActivity.this, null, getText(R.string.POPUP_IMPORTATION_LATER_TITLE).toString(), getText(R.string.POPUP_IMPORTATION_LATER_TEXT).toString(), getText(R.string.POPUP_IMPORTATION_LATER_ACTION).toString());

			//Google Analytics				
			Persistent.setIsFirstUse(false);
			ArchambaultTracker.getInstance().getTracker().sendView(getString(R.string.ANALYTICS_IMPORTATION_RELOAD));
			ArchambaultTracker.getInstance().getTracker().sendEvent("Autres", "Importation", "Non", null);			
			ArchambaultTracker.getInstance().getTracker().setCustomDimension(1, "Non-Imported");
			hasImportationQuestion = false;
			importationQuestion = null;
		}
	};

	/**
	 * Listener for the result of the history importation.
	 */
	public OnServerManagerResultListener historyResultListener = new OnServerManagerResultListener()
	{

		@Override
		public void onSuccess() 
		{
			ArchambaultTracker.getInstance().getTracker().sendView(getString(R.string.ANALYTICS_IMPORTATION_CONFIRMATION));
			MainTabActivity.this.runOnUiThread(new Runnable() {
				public void run() {
					if (getLocalActivityManager().getCurrentActivity() instanceof MoreGroupActivity)
					{
						MoreGroupActivity activity = (MoreGroupActivity) getLocalActivityManager().getCurrentActivity();
						MoreActivity moreActivity = (MoreActivity) activity.getCurrentActivity();
						moreActivity.refreshView();
					}

					Persistent.setIsImportationCompleted(true);
					PopupManager.getInstance().showInformationPopup(MainTabActivity.this, null, getText(R.string.POPUP_IMPORTATION_SUCESS_TITLE).toString(), getText(R.string.POPUP_IMPORTATION_SUCESS_TEXT).toString(), getText(R.string.POPUP_IMPORTATION_SUCESS_ACTION).toString());			                    
				}
			});  			
		}

		@Override
		public void onErrorWithParams(Collection<String> errors) 
		{
			//No action
		}

		@Override
		public void onErrorWithParams(String error) 
		{	
			//No Action

		}		
	};

	@Override
	public void onCreate(Bundle savedInstanceState)
	{	
		//Bugsense
		BugSenseHandler.initAndStartSession(MainTabActivity.this, getString(R.string.api_key));

		//Analytics
		ArchambaultTracker.initTracker(this);

		requestWindowFeature(Window.FEATURE_NO_TITLE);

		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_main_tab);

		pastTabId = getString(R.string.MY_BOOKS_MY_BOOKS_TAB);
		
		if(Persistent.getSharedPreferences() == null)
		{
			Persistent.setSharedPreferences(getSharedPreferences("viewerPreferences", MODE_PRIVATE));
		}

		//Path init.
		if (Constants.COVER_PATH == null)
			Constants.COVER_PATH = getExternalFilesDir(null).getAbsolutePath()+"/covers";

		if (Constants.BOOK_PATH == null)
			Constants.BOOK_PATH = getExternalFilesDir(null).getAbsolutePath()+"/epubs";


		initContent();	

		//We look if a popup is displayed when we switch orientation or set this to false by default.
		if (savedInstanceState != null)
		{
			isRotation = true;
			//Set all the right popup in different state.
			if(savedInstanceState.getBoolean(USB_IMPORTATION, false))
			{				
				scanDocumentDirectory(true, true);
			}
			if(savedInstanceState.getBoolean(JOIN_ACCOUNT, false))
			{				
				displayJoinAccountPopup();
			}
			if(savedInstanceState.getBoolean(ACTIVATION, false))
			{				
				displayActivationPopup();
			}
			if(savedInstanceState.getBoolean(CORRUPT, false))
			{
				displayBookCorruptedPopup();
			}
			if(savedInstanceState.getBoolean(JOIN_ACCOUNT_2, false))
			{				
				displayJoinAccount2();
			}
			if(savedInstanceState.getBoolean(MULTIPLE_ACCOUNT, false))
			{				
				displayMultipleActivationPopup();
			}
			if(savedInstanceState.getBoolean(WEB_IMPORTATION, false))
			{				
				displayImporationPopUp();
			}
			if(savedInstanceState.getBoolean(MORE_REDIRECTION, false))
			{				
				displayMoreRedirectionPopUp();
			}
			if(savedInstanceState.getBoolean(TOO_MANY_ACTIVATION, false))
			{				
				displayTooManyActivationPopup();
			}
			if(savedInstanceState.getBoolean(SYNC_ERROR, false))
			{
				displaySyncErrorPopUp();
			}
			if(savedInstanceState.getBoolean(DOWNLOAD_ERROR, false))
			{
				displayDownloadErrorPopUp();
			}					
		}
		else
			isRotation = false;

		ViewGroup root = (ViewGroup) getWindow().getDecorView().getRootView();
		setFont(root, RBGlobal.font);

	}

	/**
	 * Return a result from one of our popups.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) 
	{
		if (requestCode == WELCOME_ACTIVITY_REQUEST)
		{
			if(resultCode == Activity.RESULT_CANCELED)
			{
				finish();
			}
			else
			{
				//We start the verification for update the repo. see verification()
				Intent intent = new Intent(getApplicationContext(), ActivationActivity.class);		
				startActivityForResult(intent, ACTIVATION_WEB_REQUEST);	
				if(tabHost.getCurrentTabTag() != getString(R.string.MY_BOOKS_MY_BOOKS_TAB))
					switchTab(Tab.MY_BOOKS.ordinal());
			}

			//Set this boolean to prevent problem when waking up the applications.
			isActivationResultAction = true;
		}

		if (requestCode == ACTIVATION_WEB_REQUEST)
		{
			if(resultCode == Activity.RESULT_CANCELED)
			{
				//If we do not want to activate or we close app.
				showWelcomeActivity(false);
			}
			else
			{
				//Initalize our repo after a connection.
				RepoManager.initRepo(this);
				if(Persistent.getAdobeId(0) != null && Persistent.getAdobePassword(0) != null && !Persistent.getAdobeId(0).equalsIgnoreCase("") && !Persistent.getAdobePassword(0).equalsIgnoreCase(""))
				{
					RBGlobal.changingAdobeUser = false;
					verification();
				}
				else
				{					
					//No account stored.
					displayActivationPopup();
				}
			}

			//Set this boolean to prevent problem when waking up the applications.
			isActivationResultAction = true;
		}

		if (requestCode == JOIN_ACCOUNTS_URI_CLONE_REQUEST)
		{		
			String id = getTabHost().getCurrentTabTag();
			Activity activity = getLocalActivityManager().getActivity(id);
			if(activity instanceof MyBooksFragmentActivity)
			{
				((MyBooksFragmentActivity)activity).intSynchronizeAction();
			}

			//Set this boolean to prevent problem when waking up the applications.
			isActivationResultAction = true;
		}
		
		if (requestCode == IMPORTATION_WEB_REQUEST)
		{
			//Importation cancelled.
			if(resultCode == Activity.RESULT_CANCELED)
			{																		
				PopupManager.getInstance().showInformationPopup(MainTabActivity.this, null, getText(R.string.POPUP_IMPORTATION_LATER_TITLE).toString(), getText(R.string.POPUP_IMPORTATION_LATER_TEXT).toString(), getText(R.string.POPUP_IMPORTATION_LATER_ACTION).toString());		
			}
			else
			{
				Persistent.setIsFirstUse(false);
				importHistory(false);
			}

			//Set this boolean to prevent problem when waking up the applications.
			isActivationResultAction = true;
		}
		
		if (requestCode == MULTIPLE_ACTIVATION)
		{
			//Cancel button.
			if(resultCode == Activity.RESULT_CANCELED)
			{			
				Log.d("READBOOKS", "\n\n**********************\nMultiple Activation - Cancel\n**********************\n\n");
				Activity activity = getLocalActivityManager().getActivity(getTabHost().getCurrentTabTag());

				if(activity instanceof MyBooksFragmentActivity)
					FulfillementTask.getInstance().removeBooks(true);
				else
					FulfillementTask.getInstance().removeBooks(false);
			}
			else if(resultCode == Activity.RESULT_OK)
			{
				runOnUiThread(new Runnable() {
					public void run() {
						Log.d("READBOOKS", "\n\n**********************\nMultiple Activation - Retry to download book\n**********************\n\n");
						FulfillementTask.getInstance().retryBook();

						Activity activity = getLocalActivityManager().getActivity(getTabHost().getCurrentTabTag());
						if(activity instanceof MyBooksFragmentActivity)
							((MyBooksFragmentActivity)activity).filterAndSetData(RBGlobal.keyword);
					}
				});
			}

			//Set this boolean to prevent problem when waking up the applications.
			isActivationResultAction = true;
		}
	}

	@Override
	/**
	 * If an intent comes when the app is open this methode is called.
	 */
	public void onNewIntent(Intent intent)
	{
		Uri uri = intent.getData();

		// *** ADOBE DEVICE ACTIVATION RELATED *****
		if(DRMProcessorClient.getInstance().isDeviceActivated() && (intent != null) && (intent.getAction() != null) 
				&& intent.getAction().equals(Intent.ACTION_VIEW))
		{	
			PopupManager.getInstance().showLoadingPopup(this);
			// Get a hold of the Uri that was intended to be handled.
			Uri intentData = intent.getData();
			String scheme = intentData.getScheme();

			// Download the external book from the web.
			if(scheme.equalsIgnoreCase("http") || scheme.equalsIgnoreCase("https"))
			{
				//get name
				String filePath = Uri.decode(intent.getDataString());
				if (filePath.toLowerCase(Locale.getDefault()).endsWith(".pdf") || filePath.toLowerCase(Locale.getDefault()).endsWith(".epub") || filePath.toLowerCase(Locale.getDefault()).endsWith(".acsm")){
					String[] separated = filePath.toLowerCase(Locale.getDefault()).split("/");		
					String value = separated[separated.length-1];							
					if(!TextUtils.isEmpty(value)){
						StorageUtil storage = new StorageUtil(this);
						String preferredFileName = storage.getFulfilledBookPath()+"/" + value;
						File preferredFile = new File(preferredFileName);
						if(preferredFile != null && !preferredFile.exists())
						{
							DownloaderExternalBookTask downloaderExternalBookTask = new DownloaderExternalBookTask(filePath, preferredFileName, externalBookListener);
							downloaderExternalBookTask.execute(new String[0]);
						}
						else
							PopupManager.getInstance().hideLoadingPopup();
					}
				}										
				else
					PopupManager.getInstance().hideLoadingPopup();
			}else if(scheme.equalsIgnoreCase("lecture"))
			{
				this.purchaseRedirection();
			}
			else if(scheme.equalsIgnoreCase("startreading"))
			{
				String query = uri.getQuery();
				String[] stArray = query != null ? query.split("&") : new String[0];
				String[] idPair = stArray.length > 1 ? stArray[0].split("=") : new String[0];
				String[] userPair = stArray.length > 1 ? stArray[1].split("=") : new String[0];
				String idBook = idPair.length > 1 ? idPair[1] : null;
				String user = userPair.length > 1 ? userPair[1] : null;

				if(idBook == null || user == null)
				{
					PopupManager.getInstance().hideLoadingPopup();
				}
				else if(user.equalsIgnoreCase(Persistent.getAdobeId(0)))
				{
					Book book = null;
					try {
						book = RepoManager.getInstance().books.getByID(Integer.parseInt(idBook));
					} catch (NumberFormatException e) {
						e.printStackTrace();
					}
					if(book != null)
						RBGlobal.currentBook = book;
					if(book != null && book.isDownloaded())
					{
						switchToReaderFragmentWithBook(RBGlobal.currentBook);
					}
					else
						PopupManager.getInstance().hideLoadingPopup();
				}
				else
				{
					displayActivationPopup();
				}
			}	
		}		
		// Clear the intent after processing so we don't accidentally process it again.
		setIntent(new Intent());
	}

	
	@Override
	protected void onResume() 
	{		
		//Get the Display for use the orientation and the screen size
		display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
		currentOrientation = display.getOrientation();
		

		//Constants
		Constants.ACSM_PATH = getExternalFilesDir(null).getAbsolutePath();
		
		// We need to init the RMSDK at the start, as our content's loading mechanism depends on it.
		aReader.initializeRMSDK();
		//Initalize our repo.
		RepoManager.initRepo(this);

		// Start a verification that initiate our "reBook" and begin activation if it's and first launch for the application
		if((Persistent.isConnectionCompleted() || Persistent.getAdobeId(0)==null 
				|| Persistent.getAdobePassword(0)==null || Persistent.getAdobeId(0).equalsIgnoreCase("") 
				|| Persistent.getAdobePassword(0).equalsIgnoreCase("")) && !isActivationResultAction)
		{
			init(isRotation);		
			if(DRMProcessorClient.getInstance().isDeviceActivated() && !Persistent.isFirstUse() && Persistent.getOpenBookOnLaunch() && RBGlobal.currentBook != null) 
			{ 					
				Log.d("READBOOKS", "\n\n**********************\nOpen the application at the last read page\n**********************\n\n");
				switchToReaderFragmentWithBook(RBGlobal.currentBook);
			} 
		}
		
		if(isActivationResultAction)
		{
			isActivationResultAction = false;
		}

		//We check if there is an account save and if the service don't wake up the application without an activated account. 
		//(for example after a wireless activation in the wireless library application)
		if(Persistent.getAdobeId(0)!= null && Persistent.getAdobeId(0).length()>0 && appHidden)
		{
			//start the Synchro
			//if the application is closed during one download, the download start again here in the application
			if(CommonFunction.IsNetworkAvailable(this) && !Persistent.isFirstUse())
				startService(false, false, false);
		}

		// Initializing the repository and the resources if needed.
		if(RepoManager.getInstance() == null){
			RepoManager.initRepo(this);
		}
		if(CommonFunction.ressource == null){
			CommonFunction.ressource = getResources();
		}

		// Initializing for image loader.
		ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(getApplicationContext())
		.threadPoolSize(3).threadPriority(Thread.NORM_PRIORITY - 2).memoryCacheSize(1500000)
		.denyCacheImageMultipleSizesInMemory().discCacheFileNameGenerator(new Md5FileNameGenerator()).enableLogging().build();
		ImageLoader.getInstance().init(config);

		// Set the default font if none has been set.
		if (RBGlobal.font == null)
			RBGlobal.font = Typeface.createFromAsset(getAssets(), "fonts/National-Regular.otf");

		if(!hasResetAccount)
		{
			PopupManager.getInstance().showAll(MainTabActivity.this);
		}
		
		if(hasTooManyActivationInformation)
		{
			displayTooManyActivationPopup();			
		}
		
		super.onResume();
	}


	@Override
	protected void onPause()
	{	
		//Hide all popups before the pause.
		PopupManager.getInstance().dismissAll();
		if(display.getOrientation() == currentOrientation && (Persistent.getAdobeId(0)!= null && Persistent.getAdobeId(0).length()>0
				&& CommonFunction.IsNetworkAvailable(this) && !RBGlobal.changingAdobeUser))
		{
			if(RBGlobal.currentBook != null)
			{
				RBGlobal.currentBook.updateModifyDate();
				RBGlobal.currentBook.save();
			}

			if(!hasTooManyActivationInformation)
			{
				startService(false, false, false);
			}			
		}
		if(importationQuestion != null)
			importationQuestion.dismiss();

		if(usbBookQuestion != null)
			usbBookQuestion.dismiss();

		if(joinQuestion != null)
			joinQuestion.dismiss();
		
		if(bookCorruptedDeleteQuestion != null)
			bookCorruptedDeleteQuestion.dismiss();
		
		if(activationInformation != null)
			activationInformation.dismiss();
		
		if(tooManyActivationInformation != null)
			tooManyActivationInformation.dismiss();
		
		if(join2Question != null)
			join2Question.dismiss();
		
		if(multipleQuestion != null)
			multipleQuestion.dismiss();
		
		if(moreRedirectionQuestion != null)
			moreRedirectionQuestion.dismiss();
		
		if(syncError != null)
			syncError.dismiss();		
		
		//Save the shown tab's screens (and their own screens) now, while resumed: since Android 9 the tab manager saves only a resumed child's state, and a rotation saves after the stop.
		getLocalActivityManager().saveInstanceState();
		super.onPause();
	}

	@Override
	/**
	 * Method called when the activity is no longer visible.
	 */
	protected void onStop() 
	{		
		super.onStop();

		//The app is hidden to the user
		appHidden = true;			
	}

	@Override
	/**
	 * Method called when the activity is killed.
	 */
	public void onDestroy()
	{
		//The app is hidden to the user
		appHidden = false;

		//if the app is closed
		if (this.isFinishing())
		{				

			//Set the books with the cancelled flag at false for a new activation if the user cancel the downloadProgressFiles
			List<Book> downloadingBooks = RepoManager.getInstance().books.getDownloadingBooks();
			for(Book downloadingBook : downloadingBooks) 
			{				
				downloadingBook.setIsDownloading(false);
				downloadingBook.save();
			}
			
			//if the change account button was pushed
			if(isChangeUserMode)
				isChangeUserMode = false;								
			RepoManager.getInstance().close();
			BugSenseHandler.closeSession(MainTabActivity.this);

			ArchambaultApplication aReader = (ArchambaultApplication)getApplicationContext();					

			RBGlobal.currentBook = null;
			if (aReader != null && aReader.currentBook != null) 
			{		
				Runnable closeBook = new Runnable()
				{
					public void run() {
						Thread.currentThread().setName("closeBook1");
						aReader.currentBook.close();
						aReader.currentBook = null;	
					}
				};
				ArchambaultApplication.submitRMSDKOperation(closeBook);
			}

			//when the application is closed
			stopService();
		}			
		super.onDestroy();
	}

	/**
	 * Save the displayed popups so they can be shown again after the activity is recreated.
	 */
	@Override
	protected void onSaveInstanceState(Bundle outState) 
	{
			if(outState == null)
				outState = new Bundle();
			if(usbBookQuestion != null)
				outState.putBoolean(USB_IMPORTATION, hasUsbBookQuestion);

			if(joinQuestion != null)
				outState.putBoolean(JOIN_ACCOUNT, hasJoinQuestion);

			if(activationInformation != null)
				outState.putBoolean(ACTIVATION, hasActivationInformation);
			
			if(tooManyActivationInformation != null)
				outState.putBoolean(TOO_MANY_ACTIVATION, hasTooManyActivationInformation);

			if(join2Question != null)
				outState.putBoolean(JOIN_ACCOUNT_2, hasJoin2Question);
			
			if(bookCorruptedDeleteQuestion != null)
				outState.putBoolean(CORRUPT, hasBookCorruptedDeleteQuestion);
			
			if(multipleQuestion != null)
				outState.putBoolean(MULTIPLE_ACCOUNT, hasMultipleQuestion);
			
			if(importationQuestion != null)
				outState.putBoolean(WEB_IMPORTATION, hasImportationQuestion);
			
			if(moreRedirectionQuestion != null)
				outState.putBoolean(MORE_REDIRECTION, hasMoreRedirectionQuestion);
			
			if(syncError != null)
				outState.putBoolean(SYNC_ERROR, hasSyncError);
			
			if(downloadError != null)
				outState.putBoolean(DOWNLOAD_ERROR, hasDownloadError);

		super.onSaveInstanceState(outState);
	}
			
	/**
	 * initialize all the buttons in the view of the tab host element and add listener on it.
	 */
	private void initContent()
	{		
		aReader = (ArchambaultApplication)getApplication();
		aReader.initializeRMSDK();

		appHidden = false;
		metrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(metrics);
		errorMessage = new ErrorMessage(MainTabActivity.this,aReader, errorListener);

		loadingInProgress = false;
					
		tabHost = (TabHost) findViewById(android.R.id.tabhost);
		tabHost.setOnTabChangedListener(onTabChangeListener);

		openingBook = false;

		addTab(0, getString(R.string.MY_BOOKS_MY_BOOKS_TAB), R.drawable.selector_tab_my_books, MyBooksFragmentActivity.class);
		addTab(1, getString(R.string.MAIN_NOW_READING_TAB), R.drawable.selector_tab_now_reading, WebViewActivity.class);
		addTab(2, getString(R.string.MAIN_NEWS_TAB), R.drawable.selector_tab_news, WebViewActivity.class);
		addTab(3, getString(R.string.MAIN_MORE_TAB), R.drawable.selector_tab_more, MoreGroupActivity.class);
	}

	/**
	 * Verification see what we do first of all when opening the application
	 */
	private void init(boolean isRotation) 
	{			
		if(!isRotation)
		{
			//Verify if SD card exist on the tablet
			if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()))
				finish();			

			//Update the activation records in the viewer's SDK.
			Runnable updateActivations = new Runnable() 
			{
				@Override
				public void run() 
				{                    
					DRMProcessorClient.getInstance().updateActivationRecords();
				}
			};

			Future<?> updateActivationsFuture = ArchambaultApplication.submitRMSDKOperation(updateActivations);
			try {
				updateActivationsFuture.get();
			} catch (InterruptedException e1) {
				e1.printStackTrace();
				BugSenseHandler.sendException(e1);
			} catch (ExecutionException e1) {
				e1.printStackTrace();
				BugSenseHandler.sendException(e1);
			}

			//Start the verification if we can't have at least one account and we never had one. Ensure that we are never in the middle of a connexion.
			if(!DRMProcessorClient.getInstance().isDeviceActivated() && !Persistent.isConnectionCompleted())
			{			
				Log.d("READBOOKS", "\n\n**********************\nFirst Start Application - showActivationActivity\n**********************\n\n");
				showWelcomeActivity(false);			
			}
			else if(!Persistent.isConnectionCompleted())
			{				
				showWelcomeActivity(false);
			}
			else if(Persistent.isConnectionCompleted())
			{
				RBGlobal.changingAdobeUser = false;
				verification();
			}		
		}
	}

	/**
	 * Verification see what we do first of all when opening the application
	 */
	private void verification() 
	{	
		if(DRMProcessorClient.getInstance().isDeviceActivated() && !Persistent.isFirstUse())
		{
			Log.d("READBOOKS", "\n\n**********************\nRestart Application\n**********************\n\n");

			//Reset all downloading when the app was kill.
			List<Book> allBooks = RepoManager.getInstance().books.getAll();
			for(Book book : allBooks) 
			{
				if(book.isDownloading())
				{
					book.setIsDownloading(false);
					book.setIsBackendDownloaded(false);
					book.save();
				}				
			}

			// Start of the service for the synchronisation
			if(!serviceStarted)
				startService(true, false, false);

			// Look if we need to scan the USB files only if the app don't restart after an USB delete
			if(!isRotation)
				scanDocumentDirectory(true, true);

		}
		else
			// For the First use of application
		{
			Log.d("READBOOKS", "\n\n**********************\nFirst Start Application - verification\n**********************\n\n");

			// During Activation the differents elements of the view are not available, they are set to invisible or unclickable
			// Display default content for various elements on the screen until we have something to display
			PopupManager.getInstance().showLoadingPopup(MainTabActivity.this);

			startActivation();
		}
		//Set the BugSense user identifier
		BugSenseHandler.setUserIdentifier(Persistent.getEmailUser(0));

	}

	/**
	 * Go back to my books and synchronize after a purchase.
	 */
	private void purchaseRedirection(){
		switchTab(Tab.MY_BOOKS.ordinal());
		//refresh from ebook purchase, now get new ebook...
		if(CommonFunction.IsNetworkAvailable(this))
		{
			startService(false, true, false);
		}
		else
			PopupManager.getInstance().hideLoadingPopup();
	}

	/**
	 * Set the font for popups and view created by one Activity.
	 * @param group the ViewGroup of the view.
	 * @param font the default font for the current Text.
	 */
	public void setFont(ViewGroup group, Typeface font) 
	{
		int count = group.getChildCount();
		View v;
		for(int i = 0; i < count; i++) 
		{
			v = group.getChildAt(i);
			if(v instanceof TextView || v instanceof Button || v instanceof CustomExpandableList) 
			{
				((TextView)v).setTypeface(font);
			}				
			else if(v instanceof ViewGroup)
			{
				setFont((ViewGroup)v, font);
			}			
		}
	}

	/**
	 * Add a tab into the current tabHost.
	 * @param id The reference on the tab.
	 * @param labelId The text show on the button.
	 * @param drawableId The image show on the button.
	 * @param c The class called when switch to the tab.
	 */
	private void addTab(int id, String labelId, int drawableId, Class<?> c) 
	{
		TabHost tabHost = getTabHost();	

		// Create an Intent to launch an Activity for the tab (to be reused).
		Intent intent = new Intent(this, c);
		TabHost.TabSpec spec;

		// Initialize a TabSpec for each tab and add it to the TabHost, setting the intent as the one created before.
		spec = tabHost.newTabSpec(labelId);

		//****If GroupActivity is needed****
		if(labelId.equalsIgnoreCase(getString(R.string.MAIN_NOW_READING_TAB)))
		{
			intent = new Intent(this, NowReadingGroupActivity.class);
			if (getIntent().getExtras() != null)
				intent.putExtras(getIntent().getExtras());
		}
		else if(labelId.equalsIgnoreCase(getString(R.string.MY_BOOKS_MY_BOOKS_TAB)))
		{
			intent = new Intent(this, MyBooksFragmentActivity.class);
			if (getIntent().getExtras() != null)
				intent.putExtras(getIntent().getExtras());
		}
		else if(labelId.equalsIgnoreCase(getString(R.string.MAIN_NEWS_TAB)))
		{			
			intent = new Intent(this, WebViewActivity.class);
			intent.putExtra("WEB_VIEW_PAGE", WebViewActivity.PageToLoad.NEWS.ordinal());
		}

		View tabIndicator = LayoutInflater.from(this).inflate(R.layout.tab_indicator, getTabWidget(), false);        
		tabIndicator.setBackgroundResource(drawableId);
		tabIndicator.setId(id);
		tabIndicator.setOnTouchListener(onTouchListener);

		TextView title = (TextView) tabIndicator.findViewById(R.id.title);
		title.setText(labelId);

		spec.setIndicator(tabIndicator);
		spec.setContent(intent);
		tabHost.addTab(spec);
	}

	/**
	 * Display a popup for informate the user than the current book is corrupted and delete it if send request.
	 */
	private void displayBookCorruptedPopup() 
	{
		//Book Synchronized
		if(RBGlobal.currentBook.getSynchronizable())	
		{
			PopupManager.getInstance().showInformationPopup(this, null, getString(R.string.BOOK_IS_CORRUPTED_PROMPT_TITLE), getString(R.string.BOOK_IS_CORRUPTED_PROMPT), getString(R.string.BOOK_IS_CORRUPTED_PROMPT_ACTION1));
		}
		//Side Loaded book
		else
		{
			bookCorruptedDeleteQuestion = new QuestionPopupView(MainTabActivity.this, deleteListener, true);
			bookCorruptedDeleteQuestion.setObject(RBGlobal.currentBook);
			bookCorruptedDeleteQuestion.setInformations(getText(R.string.BOOK_IS_CORRUPTED_SIDELOAD_PROMPT_TITLE).toString(), getText(R.string.BOOK_IS_CORRUPTED_SIDELOAD_PROMPT).toString(), getText(R.string.BOOK_IS_CORRUPTED_SIDELOAD_ACTION1).toString(), getText(R.string.BOOK_IS_CORRUPTED_SIDELOAD_ACTION2).toString());
			bookCorruptedDeleteQuestion.show();
			hasBookCorruptedDeleteQuestion = true;
		}
	}

	/**
	 * Display the activation informations popup.
	 */
	private void displayActivationPopup() 
	{
		PopupClass popup = new PopupClass();
		popup.type = PopupManager.PopupType.INFORMATION;
		popup.message = getString(R.string.ACTIVATION_PROMPT);
		popup.validation = getString(R.string.ACTIVATION_PROMPT_ACTION1);
		popup.title = getString(R.string.ACTIVATION_PROMPT_TITLE);

		activationInformation = new InformationPopupView(MainTabActivity.this, activationListener, popup);
		activationInformation.setInformations(popup.title, popup.message, popup.validation);
		activationInformation.show();	
		
		hasActivationInformation = true;
	}

	/**
	 * Display the tool much activation informations popup.
	 */
	private void displayTooManyActivationPopup() 
	{
		PopupClass popup = new PopupClass();
		popup.type = PopupManager.PopupType.INFORMATION;
		popup.message = getString(R.string.ACT_TOO_MANY_ACTIVATIONS);
		popup.validation = getString(R.string.ACT_TOO_MANY_ACTIVATIONS_ACTION1);
		popup.title = getString(R.string.ACT_TOO_MANY_ACTIVATIONS_TITLE);

		tooManyActivationInformation = new InformationPopupView(MainTabActivity.this, tooManyActivationListener, popup);
		tooManyActivationInformation.setInformations(popup.title, popup.message, popup.validation);
		tooManyActivationInformation.show();	
		
		hasTooManyActivationInformation = true;
	}

	/**
	 * Walk the table of contents; currently does nothing.
	 * @param rmTocItem an RMTocItem element.
	 */
	private void walkTableOfContents(RMTocItem rmTocItem)
	{
	}

	public void showTabBar()
	{
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		findViewById(R.id.main_tabs).setLayoutParams(params);
		findViewById(R.id.main_tabs).setVisibility(View.VISIBLE);

		LinearLayout.LayoutParams params2 = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT, 0.9f);
		findViewById(R.id.main_layout).setLayoutParams(params2);
	}

	public void hideTabBar()
	{
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.FILL_PARENT, 0);
		findViewById(R.id.main_tabs).setLayoutParams(params);
		findViewById(R.id.main_tabs).setVisibility(View.INVISIBLE);

		LinearLayout.LayoutParams params2 = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT, 0.1f);
		findViewById(R.id.main_layout).setLayoutParams(params2);
	}

	/**
	 * Change the displayed tab.
	 * @param tabNumber the new displayed tab.
	 */
	public void switchTab(int tabNumber) 
	{
		if(tabHost != null)
		{
			//Clear the Now Reading History
			if(tabNumber == Tab.NOW_READING.ordinal())
			{
				NowReadingGroupActivity activity = (NowReadingGroupActivity)getLocalActivityManager().getActivity(getString(R.string.MAIN_NOW_READING_TAB));
				if(activity != null){					
					activity.killNotReadingActivity();
				}
			}		
			
			tabHost.setCurrentTab(tabNumber);			
		}
	}

	/**
	 * Display the reader for the entry book object.
	 * @param book the book we want to display.
	 */
	public void switchToReaderFragmentWithBook(Book book)
	{
		Log.d("READBOOKS", "\n\n**********************\nSwitch To Reader\n**********************\n\n");
		if(book.isDRMFree() == null)
		{
			//error on adding books to library
			Log.d("READBOOKS", "\n\n**********************\nSwitch To Reader - ERROR\n**********************\n\n");
		}
		else
		{
			// set time for sec cert file
			RBGlobal.sec_certif = System.currentTimeMillis();
			
			book.updateModifyDate();
			book.updateOpenedDate();
			book.save();
						
			if(RBGlobal.currentBook != null && book.getBookID() != Persistent.getCurrentBook())
			{
				//Google Analytics
				stringAuthorsAndTitle = CommonFunction.createAuthorsTitleStringForAnalytics(RBGlobal.currentBook.getContributors(), RBGlobal.currentBook.getTitle(),"/");
				ArchambaultTracker.getInstance().getTracker().sendView(getString(R.string.ANALYTICS_READING) + stringAuthorsAndTitle);
				stringAuthorsAndTitle = CommonFunction.createAuthorsTitleStringForAnalytics(RBGlobal.currentBook.getContributors(), RBGlobal.currentBook.getTitle(),"|");
				ArchambaultTracker.getInstance().getTracker().sendEvent("Lecture", "Ouverture d\u2019un livre", stringAuthorsAndTitle, null);
			}

			//Et on vérifie si le livre est déjà ouvert et si il n'y a pas d'erreur
			if(book.getBookID() == Persistent.getCurrentBook() && RBGlobal.bookInitialized && aReader.currentBook != null && RBGlobal.currentBook != null)
			{
				RBRMBook tmp = new RBRMBook(RBGlobal.currentBook.getBookPath(), 0);
				tmp.load();
				Collection<String> stateErrors = tmp.getStateErrorMessages();
				Collection<String> processErrors = tmp.getProcessErrorMessages();				

				if((processErrors != null && processErrors.size() > 0) || !tmp.isLoaded())
				{
					// The book is closed before the Now Reading tab shows below, so the reader finds no book
					// instead of one closing under it.
					if(stateErrors != null && stateErrors.size() > 0)
					{
						errorMessage.showErrors(stateErrors);
						try { ArchambaultApplication.submitRMSDKOperation(closeBook).get(); } catch (Exception e) { e.printStackTrace(); }
					}
					else if(processErrors != null && processErrors.size() > 0)
					{
						errorMessage.showErrors(processErrors);
						try { ArchambaultApplication.submitRMSDKOperation(closeBook).get(); } catch (Exception e) { e.printStackTrace(); }
					}

					RBGlobal.currentBook = null;
				}
				else
				{
					Persistent.setCurrentBook(book.getBookID());
					Book b = RepoManager.getInstance().books.getByID(RBGlobal.currentBook.getBookID());
					RBGlobal.currentBook.setReadingPosition(b.getReadingPosition());
				}

				tmp.close();
				switchTab(Tab.NOW_READING.ordinal());
			}
			else
			{
				Persistent.setCurrentBook(book.getBookID());
				RBGlobal.currentBook = book;			
				RBGlobal.bookInitialized = false;	
				if(!loadingInProgress)
					selectBook(book.getBookPath());
			}
		}				
	}

	protected void selectBook(String filename)
	{
		new StorageUtil(this);
		final String filepath = filename;

		Runnable createBook = new Runnable()
		{
			public void run()
			{
				aReader.currentBook = new RMBook(filepath, Math.min(metrics.xdpi, metrics.ydpi));
			}
		};

		Runnable submitRMSDK = new Runnable()
		{
			public void run()
			{
				Future<?> futureBook = ArchambaultApplication.submitRMSDKOperation(createBook);
				try 
				{
					futureBook.get();
				} 
				catch (InterruptedException e) {
					e.printStackTrace();
				} catch (ExecutionException e) {
					e.printStackTrace();
				}

				Runnable loadBook = new Runnable() {
					public void run() 
					{
						// load initialize the rmtrocitem for view the other part (PageViewFragment or SoftKeyboard)
						aReader.currentBook.load(MainTabActivity.this);
						// Set the display density of the device we're on (does not factor in the Zoom.xml zoom factor)
						aReader.currentBook.setDpi(Math.min(metrics.xdpi, metrics.ydpi));							
						aReader.rmTocItem = aReader.currentBook.getRootOfToc();											
					}
				};
				ArchambaultApplication.submitRMSDKOperation(loadBook);
			}
		};

		runOnUiThread(submitRMSDK);
	}

	public Uri getBookUri(String filepath)
	{
		return Uri.parse(filepath);
	}

	private ContentValues getMetadataFromRMSDK(final RMBook book)
	{
		Runnable getMetadata = new Runnable()
		{
			@Override
			public void run() 
			{
				if(book.isLoaded()){
					book.getMetadata();
				}
			}
		};

		Future<?> futureMetadata = ArchambaultApplication.submitRMSDKOperation(getMetadata);

		try {
			futureMetadata.get();
		} catch (InterruptedException e) {
			e.printStackTrace();
		} catch (ExecutionException e) {
			e.printStackTrace();
		}

		ContentValues contentValues = new ContentValues();

		if (book.getTitle() != null && book.getTitle().length() > 0)
			contentValues.put("dc_title", book.getTitle().trim());

		if(book.getCreator() != null && book.getCreator().length() > 0)
			contentValues.put("dc_creator", book.getCreator().trim());	

		if(book.getPublisher() != null && book.getPublisher().length() > 0)
			contentValues.put("dc_publisher", book.getPublisher().trim());

		if(book.getFormat() != null && book.getFormat().length() > 0)
			contentValues.put("dc_format", book.getFormat().trim());        

		if(book.getLanguage() != null && book.getLanguage().length() > 0)
			contentValues.put("dc_language", book.getLanguage().trim());

		if(book.getDescription() != null && book.getDescription().length() > 0)
			contentValues.put("dc_description", book.getDescription().trim());

		if(book.getIdentifier() != null && book.getIdentifier().length() > 0)
			contentValues.put("dc_identifier", book.getIdentifier().trim());

		return contentValues;
	}	

	public void loadingFinished() 
	{
		Runnable finishLoading = new Runnable() {

			public void run() 
			{
				if(aReader.currentBook != null)
				{
					Collection<String> stateErrors = aReader.currentBook.getStateErrorMessages();
					Collection<String> processErrors = aReader.currentBook.getProcessErrorMessages(); 

					final Runnable closeBook = new Runnable()
					{
						public void run() {
							aReader.currentBook.close();
							aReader.currentBook = null;	
						}
					};

					if (processErrors != null && processErrors.size() == 0 && aReader.currentBook.isLoaded())
					{
						String fileUrl = aReader.currentBook.getFileUrl();
						String filename = ArchambaultApplication.getBookFilenameFromPath(fileUrl);

						Uri bookUri = getBookUri(fileUrl);
						if (bookUri != null)
						{
							currentBookURI = bookUri;

							ContentValues initialValues = getMetadataFromRMSDK(aReader.currentBook);

							//Here save the name of the book who are open.
							initialValues.put("file_name", filename);


							try {
								getContentResolver().update(currentBookURI, initialValues, null, null);
							} catch (IllegalArgumentException e) {
								RMLog.d(TAG, "Caught IllegalArgumentException"+e.toString());
							} catch (NullPointerException e) {
								// Thrown when updating DB metadata after opening a book that doesn't fully initialize.
								Log.e(TAG, "Caught NullPointerException while updating metadata", e);
							}

							// This function needs to be called at book load time.
							aReader.currentBook.initializePageProgressionDirection();

							// When the book is fully loaded, terminate the background permit, so
							// as to allow the memory intensive cache and book opening
							ArchambaultApplication.pauseNonVitalExecutors();

							RBGlobal.currentBook.setIsOpened(true);
							//This allow us to set the "Pagination progress" view to show the page changing.
							aReader.mainTabActivity = MainTabActivity.this;
							switchTab(Tab.NOW_READING.ordinal());

						}
						else
						{
							String errorMsg;
							if (fileUrl != null)
								errorMsg = String.format("Could not open book at: %s. URI is null.", fileUrl);
							else
								errorMsg = "Could not open book. URI is null.";
							Log.e(TAG, errorMsg);
							ArchambaultApplication.submitRMSDKOperation(closeBook);
						}
					}else if(stateErrors != null && stateErrors.size() > 0)
					{
						Runnable displayStateErrors = new Runnable() 
						{
							public void run() 
							{
								errorMessage.showErrors(stateErrors);
							}
						};

						String mostSevereError = aReader.getMostSevereError(stateErrors);

						// To process the error we need to split apart the error, which is
						// a string that contains parameters too. They are parsed out by using
						// the results of the split.
						String[] tokens = mostSevereError.split( " " );
						String errorToken = tokens[0];

						if (errorToken.equals("E_ADEPT_CORE_USER_NOT_ACTIVATED") && (tokens.length >= 3) && DRMProcessorClient.getInstance().isDeviceActivated() && aReader.isOnline())
						{
							String bookUserID = tokens[1];
							String operatorURL = tokens[2];
							activateJoinedAccounts(bookUserID, displayStateErrors);							
							lastJoinAccountsInfo = new JoinAccountsInfo(bookUserID, operatorURL);
						}
						else
						{
							displayStateErrors.run();
							ArchambaultApplication.submitRMSDKOperation(closeBook);
							RBGlobal.currentBook = null;
						}
					}
					else if(processErrors != null && processErrors.size() > 0)
					{
						errorMessage.showErrors(processErrors);
						ArchambaultApplication.submitRMSDKOperation(closeBook);
						RBGlobal.currentBook = null;
					}
					else if (!aReader.currentBook.isLoaded()) 
					{
						Log.e(TAG, String.format("Failed to load book at %s.\n No error message provided.", aReader.currentBook.getFileUrl()));
					}
				}			
			}
		};
		runOnUiThread(finishLoading);
	}

	private ContentValues parseACSMAndSetFieldsFromFile(String acsmFilename)
	{
		ContentValues values = new ContentValues();
		FileInputStream acsmStream = null;
		InputStreamReader acsmStreamReader = null;
		try{
			acsmStream = new FileInputStream(acsmFilename);
			acsmStreamReader = new InputStreamReader(acsmStream);
			XmlPullParserFactory xppFactory = XmlPullParserFactory.newInstance();
			xppFactory.setNamespaceAware(true);
			XmlPullParser xpp = xppFactory.newPullParser();

			xpp.setInput(acsmStreamReader);	
			int eventType = xpp.getEventType();
			while (eventType != XmlPullParser.END_DOCUMENT) 
			{			
				switch (eventType)
				{
				case XmlPullParser.START_TAG:
					String name = xpp.getName();
					String namespace = xpp.getPrefix();
					values.put("cloud_status", Integer.valueOf(0));
					if (name.equalsIgnoreCase("fulfillmentToken"))
					{
						values.put("fulfillment_status", Integer.valueOf(1));
					}
					else if(namespace != null && namespace.equalsIgnoreCase("dc"))
					{
						String text = xpp.nextText();
						if (text.length()>0)
						{
							if (name.equalsIgnoreCase("title"))
								values.put("dc_title", text.trim());
							else if(name.equalsIgnoreCase("creator"))
								values.put("dc_creator", text.trim());	
							else if(name.equalsIgnoreCase("publisher"))
								values.put("dc_publisher", text.trim());
							else if(name.equalsIgnoreCase("format"))
								values.put("dc_format", text.trim());							
							else if(name.equalsIgnoreCase("language"))
								values.put("dc_language", text.trim());
							else if(name.equalsIgnoreCase("description"))
								values.put("dc_description", text);
							else if(name.equalsIgnoreCase("identifier"))
								values.put("dc_identifier", text.trim());
						}
					}
					else if(name.equalsIgnoreCase("thumbnailURL"))
					{
						String text = xpp.nextText().trim();
						if(text.length()>0)						
							values.put("thumbnail_url", text);
					}
					else if(name.equalsIgnoreCase("distributor"))
					{
						String text = xpp.nextText();
						if(text.length()>0)
							values.put("distributor_id", text);
					}
					else if(name.equalsIgnoreCase("resource"))
					{
						String text = xpp.nextText();
						if(text.length()>0)
							values.put("resource_id", text);
					}
					break;
				default:
					//Not used
					break;
				}
				eventType = xpp.next();
			}
		} 
		catch (FileNotFoundException e) 
		{
			//Another crash intercepted.
		}
		catch (XmlPullParserException e) 
		{
			//The values read so far are returned.
		} 
		catch (IOException e) 
		{
			//The values read so far are returned.
		}
		finally
		{
			if (acsmStream != null){
				try {
					acsmStream.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}

			if (acsmStreamReader != null){
				try {
					acsmStreamReader.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		return values;
	}	

	/**
	 * Set the now reading page if the user archive a book and go on the home page.
	 * @param book the current book.
	 */
	public void switchToHomeForArchives(Book book)
	{
		switchTab(Tab.MY_BOOKS.ordinal());
		String id = getTabHost().getCurrentTabTag();
		Activity activity = getLocalActivityManager().getActivity(id);
		if(activity instanceof MyBooksFragmentActivity)
			((MyBooksFragmentActivity)activity).archiveBookFromDataSets(book);		
	}

	/**
	 * Set the home page after the deletion of the current delete book.
	 * @param book the current book.
	 */
	public void switchToHomeForDelete(Book book)
	{
		switchTab(Tab.MY_BOOKS.ordinal());		
		if(RBGlobal.currentBook != null)
			RBGlobal.currentBook.delete();					

		String id = getTabHost().getCurrentTabTag();
		Activity activity = getLocalActivityManager().getActivity(id);
		if(RBGlobal.currentBook != null)
			RBGlobal.currentBook.removeBookPath();
		if(activity instanceof MyBooksFragmentActivity)
			((MyBooksFragmentActivity)activity).filterAndSetData(RBGlobal.keyword);		
	}

	/**
	 * Change the text color of the button "Now reading".
	 * @param color the new color.
	 */
	public void changeReadingTabTextColor(int color)
	{		
		RelativeLayout tabView = (RelativeLayout)tabHost.getTabWidget().getChildAt(1);
		TextView textView= (TextView)tabView.getChildAt(0);
		textView.setTextColor(color);
	}	

	/**
	 * Synchronize the current history.
	 * @param withGoogleAnalytics true for use google analytics and false if not.
	 */
	public void importHistory(final boolean withGoogleAnalytics)
	{
		final ConnectivityManager conMgr = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);

		//Wifi is active
		if (conMgr.getNetworkInfo(ConnectivityManager.TYPE_WIFI) != null && conMgr.getNetworkInfo(ConnectivityManager.TYPE_WIFI).isAvailable())
		{
			//Synchro enable
			if (Persistent.isWifiSyncEnabled())
			{
				//Synchro can start
				if(CommonFunction.IsNetworkAvailable(this))
				{
					ServerManager.getInstance().historyTask(historyResultListener);
					//Google Analytics
					if(withGoogleAnalytics)ArchambaultTracker.getInstance().getTracker().sendEvent("Navigation", "Utilisation des options", "Importer", null);
				}
				else
				{
					errorMessage.showError(getString(R.string.DIALOG_NETWORK_NOT_AVAILABLE_TEXT));
				}
			}	
			//synchro disable
			else
			{
				displaySyncErrorPopUp();
			}

		}
		//Wifi false 3G
		else if(conMgr.getNetworkInfo(ConnectivityManager.TYPE_MOBILE) != null && conMgr.getNetworkInfo(ConnectivityManager.TYPE_MOBILE).isAvailable())
		{
			//Synchro exist
			if (Persistent.isDataSyncEnabled())
			{
				//Synchro can start
				if(CommonFunction.IsNetworkAvailable(this))
				{
					ServerManager.getInstance().historyTask(historyResultListener);	
					//Google Analytics
					if(withGoogleAnalytics)ArchambaultTracker.getInstance().getTracker().sendEvent("Navigation", "Utilisation des options", "Importer", null);
				}
				else
				{
					errorMessage.showError(getString(R.string.DIALOG_NETWORK_NOT_AVAILABLE_TEXT));
				}
			}
			else 
			{
				displaySyncErrorPopUp();
			}
		}
		//No connection
		else 
			errorMessage.showError(getString(R.string.DIALOG_NETWORK_NOT_AVAILABLE_TEXT));	
	}

	/**
	 * Finished the current more view.
	 */
	private void finishMore()
	{
		//Finish the "more" pages if one was active
		MoreGroupActivity moreActivity = ((MoreGroupActivity)getLocalActivityManager().getActivity(getString(R.string.MAIN_MORE_TAB)));
		if(moreActivity != null){
			moreActivity.finishAllChild();
		}
	}

	/**
	 * Start the syncronisation 
	 * @param autoStart one auto synchronisation.
	 * @param displayError show the error if occur.
	 * @param manualSynchro user click on the manual sycro.
	 */
	public void startService(boolean autoStart, boolean displayError, boolean manualSynchro)
	{		
		final ConnectivityManager conMgr = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);

		if ((conMgr.getNetworkInfo(ConnectivityManager.TYPE_WIFI) == null ||
				manualSynchro ||
				conMgr.getNetworkInfo(ConnectivityManager.TYPE_WIFI).getState() != NetworkInfo.State.CONNECTED || 
				Persistent.isWifiSyncEnabled()))
		{
			if ((conMgr.getNetworkInfo(ConnectivityManager.TYPE_MOBILE) == null ||
					manualSynchro ||
					conMgr.getNetworkInfo(ConnectivityManager.TYPE_MOBILE).getState() != NetworkInfo.State.CONNECTED ||
					Persistent.isDataSyncEnabled()))
			{
				if(autoStart)
				{
					serviceStarted = true;
				}	

				Intent previousIntent = null;
				if(autoStart == false)
				{
					//we keep the current Intent to restore it after the start
					previousIntent = intent;
				}	
				else
				{
					//if an intent was previously used, we need to stop the service
					if(intent != null)
						stopService(intent);
				}

				intent = new Intent(this, AutoSyncroService.class);
				// Create a new Messenger for the communication back
				Messenger messenger = new Messenger(ServiceHandler);

				// Add the messenger and value used to the Intent so we can communicate back to our Activity
				intent.putExtra(AutoSyncroService.MESSENGER, messenger);
				intent.putExtra(AutoSyncroService.AUTO, autoStart);
				intent.putExtra(AutoSyncroService.SHOW_ERROR, displayError);
				intent.putExtra(AutoSyncroService.MANUAL_SYNCHRO, manualSynchro);


				startService(intent);		
				//A non auto start keeps the Intent of the auto synchronisation
				if(autoStart == false)
					intent = previousIntent;
			}
		}
	}	

	/**
	 * Stop the current sync.
	 */
	private void stopService()
	{

		if(intent != null)
		{
			serviceStarted = false;
			stopService(intent);
			intent = null;
		}
	}

	/**
	 * Display the popup than explain that the book is under multiple activation. 
	 */
	private void displayMultipleActivationPopup()
	{
		multipleQuestion = new QuestionPopupView(this, accountListener, true);

		if(FulfillementTask.getInstance().getNbErrorBooks() > 1)
			multipleQuestion.setInformations(getText(R.string.DOWNLOAD_ACSM_TITLE).toString(), getText(R.string.DOWNLOAD_ACSM_MULTIPLE_TEXT).toString(), getText(R.string.DOWNLOAD_ACSM_ACTION1).toString(), getText(R.string.DOWNLOAD_ACSM_ACTION2).toString());
		else
			multipleQuestion.setInformations(getText(R.string.DOWNLOAD_ACSM_TITLE).toString(), getText(R.string.DOWNLOAD_ACSM_SINGULAR_TEXT).toString(), getText(R.string.DOWNLOAD_ACSM_ACTION1).toString(), getText(R.string.DOWNLOAD_ACSM_ACTION2).toString());

		multipleQuestion.show();						
		hasMultipleQuestion = true;

		//hide the loading popup if there is no book to fullfill in the library
		PopupManager.getInstance().hideLoadingPopup();
	}

	/**
	 * Show the activation activity.
	 */
	private void showWelcomeActivity(Boolean withRedirectionToSignIn)
	{	
		//Used to reset the activation when we use a DRMProcessorClient.getInstance().isDeviceActivated() but the reset account was cancel.
		hasResetAccount = true;
		Intent intent = new Intent(getApplicationContext(), WelcomeActivity.class);
		intent.putExtra("WITH_REDIRECTION_TO_SIGNIN", withRedirectionToSignIn);
		startActivityForResult(intent,WELCOME_ACTIVITY_REQUEST);
	}

	/**
	 * Call the join accounts until their results are all well.
	 */
	private void activateJoinedAccounts()
	{
		runOnUiThread(new Runnable()
		{
			public void run()
			{
				displayJoinAccountPopup();
			}
		});	 
	}

	/**
	 * Show join accounts popup.
	 */
	private void displayJoinAccountPopup()
	{
		joinQuestion = new QuestionPopupView(this, accountListener, true);
		joinQuestion.setInformations(getText(R.string.ACCOUNT_JOIN_PROMPT_TITLE).toString(), getText(R.string.ACCOUNT_JOIN_PROMPT).toString(), getText(R.string.ACCOUNT_JOIN_PROMPT_ACTION1).toString(), getText(R.string.ACCOUNT_JOIN_PROMPT_ACTION2).toString());

		joinQuestion.show();
		hasJoinQuestion = true;

		//hide the loading popup if there is no book to fullfill in the library
		PopupManager.getInstance().hideLoadingPopup();	
	}

	/**
	 * Verify that the accounts of all the downloaded books are joined.
	 */
	public void startJoinAccount()
	{
		listJoinedAccount = new ArrayList<Integer>();

		//Verify if all accounts are joined
		List<Book> downloadedBooks = RepoManager.getInstance().books.getDownloadedBooks();

		for(final Book book : downloadedBooks) 
		{
			if(book.getAccount()!=0)
			{
				if(!listJoinedAccount.contains(book.getAccount()))
				{
					Collection<String> stateErrors;
					Collection<String> processErrors; 
					listJoinedAccount.add(book.getAccount());
					RBRMBook tmp = new RBRMBook(book.getBookPath(), 0);
					tmp.load();

					stateErrors = tmp.getStateErrorMessages();
					processErrors = tmp.getProcessErrorMessages();				

					if((processErrors != null && processErrors.size() > 0) || !tmp.isLoaded())
					{
						for(String error : stateErrors)
						{											
							String[] tokens = error.split( " " );
							String errorToken = tokens[0];

							if (errorToken.equals("E_ADEPT_CORE_USER_NOT_ACTIVATED") && (tokens.length >= 3) && DRMProcessorClient.getInstance().isDeviceActivated())
							{												
								runOnUiThread(new Runnable() 
								{ 
									@Override 
									public void run() 
									{ 
										errorMessage.showErrors(stateErrors);
									}
								});

								tmp.close();
								return;
							}
						}
						tmp.close();
						RBGlobal.currentBook = null;
					}
					else
					{
						tmp.close();
					}					
				}					
			}				
		}				

		if(listJoinedAccount.size() == 0)
		{
			runOnUiThread(new Runnable()
			{
				public void run()
				{
					PopupManager.getInstance().hideLoadingPopup();	
				}
			});			
		}
	}

	/**
	 * Call the join accounts until their results are all well.
	 */
	private void continueJoinAccount()
	{
		runOnUiThread(new Runnable()
		{
			public void run()
			{					
				PopupManager.getInstance().showLoadingPopup(MainTabActivity.this);
			}
		});	


		List<Book> downloadedBooks = RepoManager.getInstance().books.getDownloadedBooks();

		for(final Book book : downloadedBooks) 
		{
			if(book.getAccount()!=0)
			{
				if(!listJoinedAccount.contains(book.getAccount()))
				{
					Collection<String> stateErrors;
					Collection<String> processErrors; 
					listJoinedAccount.add(book.getAccount());
					RBRMBook tmp = new RBRMBook(book.getBookPath(), 0);
					tmp.load();

					stateErrors = tmp.getStateErrorMessages();
					processErrors = tmp.getProcessErrorMessages();				

					if((processErrors != null && processErrors.size() > 0) || !tmp.isLoaded())
					{
						for(String error : stateErrors)
						{											
							String[] tokens = error.split( " " );
							String errorToken = tokens[0];

							if (errorToken.equals("E_ADEPT_CORE_USER_NOT_ACTIVATED") && (tokens.length >= 3) && DRMProcessorClient.getInstance().isDeviceActivated())
							{												
								runOnUiThread(new Runnable() 
								{ 
									@Override 
									public void run() 
									{ 
										errorMessage.showErrors(stateErrors);
									}
								});

								return;
							}
						}
						RBGlobal.currentBook = null;
					}
					else
					{
						tmp.close();
					}					
				}					
			}				
		}				

		if(listJoinedAccount.size() == 0)
		{
			runOnUiThread(new Runnable()
			{
				public void run()
				{
					PopupManager.getInstance().hideLoadingPopup();	
				}
			});			
		}
	}

	/**
	 * Method called for use the RMSDK join accounts method and show the new accounts needed if needed.
	 * @param bookUserID book user id.
	 * @param displayStateErrors Runnable object that show the error immediately when the thread is done.
	 */
	private void activateJoinedAccounts(final String bookUserID, final Runnable displayStateErrors)
	{
		final DRMProcessorClient drmClient = DRMProcessorClient.getInstance();
		Runnable activateJoinedAccounts = new Runnable()
		{
			@Override
			public void run()
			{
				DRMProcessorClientListener drmListener = new DRMProcessorClientAdapter()
				{
					@Override
					public void onActivationFinished( Set<String> errors )
					{
						drmClient.unregisterListener( this );
						List<RMActivationRecord> activations = drmClient.getActivationsWithCredentials();
						boolean userFound = false;
						if (activations != null)
						{
							for (RMActivationRecord activation : activations){
								if (activation.getUserID().equals(bookUserID))
								{
									userFound = true;
									break;
								}
							}
						}
						for (String error : errors)
							Log.w( TAG, "Error reported while activating joined accounts: " + error );
						if (userFound)
						{

							if(openingBook)
							{
								switchToReaderFragmentWithBook(RBGlobal.currentBook);
							}
							else
							{
								continueJoinAccount();
							}
						}
						else
						{
							Runnable promptJoinAccounts = new Runnable()
							{
								public void run()
								{
									displayJoinAccount2();
								}
							};
							runOnUiThread( promptJoinAccounts );
						}
						if(!openingBook)
						{
							PopupManager.getInstance().hideLoadingPopup();							
						}								
					}
				};

				// Joins the accounts in a background thread
				drmClient.registerListener(drmListener);
				drmClient.activateJoinedAccounts();
			}
		};
		ArchambaultApplication.submitRMSDKOperation( activateJoinedAccounts );
	}

	/**
	 * Display the popup join account.
	 */
	private void displayJoinAccount2()
	{
		join2Question = new QuestionPopupView(this, joinAccountListener, true);
		join2Question.setInformations(getText(R.string.ACCOUNT_JOIN_PROMPT_TITLE).toString(), getText(R.string.ACCOUNT_JOIN_PROMPT).toString(), getText(R.string.ACCOUNT_JOIN_PROMPT_ACTION1).toString(), getText(R.string.ACCOUNT_JOIN_PROMPT_ACTION2).toString());

		join2Question.show();
		hasJoin2Question = true;

		//hide the loading popup if there is no book to fullfill in the library
		PopupManager.getInstance().hideLoadingPopup();	
	}

	/**
	 * Display the joinned accounts.
	 */
	private void joinAccounts()
	{		
		if (lastJoinAccountsInfo == null) 
		{
			RMLog.w( TAG, "WARNING: Could not join accounts; join account info not provided" );
		} 
		else 
		{
			if(aReader.isOnline())
			{
				// Asynchronously join accounts in the DRM Process module.
				DRMProcessorClientListener drmListener = new DRMProcessorClientAdapter()
				{
					@Override
					public void onJoinAccountsFinished( Set<String> errors, Uri joinAccountsURIClone )
					{

						DRMProcessorClient.getInstance().unregisterListener( this );

						joinAccountsFinished( errors, joinAccountsURIClone );

					}
				};

				DRMProcessorClient.getInstance().registerListener(drmListener);
				DRMProcessorClient.getInstance().joinAccounts(lastJoinAccountsInfo.username, lastJoinAccountsInfo.operatorURL, "" );	
			}
			else
			{
				errorMessage.showError(getString(R.string.ACCOUNT_JOIN_ERROR_NETWORK_TEXT));
			}

			lastJoinAccountsInfo = null;
		}
	}

	/*
	 * Processes an xml file to determine if the join accounts operation was successful.
	 */
	protected boolean processAccountJoinResult( String filename )
	{
		boolean returnValue = false;

		if (TextUtils.isEmpty(filename))
			Log.w(TAG, "Could not processAccountJoinResult() for null or empty filename.");
		else
		{
			FileInputStream acsmStream = null;
			InputStreamReader acsmStreamReader = null;

			try
			{
				acsmStream = new FileInputStream( filename );
				acsmStreamReader = new InputStreamReader( acsmStream );

				XmlPullParserFactory xppFactory = XmlPullParserFactory.newInstance();
				xppFactory.setNamespaceAware( true );
				XmlPullParser xpp = xppFactory.newPullParser();

				xpp.setInput( acsmStreamReader );
				int eventType = xpp.getEventType();
				//Stop reading as soon as a result is found
				while (eventType != XmlPullParser.END_DOCUMENT && !returnValue) 
				{
					switch( eventType )
					{
					case XmlPullParser.START_TAG:
						String name = xpp.getName();

						if ( name.equalsIgnoreCase( "success") ){
							returnValue = true;
						}
						else if ( name.equalsIgnoreCase( "error") ){
							return false;
						}
						break;

					default:
						// Not used
						break;
					}
					if (!returnValue)
						eventType = xpp.next();
				}
			}
			catch ( FileNotFoundException e )
			{
				returnValue = false;
				Log.w(TAG, "Could not processAccountJoinResult(); file not found: " + filename, e);
				BugSenseHandler.sendException(e);
			}
			catch ( XmlPullParserException e )
			{
				returnValue = false;
				Log.w(TAG, "Could not processAccountJoinResult(); XML parser error: " + filename, e);
				BugSenseHandler.sendException(e);
			}
			catch ( IOException e )
			{
				returnValue = false;
				Log.w(TAG, "Could not processAccountJoinResult(); IO error: " + filename, e);
				BugSenseHandler.sendException(e);
			}
			finally
			{
				if ( acsmStream != null )
				{
					try {
						acsmStream.close();
					} catch( IOException e ) {
						e.printStackTrace();
						BugSenseHandler.sendException(e);
					}
				}

				if ( acsmStreamReader != null )
				{
					try {
						acsmStreamReader.close();
					} catch( IOException e ) {
						e.printStackTrace();
						BugSenseHandler.sendException(e);
					}
				}
			}
		}

		return returnValue;
	}

	protected void joinAccountsFinished( final Set<String> errors, final Uri joinAccountsUri )
	{
		if ( errors.isEmpty() )
		{
			final Uri joinAccountsUriClone = Uri.parse(joinAccountsUri.toString());

			Runnable startIntent = new Runnable()
			{
				public void run()
				{
					Intent intent = new Intent(MainTabActivity.this, WebViewActivity.class);
					intent.putExtra("WEB_VIEW_PAGE", WebViewActivity.PageToLoad.JOINACCOUNT.ordinal());
					intent.putExtra("JOIN_ACCOUNTS_URI_CLONE", joinAccountsUriClone);
					startActivityForResult(intent, JOIN_ACCOUNTS_URI_CLONE_REQUEST);
				}
			};
			runOnUiThread( startIntent );
		}
		else
		{
			errorMessage.showErrors(errors);
		}
	}

	/**
	 * Scan the document directory.
	 * @param showPopup Show the question popup if true and false if don't.
	 * @param isExecute the scan must be launch if not use for count the number of books.
	 * @return true if there is any book inside the directory or false if not.
	 */
	public boolean scanDocumentDirectory(final boolean showPopup, final boolean isExecute)
	{	
		boolean booksToImport = false;
		ScanUtility scanUtility = new ScanUtility(this, metrics, new ScanUtilityListener()
		{
			@Override
			public void showError(String error) 
			{
				errorMessage.showError(error);
			}

			@Override
			public void refresh() 
			{
				//we refresh the my books fragment activity
				String id = getTabHost().getCurrentTabTag();
				Activity activity = getLocalActivityManager().getActivity(id);
				if(activity instanceof MyBooksFragmentActivity)
				{
					((MyBooksFragmentActivity)activity).intSynchronizeAction();
				}	

				PopupManager.getInstance().hideLoadingPopup();

				//Verify if its possible to import some History
				id = getTabHost().getCurrentTabTag();
				activity = getLocalActivityManager().getActivity(id);
				if(activity instanceof MoreGroupActivity)
				{
					((MoreGroupActivity)activity).refreshMoreActivityView();
					displayMoreRedirectionPopUp();
				}
			}

			@Override
			public void showLoadingPopup() 
			{
				PopupManager.getInstance().showLoadingPopup(MainTabActivity.this);				
			}
		});

		if(showPopup)
		{		
			//Display a question popup at the opening if the directory.
			if(!Persistent.displayUSBImport() || !scanUtility.scanDocumentDirectory(false))
			{						
			}
			else
			{			
				usbBookQuestion = new QuestionPopupView(this, directoryListener, true);
				usbBookQuestion.setInformations(getText(R.string.NEW_FILES_DIRECTORY_TITLE).toString(), getText(R.string.NEW_FILES_DIRECTORY_TEXT).toString(), getText(R.string.NEW_FILES_DIRECTORY_ACTION1).toString(), getText(R.string.NEW_FILES_DIRECTORY_ACTION2).toString());
				usbBookQuestion.show();
				hasUsbBookQuestion = true;
			}
		}
		else if(isExecute)
		{
			//Start a synchro or display book who are no longer in the server.
			scanUtility.scanDocumentDirectory(true);			
		}else
			booksToImport = scanUtility.scanDocumentDirectory(false);	

		return booksToImport;

	}
	private void displayMoreRedirectionPopUp()
	{
		//More | my Library redirection question popup
		moreRedirectionQuestion = new QuestionPopupView(this, moreRedirectionListener, true);
		moreRedirectionQuestion.setInformations(getText(R.string.NEW_MORE_REDIRECTION_TITLE).toString(), getText(R.string.NEW_MORE_REDIRECTION_TEXT).toString(), getText(R.string.NEW_MORE_REDIRECTION_ACTION1).toString(), getText(R.string.NEW_MORE_REDIRECTION_ACTION2).toString());
		moreRedirectionQuestion.show();
		hasMoreRedirectionQuestion = true;
	}

	/**
	 * call the display of one popup because not sync set.
	 */
	private void displaySyncErrorPopUp()
	{
		syncError = new QuestionPopupView(CommonFunction.FindActivity(this, MainTabActivity.class), historyListener, true);
		syncError.setInformations(getString(R.string.DIALOG_SYNC_SETTINGS_TITLE), getString(R.string.DIALOG_SYNC_SETTINGS_TEXT), getString(R.string.DIALOG_SYNC_SETTINGS_ACTION1), getString(R.string.DIALOG_SYNC_SETTINGS_ACTION2));
		syncError.show();
		hasSyncError = true;
	}
	
	/**
	 * call the display of one popup because the download settings do not allow it.
	 */
	public void displayDownloadErrorPopUp()
	{
		downloadError = new QuestionPopupView(CommonFunction.FindActivity(this, MainTabActivity.class), historyListener, true);
		downloadError.setInformations(getString(R.string.DIALOG_DOWNLOAD_SETTINGS_TITLE), getString(R.string.DIALOG_DOWNLOAD_SETTINGS_TEXT), getString(R.string.DIALOG_DOWNLOAD_SETTINGS_ACTION1), getString(R.string.DIALOG_DOWNLOAD_SETTINGS_ACTION2));
		downloadError.show();
		hasDownloadError = true;
	}
		
	private void startActivation() {
		Log.d("READBOOKS", "\n\n**********************\nStart Activation\n**********************\n\n");
		aReader = (ArchambaultApplication) getApplication();
		aReader.initializeRMSDK();

		StorageUtil storage = new StorageUtil(getApplication());
		if (storage.isWritable()) {
			if (aReader.isOnline()) {
				if (deviceActivation == null)
					deviceActivation = new DeviceActivation(this, aReader, deviceActivationListener);

				ArchambaultApplication.submitRMSDKOperation(new Runnable() {
					@Override
					public void run() {
						deviceActivation.startActivation(Persistent.getAdobeId(0), Persistent.getAdobePassword(0), "ReadBooks");
					}
				});
			} else
				errorMessage.showError(getString(R.string.DIALOG_NETWORK_NOT_AVAILABLE_TEXT));
		}
	}

	/**
	 * Call deactivation.
	 */
	public void deactivationWithRedirection(Boolean withRedirectionToSignIn)
	{
		Log.d("READBOOKS", "\n\n**********************\nDeactivationWithRedirection\n**********************\n\n");
		//Clean the current account Cookies if the user is log to the server.
		CookieSyncManager.createInstance(this);
		CookieManager cookieManager = CookieManager.getInstance(); 
		cookieManager.removeAllCookie();

		RBGlobal.changingAdobeUser = true;
		stopService();
		startDeactivation();
		showWelcomeActivity(withRedirectionToSignIn);
		RBGlobal.isFirstSynchro = true;
		MyBooksFragmentActivity.isFirstAction = true;
	}
	
	/**
	 * Change the user current activated.
	 */
	public void changeUser()
	{	
		//If a user is already activated			
		if(DRMProcessorClient.getInstance().isDeviceActivated())
		{
			//Verify if there is a connection
			if(CommonFunction.IsNetworkAvailable(MainTabActivity.this))
			{
				isChangeUserMode = true;
				stopService();
				this.runOnUiThread(new Runnable() 
				{

					@Override
					public void run() 
					{
						PopupManager.getInstance().showLoadingPopup(MainTabActivity.this);
					} 
				});
				ServerManager.getInstance().synchronizeTask(onSynchroResultListener, this);					
			}
			else {
				deactivationWithRedirection(false);	
			}
		}
		else {
			deactivationWithRedirection(false);			
		}
	}

	/**
	 * Start the deactivation of the current user in the RMSDK.
	 * @see MainTabActivity#deviceActivation 
	 */
	private void startDeactivation() {
		Log.d("READBOOKS", "\n\n**********************\nStartDeactivation\n**********************\n\n");
		aReader = (ArchambaultApplication)getApplication();
		aReader.initializeRMSDK();
		if (deviceActivation == null)
			deviceActivation = new DeviceActivation(this, aReader, deviceActivationListener);

		this.runOnUiThread(new Runnable() { public void run() { deviceActivation.startDeactivation();}});
	}

	/**
	 * Called after a connection of deconnection display a popup asking the user if he want import book from the server.
	 */
	synchronized private void displayImporationPopUp()
	{
		//Display the popup if the importation was not complete
		if(!Persistent.isImportationCompleted() && Persistent.getNbBookToImport()>0)
		{
			importationQuestion = new QuestionPopupView(MainTabActivity.this, questionListener, true);
			importationQuestion.setInformations(getText(R.string.POPUP_IMPORTATION_QUESTION_TITLE).toString(), getText(R.string.POPUP_IMPORTATION_QUESTION_TEXT).toString(), getText(R.string.POPUP_IMPORTATION_QUESTION_ACTION1).toString(), getText(R.string.POPUP_IMPORTATION_QUESTION_ACTION2).toString());
			importationQuestion.show();
			hasImportationQuestion = true;
		}else{
			Persistent.setIsImportationCompleted(true);						
			ArchambaultTracker.getInstance().getTracker().sendView(getString(R.string.ANALYTICS_IMPORTATION_CONFIRMATION));
		}
	}

	public void askUserForPassword(){}

	public void presentIncorrectPassword(){}

	/**
	 * Return the height of the tabs.
	 * @return the height of the tab button image.
	 */
	public int getHostHeight() 
	{
		BitmapFactory.Options dimensions = new BitmapFactory.Options();
		dimensions.inJustDecodeBounds = true;
		BitmapFactory.decodeResource(getResources(),
				R.drawable.tabbar_other_button_out, dimensions);			
		return dimensions.outHeight;		
	}
	
	/**
	 * Thread used for load the book in the Reader.
	 * When it works, you have to check if no errors are listed.
	 */
	private class LoadingTask extends AsyncTask<Book, Void, Void> 
	{
		@Override
		protected void onPreExecute() 
		{
			loadingInProgress = true;

			PopupManager.getInstance().showLoadingPopup(MainTabActivity.this);

			MainTabActivity.this.aReader = (ArchambaultApplication)getApplication();

			MainTabActivity.this.aReader.initializeRMSDK();

			ArchambaultApplication.unusedSurfaceCache.empty();
			ArchambaultApplication.activeSurfaceCache.empty();				
			MainTabActivity.this.aReader.arrayList = new ArrayList<>();

			if(aReader.currentBook != null)
			{				
				aReader.currentBook.close();
			}
			//Before the loading we reset the search cache.
			RBGlobal.searchWord = null;

			super.onPreExecute();
		}

		@Override
		protected Void doInBackground(Book... books) 
		{
			Thread.currentThread().setName("Loading");
			MainTabActivity.this.aReader.currentBook = new RBRMBook(books[0].getBookPath(), Math.min(metrics.xdpi, metrics.ydpi));
			// Set the display density of the device we're on (does not factor in the Zoom.xml zoom factor)
			aReader.currentBook.setDpi(Math.min(metrics.xdpi, metrics.ydpi));							
			// load initialize the rmtrocitem for view the other part (PageViewFragment or SoftKeyboard)
			aReader.currentBook.load(MainTabActivity.this);
			aReader.m_bookURI = Uri.parse(RBGlobal.currentBook.getBookPath()); 
			aReader.m_bookFileName = RBGlobal.currentBook.getBookPath();
			aReader.m_lastReadLocation = RBGlobal.currentBook.getReadingPosition();
			aReader.rmTocItem = aReader.currentBook.getRootOfToc();

			walkTableOfContents(aReader.rmTocItem);

			return null;
		}

		@Override
		protected void onPostExecute(Void result) 
		{
			if(MainTabActivity.this.aReader.currentBook != null)
			{
				Collection<String> stateErrors = MainTabActivity.this.aReader.currentBook.getStateErrorMessages();
				Collection<String> processErrors = MainTabActivity.this.aReader.currentBook.getProcessErrorMessages(); 

				if (processErrors != null && processErrors.size() == 0 && MainTabActivity.this.aReader.currentBook.isLoaded())
				{
					if(!RBGlobal.currentBook.isOpened()){
						//Google Analytics
						String stringAuthorsAndTitle = CommonFunction.createAuthorsTitleStringForAnalytics(RBGlobal.currentBook.getContributors(), RBGlobal.currentBook.getTitle(),"|");
						ArchambaultTracker.getInstance().getTracker().sendEvent("Lecture", "Ouverture d'un livre premiere fois", stringAuthorsAndTitle, null);
					}
					RBGlobal.currentBook.setPageCount((int)aReader.currentBook.getPageCount());
					RBGlobal.currentBook.setIsOpened(true);
					RBGlobal.currentBook.save();

					//turn off the page number display
					aReader.currentBook.setPageNumberDisplay(false);

					PopupManager.getInstance().hideLoadingPopup();
					switchTab(Tab.NOW_READING.ordinal());
					openingBook = false;
				}	
				else if(stateErrors != null && stateErrors.size() > 0)
				{
					errorMessage.showErrors(stateErrors);

					boolean mustCloseBook = true;	
					for (String stateError : stateErrors)
					{									
						Log.d("READBOOKS", "**********************");
						Log.d("READBOOKS", "MainTabActivity - LoadingBookTask, stateError = " + stateError);
						Log.d("READBOOKS", "**********************");

						String[] tokens = stateError.split( " " );
						String errorToken = tokens[0];								
											
						if (errorToken.equals("E_ADEPT_CORE_USER_NOT_ACTIVATED") && (tokens.length >= 3) && DRMProcessorClient.getInstance().isDeviceActivated() && aReader.isOnline() )
						{
							openingBook = true;
							mustCloseBook = false;
							break;
						}
					}
					
					if(mustCloseBook)
					{
						ArchambaultApplication.submitRMSDKOperation(MainTabActivity.this.closeBook);		
					}
				}
				else if(processErrors != null && processErrors.size() > 0)
				{
					errorMessage.showErrors(processErrors);
					boolean mustCloseBook = true;	
					
					for (String processError : processErrors)
					{									
						Log.d("READBOOKS", "**********************");
						Log.d("READBOOKS", "MainTabActivity - LoadingBookTask, processError = " + processError);
						Log.d("READBOOKS", "**********************");
						
						String[] tokens = processError.split( " " );
						String errorToken = tokens[0];
						
						if (errorToken.equals("E_ADEPT_CORE_USER_NOT_ACTIVATED") && (tokens.length >= 3) && DRMProcessorClient.getInstance().isDeviceActivated() && aReader.isOnline() )
						{
							mustCloseBook = false;
							break;
						}
					}

					if(mustCloseBook)
						ArchambaultApplication.submitRMSDKOperation(MainTabActivity.this.closeBook);	
				}
			}

			loadingInProgress = false;
			super.onPostExecute(result);
		}
	}

	private enum Tab {MY_BOOKS, NOW_READING, NEWS, MORE};
}
