/*
 * Builds the "more" menu screen: it binds each menu row to one click listener that opens a web
 * page, asks the parent group activity to show a sub-screen, or calls into the parent tab
 * activity. Confirming the sign-out popup from the "change user" row makes the tab activity switch
 * user. Each resume rebuilds the import section, showing or hiding its rows from the count of
 * books to import and a document-directory scan. The open state of the popup and the scroll offset
 * go into the saved state, so a recreated screen reopens the popup and scrolls back to where it
 * was.
 */
package com.calvirio.lecture;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.calvirio.lecture.database.repo.RepoManager;
import com.calvirio.lecture.ga.ArchambaultTracker;
import com.calvirio.lecture.listeners.OnQuestionListener;
import com.calvirio.lecture.persistent.Persistent;
import com.calvirio.lecture.utils.CommonFunction;
import com.calvirio.lecture.views.popups.QuestionPopupView;

public class MoreActivity extends Activity{

	private TextView myAccountButton;
	private TextView archivesButton;
	private TextView importMyBooksButton;
	private TextView importMybooksHelpButton;
	private TextView generalSettingsButton;
	private TextView tutorialButton;
	private TextView helpButton;
	private TextView aboutButton;
	private TextView userAccount;
	private TextView changeUserButton;
	private TextView importationUSBButton;
	private LinearLayout importationLayout;
	private TextView titleImporationSection;
	private TextView more_privacy_button;

	/**
	 * Sign-out confirmation popup, created in showQuestionPopup; kept in a field so onDestroy can
	 * dismiss it.
	 */
	private QuestionPopupView questionPopupView;
	private ArchambaultApplication aReader;

	/**
	 * Bundle keys used by onSaveInstanceState and read back in onCreate.
	 */
	private final String POP_UP_OPENED = "POP_UP_OPENED";
	private final String POP_UP_SYNC = "POP_UP_SYNC";
	private final String SCROLL_POSITION = "SCROLL_POSITION";

	private QuestionPopupView syncError;

	private ScrollView scroll;
	
	/**
	 * True from the moment the sign-out popup is shown until either of its buttons is pressed;
	 * saved so a recreated activity can show the popup again.
	 */
	private boolean isRedirectionPopupViewOpenned = false;

	@Override
	public void onCreate(Bundle savedInstanceState) 
	{
		// The layout and views are set up before the saved state is read, because both the popup
		// and the scroll restore need the views to exist.
		setContentView(R.layout.view_more);
		aReader = (ArchambaultApplication)getApplication();
		aReader.initializeRMSDK();
		initContent();
		if(savedInstanceState != null)
		{
			if (savedInstanceState.getBoolean(POP_UP_OPENED)) 
			{
				// The popup was open when the state was saved, so it is built and shown again.
				showQuestionPopup();
			}
			final int scrollPosition = savedInstanceState.getInt(SCROLL_POSITION );
			// The scroll is posted instead of run now because the ScrollView has no laid-out
			// content yet, and scrollTo would clamp the offset to zero.
			scroll.post(new Runnable() {

			    public void run() {
			    	scroll.scrollTo(0,scrollPosition );
			    }
			});
		}

		super.onCreate(savedInstanceState);
		

	}
	@Override
	protected void onStart() {	 
		ArchambaultTracker.getInstance().getTracker().sendView(getString(R.string.ANALYTICS_MORE));   
		super.onStart();
	}

	@Override
	protected void onResume() 
	{
		// The tab bar may be hidden by other screens, so it is shown again each time this menu
		// comes back to the front.
		CommonFunction.FindActivity(this, MainTabActivity.class).showTabBar();
		// Re-run on every resume so the import rows follow changes made while another screen was
		// in front, such as books imported in the meantime.
		refreshView();
		super.onResume();
		// The font is applied to the whole decor view, so it reaches every TextView, the header
		// included.
		ViewGroup root = (ViewGroup) getWindow().getDecorView().getRootView();
		CommonFunction.setFont(root);
		
	}

