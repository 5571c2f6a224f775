/*
 * Shows the details of one book (cover, title, contributors, added date, summary and reading
 * progress) inside a parent activity, and offers archive/unarchive and delete actions. onCreate
 * takes the book from a static field of whichever parent hosts it, fills the views, then chooses
 * the PDF or ebook layout. Both buttons share one click listener. Deletion goes through a
 * confirmation popup whose open state is tracked in hasDeletedQuestion and mirrored in
 * MoreArchivesDetails, so it can be restored after recreation or reopened from an intent extra.
 * Actions outside the archives parent close the open book on the RMSDK queue and hand off to
 * MainTabActivity.
 */
package com.calvirio.lecture;

import android.app.Activity;
import android.os.Bundle;
import android.text.Html;
import android.text.format.DateFormat;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.calvirio.lecture.database.models.Book;
import com.calvirio.lecture.ga.ArchambaultTracker;
import com.calvirio.lecture.globals.RBGlobal;
import com.calvirio.lecture.listeners.OnQuestionListener;
import com.calvirio.lecture.utils.CommonFunction;
import com.calvirio.lecture.views.popups.QuestionPopupView;

/**
 * Activité qui permet l'affichage des informations du livre en cours de lecture.
 */
public class InfoBookDetailsActivity extends Activity {

	private TextView dateAdded;
	private TextView bookDescriptionEditText;
	private Book currentBook;
	private Button archivesButton;
	private Button deletedButton;
	private QuestionPopupView deletedQuestion;
	/**
	 * Key for the scroll position, saved as a fraction of the scrollable range rather than in
	 * pixels so it still fits if the content height changes after recreation.
	 */
	private static final String DETAIL_SCROLL_POSITION = "DETAIL_SCROLL_POSITION";
	private ScrollView scroll;
	/**
	 * Used both as the saved-state key and as the intent extra that reopens the delete question.
	 */
	private final String DELETED_BOOK ="DELETED_BOOK";
	private TextView progressText;
	private ProgressBar progressBar;
	private int progress;
	private Integer max;
	private TextView book_info_permission_label;
	private TextView book_info_permission_text;
	private LinearLayout layoutPermission;
	private final ImageLoader imageLoader = ImageLoader.getInstance();
	/**
	 * True while the delete popup is shown; saved in onSaveInstanceState and cleared by either
	 * popup answer.
	 */
	private Boolean hasDeletedQuestion = false;
	

	@Override
	public void onCreate(Bundle savedInstanceState) {
		requestWindowFeature(Window.FEATURE_NO_TITLE); 
		setContentView(R.layout.view_book_details);

		// initContent runs before the book is known, so it only looks up views and sets the
		// archive button label from the parent type.
		initContent();

		super.onCreate(savedInstanceState);

		// The book comes from a static field of the hosting activity; any parent other than
		// NowReadingInfosActivity is treated as the archives screen.
		if (getParent() instanceof NowReadingInfosActivity)
			currentBook = NowReadingInfosActivity.currentBook;
		else {
			currentBook = MoreArchivesDetails.currentBook;
		}

		// The delete button is offered only for books that are not synchronizable.
		if (!currentBook.getSynchronizable()) {
			deletedButton.setVisibility(View.VISIBLE);
		} else {
			deletedButton.setVisibility(View.GONE);
		}

		fillBookDescription();

		// Equivalent to "is a PDF or has an empty summary": either case hides the description and
		// permission texts.
		if ((currentBook.getSummary().isEmpty() && !currentBook.isPDF()) || currentBook.isPDF()) {
			setPDFLayout();
		}
		else {
			setEbookLayout();
		}

		if (savedInstanceState != null) {
			// Any exception in this block is ignored, which also skips the popup restore below it.
			try {
				// Restores the saved fraction; for example 0.5 with a 1300 px child in a 700 px
				// scroll view gives scrollTo(0, 300).
				final double scrollPosition = savedInstanceState.getDouble(DETAIL_SCROLL_POSITION);

				// Posted so the heights are read after the layout pass, when they are known.
				scroll.post(new Runnable() {
					public void run() {
						scroll.scrollTo(0, (int) (scrollPosition * (scroll.getChildAt(0).getHeight() - scroll.getHeight())));
					}});

				if (savedInstanceState.getBoolean(DELETED_BOOK, false)) {
					displayDeletedBook();
				} 
			} catch (Exception e) {}
		}

		//Affichage de la question au retour
		if (getIntent() != null && getIntent().hasExtra(DELETED_BOOK)) {
			displayDeletedBook();
		}
	}

