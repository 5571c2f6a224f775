/*
 * Custom header bar for the book list. It inflates one layout that holds two alternative
 * sub-headers, a menu header and a search header, and switches between them. Clicks on the menu
 * and cancel buttons go through one shared listener that forwards to an
 * OnMyBooksHeaderViewListener, so setListener must be called before the user can tap either
 * button. selectView looks up the sub-headers and the store button and attaches the stored store
 * listener, so setStoreListener should come first, and selectView must run before
 * setArchiveVisibility touches the store button. isSearchHeader records which sub-header is
 * showing and gates hiding the keyboard.
 */
package com.calvirio.lecture.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.calvirio.lecture.R;
import com.calvirio.lecture.listeners.OnMyBooksHeaderViewListener;
import com.calvirio.lecture.utils.CommonFunction;

public class MyBooksHeaderView extends LinearLayout{
	//Layouts
	private RelativeLayout myBooksMenuHeader;
	private RelativeLayout myBooksSearchHeader;
	//Views
	private Button menuButton;
	private Button storeButton;
	private Button cancelButton;
	private EditText searchText;
	private ImageView branding;
	private TextView archiveTitle;
	//Others
	private boolean isSearchHeader;
	/**
	 * Input method service taken at construction and handed to the listener when search is
	 * cancelled, so the listener can hide the soft keyboard.
	 */
	private InputMethodManager imm;
	/**
	 * Held until selectView attaches it to the store button; setting it later has no effect until
	 * selectView runs again.
	 */
	private View.OnClickListener storeListener;

	//Listener
	private OnMyBooksHeaderViewListener listener;

	public MyBooksHeaderView(Context context) {
		super(context);
		init(context, null);
	}

	public MyBooksHeaderView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context, attrs);
	}

	/**
	 * Both constructors funnel here, and attrs is accepted but not read. The layout is inflated
	 * into this view itself, so the findViewById lookups below search this header's own children.
	 */
	private void init(Context context, AttributeSet attrs){
		LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		inflater.inflate(R.layout.view_my_books_header, this);
		imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
		this.menuButton = (Button) findViewById(R.id.my_books_header_menu_button);
		this.menuButton.setOnClickListener(this.clickListener);
		this.isSearchHeader = false;
		this.cancelButton = (Button) findViewById(R.id.my_books_search_header_cancel_button);
		this.cancelButton.setOnClickListener(this.clickListener);
		this.branding = (ImageView) findViewById(R.id.my_books_header_logo);
		this.archiveTitle = (TextView) findViewById(R.id.archive_title);
		this.searchText = (EditText) findViewById(R.id.my_books_search_header_edittext);
		ViewGroup root = (ViewGroup) findViewById(R.id.header_view_root);
		// Fonts are applied to the whole inflated tree under header_view_root.
		CommonFunction.setFont(root);
	}
	
	/**
	 * Shared by the menu and cancel buttons and dispatched by view id, which lets cancelSearch
	 * reuse it by passing the cancel button.
	 */
	private final OnClickListener clickListener = new OnClickListener(){
		
		@Override
		public void onClick(final View v) {
			switch(v.getId()){
			case R.id.my_books_header_menu_button:
				// Flips the selected state, for example false becomes true, so the button reflects
				// the menu toggle, then asks the listener to toggle the menu.
				menuButton.setSelected(	menuButton.isSelected() ? false : true);
				listener.toogleMenu();
				break;
			case R.id.my_books_search_header_cancel_button:
				// Cancelling search hides the keyboard, clears the menu selection and returns to
				// the menu header through selectView(true).
				listener.hideKeyboard(v, imm);
				menuButton.setSelected(false);
				selectView(true);
				break;
			default:
				break;
			}
		}
	};
	
	
	/**
	 * Repeats the lookups on every call, so the store button always gets the current
	 * storeListener. true shows the menu header and hides the search one. false does the reverse,
	 * deselects the menu button and focuses the search field so typing lands there.
	 */
	public void selectView(boolean isMenuHeader){
		this.myBooksMenuHeader = (RelativeLayout) findViewById(R.id.my_books_menu_header);
		this.storeButton = (Button) findViewById(R.id.my_books_header_shop_button);
		this.storeButton.setOnClickListener(storeListener);
		this.myBooksSearchHeader = (RelativeLayout) findViewById(R.id.my_books_search_header);
		if(isMenuHeader){
			this.myBooksMenuHeader.setVisibility(View.VISIBLE);
			this.myBooksSearchHeader.setVisibility(View.GONE);
			this.isSearchHeader = false;
		}else{
			this.isSearchHeader = true;
			this.menuButton.setSelected(false);
			this.myBooksMenuHeader.setVisibility(View.GONE);
			this.myBooksSearchHeader.setVisibility(View.VISIBLE);
			this.searchText.requestFocus();
		}
	}
	
	/**
	 * Acts only while the search header is showing. It uses the passed context's input method
	 * service rather than the stored one, with flags 0.
	 */
	public void hideSearchKeyboard(Context context){
		if(this.isSearchHeader){
			InputMethodManager imm = (InputMethodManager) context.getSystemService(
					Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(this.searchText.getWindowToken(), 0);
		}
	}
	
	public boolean IsSearchHeader(){
		return this.isSearchHeader;
	}
	
	/**
	 * Simulates a tap on cancel and runs the same path as the user pressing it.
	 */
	public void cancelSearch(){
		this.clickListener.onClick(this.findViewById(R.id.my_books_search_header_cancel_button));
	}

	public Button getMenuButton() {
		return this.menuButton;
	}

	//Listener
	public void setListener(OnMyBooksHeaderViewListener myBooksHeaderViewListener) {
		this.listener = myBooksHeaderViewListener;
	}

	public void setStoreListener(final View.OnClickListener storeListener) {
		this.storeListener = storeListener;
	}

	/**
	 * true shows the archive title in place of the store button and logo; false restores them.
	 * storeButton is set only by selectView, so that must have run first.
	 */
	public void setArchiveVisibility(boolean visibility) {
		if(visibility){
			this.archiveTitle.setVisibility(View.VISIBLE);
			this.storeButton.setVisibility(View.GONE);
			this.branding.setVisibility(View.GONE);
		}else{
			this.archiveTitle.setVisibility(View.GONE);
			this.storeButton.setVisibility(View.VISIBLE);
			this.branding.setVisibility(View.VISIBLE);
		}
	}

}