	@Override
	protected void onSaveInstanceState(Bundle savedInstanceState) 
	{
		// Guards a null bundle by writing into a fresh one, so the put calls below cannot fail.
		if (savedInstanceState == null) 
		{
			savedInstanceState = new Bundle();
		}
		savedInstanceState.putBoolean(POP_UP_OPENED, isRedirectionPopupViewOpenned);
		// Stores the current vertical scroll offset, which onCreate restores through the posted
		// scrollTo.
		savedInstanceState.putInt(SCROLL_POSITION , scroll.getScrollY());
		// The sync error popup may never have been created, so its showing state is only stored
		// when it exists.
		if(syncError != null)
		{
			savedInstanceState.putBoolean(POP_UP_SYNC, syncError.isShowing());
		}
		super.onSaveInstanceState(savedInstanceState);
	}

	@Override
	protected void onDestroy() 
	{
		// Closes the sign-out popup so it does not stay on the parent activity's window after this
		// screen is destroyed.
		if(questionPopupView != null)
		{
			questionPopupView.dismiss();
		}		
		super.onDestroy();
	}

	private void initContent()
	{
		TextView detailHeader = (TextView)findViewById(R.id.txtHeader);
		detailHeader.setText(getString(R.string.MAIN_MORE_TAB));
		detailHeader.setVisibility(View.VISIBLE);			
		
		myAccountButton = (TextView)findViewById(R.id.more_account_button);
		myAccountButton.setOnClickListener(clickListener);

		String userAcccountString = Persistent.getEmailUser(0);
		userAccount = (TextView)findViewById(R.id.more_user_account_name);
		userAccount.setText(userAcccountString);

		changeUserButton = (TextView)findViewById(R.id.more_change_user_button);
		changeUserButton.setOnClickListener(clickListener);
		
		archivesButton = (TextView)findViewById(R.id.more_archives_button);
		archivesButton.setOnClickListener(clickListener);

		importMyBooksButton = (TextView)findViewById(R.id.more_import_my_books_button);
		importMyBooksButton.setOnClickListener(clickListener);
		
		importMybooksHelpButton = (TextView)findViewById(R.id.more_importation_help_button);
		importMybooksHelpButton.setOnClickListener(clickListener);

		titleImporationSection = (TextView)findViewById(R.id.more_importation_textview);

		importationUSBButton = (TextView)findViewById(R.id.more_usb_importation_button);
		importationUSBButton.setOnClickListener(clickListener);

		importationLayout = (LinearLayout)findViewById(R.id.more_importation_linear_layout);

		generalSettingsButton = (TextView)findViewById(R.id.more_general_settings);
		generalSettingsButton.setOnClickListener(clickListener);
		
		helpButton = (TextView)findViewById(R.id.more_help_button);
		helpButton.setOnClickListener(clickListener);

		tutorialButton = (TextView)findViewById(R.id.more_tutorial_button);
		tutorialButton.setOnClickListener(clickListener);		

		aboutButton = (TextView)findViewById(R.id.more_about_button);
		aboutButton.setOnClickListener(clickListener);
		
		more_privacy_button = (TextView)findViewById(R.id.more_privacy_button);
		more_privacy_button.setOnClickListener(clickListener);
    	
		scroll = (ScrollView)findViewById(R.id.more_scroll);

	}