	@Override
	protected void onPause() {
		// Dismissing leaves deletedQuestion and hasDeletedQuestion set, so onSaveInstanceState can
		// still record that the question was open.
		if (deletedQuestion != null)
			deletedQuestion.dismiss();

		super.onPause();
	}

	@Override
	public void onStop() {
		// Stops the image loader's pending tasks, such as the cover load started in
		// fillBookDescription.
		imageLoader.stop();
		super.onStop();
	}

	/**
	 * Initialise le contenu de la page de détails du livre.
	 */
	private void initContent() {
		progressText = (TextView) findViewById(R.id.item_progress_text);
		progressBar = (ProgressBar) findViewById(R.id.item_progress);

		archivesButton = (Button) findViewById(R.id.now_reading_details_archives_button);
		archivesButton.setOnClickListener(clickListener);
		deletedButton = (Button) findViewById(R.id.now_reading_details_deleted_button);
		deletedButton.setOnClickListener(clickListener);

		book_info_permission_label = (TextView) findViewById(R.id.book_info_permission_label);
		book_info_permission_text = (TextView) findViewById(R.id.book_info_permission_details);
		layoutPermission = (LinearLayout) findViewById(R.id.book_info_permission_layout);
		// The permission container starts hidden; the layout methods only toggle the label and
		// text inside it.
		layoutPermission.setVisibility(View.GONE);

		// Same button, two meanings: unarchive when hosted by the archives screen, archive
		// otherwise; onClick checks the parent the same way.
		if (getParent() instanceof MoreArchivesDetails)
			archivesButton.setText(R.string.MORE_UNARCHIVE);
		else
			archivesButton.setText(R.string.READER_ARCHIVE);

		scroll = (ScrollView) findViewById(R.id.book_info_scroll);
	}

	/**
	 * Action sur les boutons d'archivage et de demande de suppression.
	 */
	private final View.OnClickListener clickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			switch(v.getId()){
			case R.id.now_reading_details_archives_button:{
				// Unarchiving updates the modify and opened dates before saving, then closes this
				// screen.
				if (getParent() instanceof MoreArchivesDetails) {
					//Permet de sortir de l'archive
					InfoBookDetailsActivity.this.currentBook.setArchive(false);
					InfoBookDetailsActivity.this.currentBook.updateModifyDate();
					InfoBookDetailsActivity.this.currentBook.updateOpenedDate();
					InfoBookDetailsActivity.this.currentBook.save();
					finish();
				} else {

					final ArchambaultApplication aReader = (ArchambaultApplication) getApplicationContext();
					ArchambaultTracker.getInstance().getTracker().sendEvent("Navigation", "Utilisation des options", "Archiver", null);
					// Any book the application still has open is closed on the RMSDK operation
					// queue; the switch to home below is issued right after submitting, without
					// waiting for the close to run.
					if (aReader != null && aReader.currentBook != null) {
						//Close current book
						final Runnable closeBook = new Runnable() {
							@Override
							public void run() {
								Thread.currentThread().setName("closeBook");
								aReader.currentBook.close();
								aReader.currentBook = null;
							}
						};
						ArchambaultApplication.submitRMSDKOperation(closeBook);
					}
					CommonFunction.FindActivity(InfoBookDetailsActivity.this, MainTabActivity.class).switchToHomeForArchives(currentBook);
					finish();
				}

			}break;
			case R.id.now_reading_details_deleted_button: {
				displayDeletedBook();
			} break;
			}
		}
	};

	@Override
	protected void onResume() {
		super.onResume();
		// Fonts are applied to the whole view tree on each resume, not only on create.
		ViewGroup root = (ViewGroup)getWindow().getDecorView().getRootView();
		CommonFunction.setFont(root);
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		if(outState == null)
			outState = new Bundle();
		try {
			// Stores scrollY divided by the scrollable range: 300 px scrolled with a 1300 px child
			// in a 700 px view stores 300 / 600 = 0.5.
			outState.putDouble(DETAIL_SCROLL_POSITION, (double) scroll.getScrollY() / (scroll.getChildAt(0).getHeight() - scroll.getHeight()));
		} catch (Exception e) {}

		// The flag is written only once the popup exists; an answer sets deletedQuestion back to
		// null, so an answered question is not restored.
		if (deletedQuestion != null) {
			outState.putBoolean(DELETED_BOOK, hasDeletedQuestion);
		}

		super.onSaveInstanceState(outState);
	}

	/**
	 * Initialise le layout des PDF.
	 */
	private void setPDFLayout() {
		bookDescriptionEditText.setVisibility(View.GONE);
		book_info_permission_label.setVisibility(View.GONE);
		book_info_permission_text.setVisibility(View.GONE);
	}

	/**
	 * Initialise le layout des livres.
	 */
	private void setEbookLayout() {
		bookDescriptionEditText.setVisibility(View.VISIBLE);
		book_info_permission_label.setVisibility(View.VISIBLE);
		book_info_permission_text.setVisibility(View.VISIBLE);
	}

	/**
	 * Rempli le titre, les auteurs et la description du livre. 
	 */
	private void fillBookDescription() {
		TextView title = (TextView) findViewById(R.id.tv_title);
		TextView authors = (TextView) findViewById(R.id.tv_authors);
		dateAdded = (TextView) findViewById(R.id.tv_date_added);
		bookDescriptionEditText = (TextView) findViewById(R.id.now_reading_details_description_edit_text);

		ImageView bookImage = (ImageView) findViewById(R.id.product_cover);

		DisplayImageOptions opzioni = new DisplayImageOptions.Builder()
		.showStubImage(R.drawable.missingcover)
		.cacheInMemory()
		.cacheOnDisc()
		.build();

		String value = "";

		if (currentBook.getImagePath() != null) {
			if (currentBook.getImagePath().contains("http://") || currentBook.getImagePath().contains("https://"))
				value = currentBook.getImagePath();
			else
				value = "file://"+currentBook.getImagePath();
		}
		ImageLoader.getInstance().displayImage(value,bookImage,opzioni);

		title.setText(currentBook.getTitle());
		authors.setText(currentBook.getContributorsString());
		// Threshold in milliseconds; smaller purchase dates are taken as seconds, so 1400000000
		// becomes 1400000000000 ms before formatting.
		long minDate = 1000000000000L;
		long date = currentBook.getPurchaseDate();
		
		// Date stockée en secondes : conversion en millisecondes
		if(date < minDate)
			date *= 1000;

		dateAdded.setText(getText(R.string.NOW_READING_AJOUTE_LE) + 
				" " +
			DateFormat.getDateFormat(this).format(date));

		// Html.fromHtml renders the summary's markup into styled text; the view is hidden
		// afterwards for PDFs and empty summaries.
		bookDescriptionEditText.setText(Html.fromHtml(currentBook.getSummary()));

		// Progress is shown only under NowReadingInfosActivity, and only when the globally open
		// book has been opened and has a non-zero page count; the bar's maximum comes from
		// RBGlobal.currentBook.
		if (getParent() instanceof NowReadingInfosActivity) {
			max = RBGlobal.currentBook.getPageCount();
			if (!RBGlobal.currentBook.isOpened() || max == null || max == 0) {
				progressText.setVisibility(View.INVISIBLE);
				progressBar.setVisibility(View.INVISIBLE);
			} else {
				progressBar.setMax(max);
				updateProgressBar();
				progressText.setVisibility(View.VISIBLE);
				progressBar.setVisibility(View.VISIBLE);
			}
		} else {
			progressText.setVisibility(View.INVISIBLE);
			progressBar.setVisibility(View.INVISIBLE);
		}
	}

	/**
	 * Mets à jour la barre de progression du livre.
	 */
	public void updateProgressBar() {
		// Adds one to the reading position, so position 0 shows as "page 1 of N", where N is
		// currentBook's page count.
		progress = (int) currentBook.getReadingPosition() + 1;
		if (progressBar != null)
			progressBar.setProgress(progress);
		if (progressText != null)
			progressText.setText(getText(R.string.READER_PAGE_TEXT) + " " + String.valueOf(progress) + " " + getText(R.string.NOW_READING_SUR) + " " + String.valueOf(currentBook.getPageCount()));
	}

	/**
	 * Cette fonction affiche une question (popup) afin de supprimer le livre.
	 */
	private void displayDeletedBook() {

		// The popup is attached to the MainTabActivity found from this activity, and
		// questionListener receives the answer.
		deletedQuestion = new QuestionPopupView(CommonFunction.FindActivity(this, MainTabActivity.class), questionListener, true);
		deletedQuestion.setInformations(
				getText(R.string.DIALOG_DELETE_BOOK_TITLE).toString(),
				getText(R.string.DIALOG_DELETE_BOOK_TEXT).toString(),
				getText(R.string.DIALOG_DELETE_BOOK_ACTION1).toString(),
				getText(R.string.DIALOG_DELETE_BOOK_ACTION2).toString());
		deletedQuestion.show();
		hasDeletedQuestion = true;

		// Also flagged on the archives parent so it knows a question is open.
		if (getParent() instanceof MoreArchivesDetails)
			MoreArchivesDetails.hasDeletedQuestion = true;
	}

	/**
	 * Listener pour le bouton cliqué.
	 */
	private final OnQuestionListener questionListener = new OnQuestionListener() {
		@Override
		public void ok(Object currentBook, Integer what) {
			// ok deletes first, then resets the same flags that cancel resets.
			deletedBook();
			hasDeletedQuestion = false;
			deletedQuestion = null;
			if (getParent() instanceof MoreArchivesDetails)
				MoreArchivesDetails.hasDeletedQuestion = false;
		}

		@Override
		public void cancel() {
			hasDeletedQuestion = false;
			deletedQuestion = null;
			if (getParent() instanceof MoreArchivesDetails)
				MoreArchivesDetails.hasDeletedQuestion = false;
		}

	};

	/**
	 * Pour supprimer un livre : depuis les archives, on le supprime directement ; sinon on ferme le livre ouvert et l'on délègue la suppression à l'écran principal.
	 */
	private void deletedBook() {
		// Inside the archives, the book is deleted and its path removed right here before closing
		// the screen.
		if (getParent() instanceof MoreArchivesDetails) {
			if (currentBook != null)
				currentBook.delete();
			currentBook.removeBookPath();

			finish();
		} else {
			// Otherwise any book the application has open is closed on the RMSDK queue, and
			// MainTabActivity performs the deletion through switchToHomeForDelete.
			final ArchambaultApplication aReader = (ArchambaultApplication) getApplicationContext();
			ArchambaultTracker.getInstance().getTracker().sendEvent("Navigation", "Utilisation des options", "Archiver", null);
			if (aReader != null && aReader.currentBook != null) {
				//Close current book
				final Runnable closeBook = new Runnable() {
					@Override
					public void run() {
						Thread.currentThread().setName("closeBook");
						aReader.currentBook.close();
						aReader.currentBook = null;
					}
				};
				ArchambaultApplication.submitRMSDKOperation(closeBook);
			}
			CommonFunction.FindActivity(this, MainTabActivity.class).switchToHomeForDelete(currentBook);
			finish();
		}
	}

}