	/**
	 * Receives the sign-out popup's answer. Both buttons clear the reopen flag, and only "ok" asks
	 * the parent tab activity to change user.
	 */
	private final OnQuestionListener popupReturnListener = new OnQuestionListener() 
	{
		@Override
		public void ok(Object cancelOtherQuestion,Integer ID) {
			isRedirectionPopupViewOpenned = false;
			CommonFunction.FindActivity(MoreActivity.this, MainTabActivity.class).changeUser();
		}

		@Override
		public void cancel() 
		{
			isRedirectionPopupViewOpenned = false;
		}
	};
 
	
	/**
	 * The flag is set before show() so that state saved while the popup is visible records it. The
	 * parent tab activity is the popup's context, not this embedded activity.
	 */
	private void showQuestionPopup()
	{
		isRedirectionPopupViewOpenned = true;
		questionPopupView = new QuestionPopupView(CommonFunction.FindActivity(this, MainTabActivity.class),popupReturnListener,true);

		questionPopupView.setInformations(getString(R.string.DIALOG_SIGN_OUT_TITLE), getString(R.string.DIALOG_SIGN_OUT_TEXT),getString(R.string.DIALOG_SIGN_OUT_ACTION1),getString(R.string.DIALOG_SIGN_OUT_ACTION2));
		questionPopupView.show();
	}


	/**
	 * Picks one of four layouts. With books to import, the import rows are shown, and the USB row
	 * is added only if the scan finds something: for example, a count of 3 plus a positive scan
	 * shows three rows with the USB row drawn as the bottom. With no books to import, a positive
	 * scan leaves the USB row alone as a single "whole" row, and a negative scan hides the whole
	 * section.
	 */
	public void refreshView()
	{
		// refreshing import zone
		if(Persistent.getNbBookToImport()>0)
		{
			importationLayout.setVisibility(View.VISIBLE);
			titleImporationSection.setVisibility(View.VISIBLE);
			importMyBooksButton.setVisibility(View.VISIBLE);
			importMybooksHelpButton.setVisibility(View.VISIBLE);
			// scanDocumentDirectory(false, false) is used here only as a yes/no test of whether a
			// USB import row is worth offering. The click handler calls it with true as the second
			// argument to run the import itself.
			if(CommonFunction.FindActivity(this, MainTabActivity.class).scanDocumentDirectory(false, false))
			{
				importationUSBButton.setVisibility(View.VISIBLE);
				// The help row becomes a middle row because the USB row now sits below it as the
				// last one.
				importMybooksHelpButton.setBackgroundResource(R.drawable.selector_list_middle);
				importationUSBButton.setBackgroundResource(R.drawable.selector_list_bottom);
			}
			else
			{
				importationUSBButton.setVisibility(View.GONE);
				// Without the USB row, the help row is the last one and takes the bottom
				// background.
				importMybooksHelpButton.setBackgroundResource(R.drawable.selector_list_bottom);
			}
		}
		else
		{
			importMyBooksButton.setVisibility(View.GONE);
			importMybooksHelpButton.setVisibility(View.GONE);
			if(CommonFunction.FindActivity(this, MainTabActivity.class).scanDocumentDirectory(false, false))
			{
				titleImporationSection.setVisibility(View.VISIBLE);
				importationUSBButton.setVisibility(View.VISIBLE);
				importationUSBButton.setBackgroundResource(R.drawable.selector_list_whole);
				importationLayout.setVisibility(View.VISIBLE);
			}
			else
			{
				titleImporationSection.setVisibility(View.GONE);
				importationUSBButton.setVisibility(View.GONE);
				importationLayout.setVisibility(View.GONE);
			}
		}

		// reset left padding of the USB import button
		importationUSBButton.setPadding((int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP
				, 11.22f, getResources().getDisplayMetrics()), 0, 0, 0);

	}

	/**
	 * One listener serves every menu row and dispatches on the clicked view's id; ids with no case
	 * are ignored.
	 */
	private final View.OnClickListener clickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {

			switch (v.getId()) {

				case R.id.more_account_button:
		
					// Two analytics events are sent before leaving the app to open the account
					// page in an external viewer.
					ArchambaultTracker.getInstance().getTracker().sendEvent("Navigation", "Utilisation des options", "Mon Compte", null);
					ArchambaultTracker.getInstance().getTracker().sendEvent("Autres", "Outbound", "My account", null);
					String urlString = getString(R.string.URL_MY_COMPTE);
					Intent intent = new Intent(Intent.ACTION_VIEW);
					intent.setData(Uri.parse(urlString));
					startActivity(intent);
					break;
				case R.id.more_archives_button:
					
					// Sub-screens are opened by asking the parent group activity to select a view
					// by key, here the literal "ARCHIVED".
					CommonFunction.FindActivity(MoreActivity.this, MoreGroupActivity.class).selectView("ARCHIVED", 0);
					break;
				case R.id.more_change_user_button:
					ArchambaultTracker.getInstance().getTracker().sendEvent("Autres", "Changement d'utilisateur", "Changement d'utilisateur", null);
					// Changing user is refused while any book is still downloading; the parent tab
					// activity shows the error instead of the popup.
					if(RepoManager.getInstance().books.getDownloadingBooks().size()>0)
					{
						CommonFunction.FindActivity(MoreActivity.this, MainTabActivity.class).errorMessage.showError(getString(R.string.DOWNLOADING_BOOK_MESSAGE_TEXT));
					}
					else
					{
						showQuestionPopup();

					}
					break;
				case R.id.more_importation_help_button:
					
					CommonFunction.FindActivity(MoreActivity.this, MoreGroupActivity.class).
						selectView(WebViewActivity.class.getSimpleName() + WebViewActivity.PageToLoad.IMPORTATION.toString(), 0);
					break;
				case R.id.more_import_my_books_button:
					// Asks the parent tab activity to start the import, with true as its argument.
					CommonFunction.FindActivity(MoreActivity.this, MainTabActivity.class).importHistory(true);
					break;
				case R.id.more_usb_importation_button:
					
					// Same download guard as the change-user row: a USB import cannot start while
					// a book is downloading.
					if (RepoManager.getInstance().books.getDownloadingBooks().size() > 0) 
					{
						CommonFunction.FindActivity(MoreActivity.this, MainTabActivity.class).errorMessage
								.showError(getString(R.string.DOWNLOADING_BOOK_MESSAGE_TEXT)); 
					} 
					else
					{
						// The second argument true makes this call run the import rather than only
						// test for files, unlike the calls in refreshView.
						CommonFunction.FindActivity(MoreActivity.this, MainTabActivity.class).scanDocumentDirectory(false, true);									
					}
					break;
				case R.id.more_general_settings:
					CommonFunction.FindActivity(MoreActivity.this, MoreGroupActivity.class).selectView(MoreGeneralSettingsActivity.class.getSimpleName(), 0);
					break;
				case R.id.more_help_button:
					ArchambaultTracker.getInstance().getTracker().sendEvent("Navigation", "Utilisation des options", "Aide", null);
					CommonFunction.FindActivity(MoreActivity.this, MoreGroupActivity.class).selectView(MoreHelpActivity.class.getSimpleName(), 0);
					break;
				case R.id.more_tutorial_button:
					ArchambaultTracker.getInstance().getTracker().sendEvent("Navigation", "Utilisation des options", "Tutoriel", null);
				    // From API 14 on, the tutorial opens in the in-app web view. Older versions
				    // hand its URL to an external browser instead.
				    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) 
				    {
				            CommonFunction.FindActivity(MoreActivity.this,MoreGroupActivity.class).
							selectView(WebViewActivity.class.getSimpleName() + WebViewActivity.PageToLoad.TUTORIAL.toString(), 0);
				    }
				    else   
				    {
						   Uri uriUrl = Uri.parse(getString(R.string.URL_TUTORIAL));
						   Intent launchBrowser = new Intent(Intent.ACTION_VIEW,uriUrl);
						   startActivity(launchBrowser);
					}
					break;
				case R.id.more_about_button:
					CommonFunction.FindActivity(MoreActivity.this, MoreGroupActivity.class).selectView(MoreAboutActivity.class.getSimpleName(), 0);
					break;
				case R.id.more_privacy_button:
					CommonFunction.FindActivity(MoreActivity.this, MoreGroupActivity.class).selectView(MorePrivacyActivity.class.getSimpleName(), 0);
					break;
			}
		}
	};
}
