/*
 * Header bar for the book list, with search, sort, sync and a grid/list toggle, plus a sort panel
 * (browseByButtons) that shows recent/title/author/collection choices with radio images.
 * initContent inflates the layout into this view and wires search, sort, sync and the opaque
 * section to one shared click listener. The display and list buttons get that listener only in
 * init(), which also picks the visible toggle from RBGlobal.currentTag. Clicks are forwarded to
 * the listener given to setListener, which must be set before any click arrives.
 * sortButtonIsSelected tracks whether the sort panel is open and is kept in step with the sort
 * button's selected state and the panel's visibility.
 */
package com.calvirio.lecture.views;

import android.content.Context;
import android.content.res.Configuration;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.calvirio.lecture.MyBooksFragmentActivity;
import com.calvirio.lecture.R;
import com.calvirio.lecture.ga.ArchambaultTracker;
import com.calvirio.lecture.globals.RBGlobal;
import com.calvirio.lecture.listeners.OnMyBooksHeaderDetailedViewListener;
import com.calvirio.lecture.persistent.Persistent;
import com.calvirio.lecture.utils.CommonFunction;

public class MyBooksDetailedMenuHeaderView extends RelativeLayout
{
    /**
     * Null until setListener; every click case except the default one dereferences it.
     */
    private OnMyBooksHeaderDetailedViewListener listener;
    private Button displayButton;
    private Button listButton;
    private Button sortButton;
    private Button syncButton;
    private Button searchButton;
    
    private RelativeLayout opaqueSection;
    
	/**
	 * Sort menu attributes
	 */
    private ImageView recentRadioImage;
    private ImageView titleRadioImage;
    private ImageView authorRadioImage;
    private ImageView genreRadioImage;
    private TextView recentText;
    private TextView titleText;
    private TextView authorText;
    private TextView genreText;
    private LinearLayout browseByButtons;
    private LinearLayout displayButtonLayout;
    
    private OnMyBooksHeaderDetailedViewListener.SortType lastSortUsed;
    private boolean sortButtonIsSelected = false;
        
    /**
     * One listener shared by all header buttons; it dispatches on the clicked view's id.
     */
    private final OnClickListener clickListener = new OnClickListener()
    {
		@Override
		public void onClick(View view)
		{
			switch (view.getId())
			{
				case R.id.my_books_detailed_menu_header_search_button:
					setSearchMode();
					break;
					
				case R.id.my_books_detailed_menu_header_sort_button:
					// Toggles the panel: the first click selects the sort button, shows the sort
					// panel and asks the listener to open the sort menu; the next click reverses
					// all three.
					sortButtonIsSelected = !sortButtonIsSelected;
					setSortButtonSelected(sortButtonIsSelected);
					if (sortButtonIsSelected) {
						MyBooksDetailedMenuHeaderView.this.selectView(true);
						listener.openSortMenu(true);
					} else {
						MyBooksDetailedMenuHeaderView.this.selectView(false);
						listener.openSortMenu(false);
					}
					break;
					
				// The display button is the one visible in list mode; clicking it switches to grid
				// mode. It sends an analytics event, swaps which toggle is visible, closes the
				// sort panel, reports displayAction(true) and hides the detailed menu.
				case R.id.my_books_detailed_menu_header_display_button:
                    ArchambaultTracker.getInstance().getTracker().sendEvent("Navigation", "Mode d'affichage", "Grid", null);
	
					displayButton.setVisibility(View.INVISIBLE);
					listButton.setVisibility(View.VISIBLE);
					setSortButtonSelected(false);
					sortButtonIsSelected = false;
					listener.displayAction(true);
					selectView(false);
					listener.hideDetailedMenu();
					break;
					
				// Mirror of the display case: switches to list mode, shows the display button
				// instead and reports displayAction(false).
				case R.id.my_books_detailed_menu_header_list_button:
                    ArchambaultTracker.getInstance().getTracker().sendEvent("Navigation", "Mode d'affichage", "Liste", null);
	
					displayButton.setVisibility(View.VISIBLE);
					listButton.setVisibility(View.INVISIBLE);
					setSortButtonSelected(false);
					sortButtonIsSelected = false;
					listener.displayAction(false);
					selectView(false);
					listener.hideDetailedMenu();
					break;
					
				// Sync first closes the sort panel and clears the sort button, then asks the
				// listener to sync and hide the menu.
				case R.id.my_books_detailed_menu_header_sync_button:
					ArchambaultTracker.getInstance().getTracker().sendEvent("Autres", "Mise a jour", "Mise a jour", null);
					MyBooksDetailedMenuHeaderView.this.selectView(false);
					MyBooksDetailedMenuHeaderView.this.setSortButtonSelected(false);
					listener.syncAction();
					listener.hideDetailedMenu();
					break;
					
				// After notifying the listener, this case falls through into default, which does
				// nothing more.
				case R.id.my_books_detailed_menu_opaque_section:
					listener.hideOpaqueSection();
					
				default:
					break;
			}

		}
    };
    
    /**
     * Both constructors inflate and wire the layout at once, so the view is usable right after
     * construction, apart from the display/list listeners.
     */
    public MyBooksDetailedMenuHeaderView(Context context) {
        super(context);
        initContent(context, null);
    }
    
    public MyBooksDetailedMenuHeaderView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initContent(context, attrs);
    }
    
    private void initContent(Context context, AttributeSet attrs) {
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        // Inflating with this as the root attaches the layout's children to this view, which is
        // what lets the findViewById calls below find them.
        inflater.inflate(R.layout.view_my_books_detailed_menu_header, this);
        
        this.displayButtonLayout = (LinearLayout) findViewById(R.id.my_books_detailes_menu_header_display_button_layout);
        
        this.opaqueSection = (RelativeLayout) findViewById(R.id.my_books_detailed_menu_opaque_section);
        // The opaque section starts visible; setSearchMode hides it and showOpaqueSection brings
        // it back.
        this.opaqueSection.setVisibility(View.VISIBLE);
        this.opaqueSection.setOnClickListener(this.clickListener);
        
        this.syncButton = (Button) findViewById(R.id.my_books_detailed_menu_header_sync_button);
        this.syncButton.setOnClickListener(this.clickListener);

        this.searchButton = (Button) findViewById(R.id.my_books_detailed_menu_header_search_button);
        this.searchButton.setOnClickListener(this.clickListener);

        // These two buttons get no click listener here; init() attaches one after choosing which
        // is visible.
        this.displayButton = (Button) findViewById(R.id.my_books_detailed_menu_header_display_button);
        this.listButton = (Button) findViewById(R.id.my_books_detailed_menu_header_list_button);
                
        this.sortButton = (Button) findViewById(R.id.my_books_detailed_menu_header_sort_button);
        this.sortButton.setOnClickListener(this.clickListener);

        // Quand il est en mode landscape sur cellulaires on doit faire disparaitre les bouton qui affichent la barre vers le bass
        if(getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE && !this.getResources().getBoolean(R.bool.isTablet)) {
        	
        	// On cache le boutton de display
        	displayButtonLayout.setVisibility(GONE);
        	
        	// On doit aussi utiliser les bonnes images de backgroud pour adapter a
        	// la baisse en hauteur de la barre dans cette orientation
        	syncButton.setBackgroundResource(R.drawable.detailed_menu_sync_background);
        	searchButton.setBackgroundResource(R.drawable.detailed_menu_search_background);
        	sortButton.setBackgroundResource(R.drawable.detailed_menu_sort_background);
        }
        
		//Sort menu initialize
        browseByButtons = (LinearLayout)findViewById(R.id.browse_by_id);

	    recentRadioImage = (ImageView)findViewById(R.id.sort_image_recent);
	    titleRadioImage = (ImageView)findViewById(R.id.sort_image_title);
	    authorRadioImage = (ImageView)findViewById(R.id.sort_image_author);
	    genreRadioImage = (ImageView)findViewById(R.id.sort_image_collection);

	    recentText = (TextView)findViewById(R.id.segmented_button_recent);
	    titleText = (TextView)findViewById(R.id.segmented_button_title);
	    authorText = (TextView)findViewById(R.id.segmented_button_author);
	    genreText = (TextView)findViewById(R.id.segmented_button_genre);
	    
	    // Order matters: resetButtons closes the panel, resetTextColor makes every label dark
	    // gray, and selectLastUsedSort then grays one label; reversing the last two would lose the
	    // highlight.
	    this.resetButtons();
	    this.resetTextColor();
		selectLastUsedSort();

		ViewGroup root = (ViewGroup) findViewById(R.id.detailed_menu);
		CommonFunction.setFont(root);
    }
    
    /**
     * Re-syncs the header with global state: clears selections, re-reads the saved sort and shows
     * the toggle for the other view mode (the list button while in grid mode).
     */
    public void init()
    {
    	this.resetButtons();
    	this.resetTextColor();
		selectLastUsedSort();

    	this.displayButton.setOnClickListener(null);
    	this.listButton.setOnClickListener(null);

    	// In grid mode the list button is shown, otherwise the grid button
    	if (RBGlobal.currentTag == MyBooksFragmentActivity.ViewType.GRID) 
		{
			this.displayButton.setVisibility(View.INVISIBLE);
			this.listButton.setVisibility(View.VISIBLE);
		}
    	else
		{
			this.displayButton.setVisibility(View.VISIBLE);
			this.listButton.setVisibility(View.INVISIBLE);
		}
    	
    	this.displayButton.setOnClickListener(this.clickListener);
    	this.listButton.setOnClickListener(this.clickListener);
    	
		if (this.sortButtonIsSelected)
			this.selectView(true);
    }
    
    /**
     * Hides all four radio images, loads the saved sort for the current tab (books or archive) and
     * marks just that one. Any other value leaves every radio hidden, and a null value would throw
     * NullPointerException at the enum switch.
     */
    private void selectLastUsedSort()
    {
    	genreRadioImage.setVisibility(View.INVISIBLE);
        authorRadioImage.setVisibility(View.INVISIBLE);
        recentRadioImage.setVisibility(View.INVISIBLE);
        titleRadioImage.setVisibility(View.INVISIBLE);
        
		if (RBGlobal.currentTab == RBGlobal.Tab.MY_BOOKS)
			this.lastSortUsed = Persistent.getMyBooksSort();
		else
			this.lastSortUsed = Persistent.getArchiveSort();
    	switch (this.lastSortUsed)
    	{
    		case COLLECTIONS:
    			genreRadioImage.setVisibility(View.VISIBLE);
    			genreText.setTextColor(this.getResources().getColor(R.color.gray_text_color));
    			break;
    		case CONTRIBUTORS:
    			authorRadioImage.setVisibility(View.VISIBLE);
    			authorText.setTextColor(this.getResources().getColor(R.color.gray_text_color));
    			break;
    		case RECENTS:
    			recentRadioImage.setVisibility(View.VISIBLE);
    			recentText.setTextColor(this.getResources().getColor(R.color.gray_text_color));
    			break;
    		case TITLES:
    			titleRadioImage.setVisibility(View.VISIBLE);
    			titleText.setTextColor(this.getResources().getColor(R.color.gray_text_color));
    			break;
    		default:
    	}
    }
    
    /**
     * Clears the selected state of search, sync and sort and closes the sort panel, keeping the
     * flag in step with the button.
     */
    private void resetButtons() 
    {
    	this.searchButton.setSelected(false);
    	this.syncButton.setSelected(false);
    	
    	this.setSortButtonSelected(false);
    	sortButtonIsSelected = false;
    	this.selectView(false);
    }
    
    /**
     * Every label is set to the dark gray color; selectLastUsedSort then gives the chosen one the
     * lighter gray.
     */
    private void resetTextColor()
    {
    	recentText.setTextColor(this.getResources().getColor(R.color.dark_gray_text_color));
    	titleText.setTextColor(this.getResources().getColor(R.color.dark_gray_text_color));
    	authorText.setTextColor(this.getResources().getColor(R.color.dark_gray_text_color));
    	genreText.setTextColor(this.getResources().getColor(R.color.dark_gray_text_color));
    }
    
    /**
     * Show or hide the sort buttons.
     * @param isSortDisplayed
     */
	public void selectView(boolean isSortDisplayed)
	{
		// GONE, unlike INVISIBLE, removes the panel from layout, so the header takes no room for
		// it while closed.
		if (isSortDisplayed){
			browseByButtons.setVisibility(View.VISIBLE);
		}	
		else
			browseByButtons.setVisibility(View.GONE);
	}
	
	/**
	 * Get sort button
	 */
	public Button getSortButton(){
		return this.sortButton;
	}
	
	/**
	 * Set if sort button is selected
	 */
	public void setSortButtonIsSelected(boolean value){
		// Only the flag changes; the button's selected state and the panel's visibility are left
		// for the caller to match.
		sortButtonIsSelected = value;
	}
	
	/**
	 * Set the listener to use for every callback.
	*/
	public void setListener(OnMyBooksHeaderDetailedViewListener listener) {
	    this.listener = listener;
	}
	
	/**
	 * selectLastUsedSort overwrites this value whenever it runs, from initContent or init, because
	 * it reloads the sort from Persistent.
	 */
	public void setLastSortUsed(OnMyBooksHeaderDetailedViewListener.SortType sort)
	{
		this.lastSortUsed = sort;
	}
	
	/**
	 * Enable search mode
	 */
	private void setSearchMode()
	{
		// Closes the sort panel, clears the sort button and hides the opaque section before the
		// listener shows the search menu.
		this.selectView(false);
		this.setSortButtonSelected(false);
		this.opaqueSection.setVisibility(View.GONE);
		
		listener.showSearchMenu();
	}
	
	/**
	 * Show opaque Section
	 */
	public void showOpaqueSection() {
		this.opaqueSection.setVisibility(View.VISIBLE);
	}
	
	/**
	 * Set Sort Button Selection
	 */
	public void setSortButtonSelected(boolean value) {
		
		// The sort button ends up wired to the shared click listener, whatever listener it had
		// before.
		this.sortButton.setOnClickListener(null);
		this.sortButton.setSelected(value);
		this.sortButton.setOnClickListener(this.clickListener);
	}
	
	public void showHideArchive(boolean value) {
		View view = findViewById(R.id.collection_layout);
		
		// True hides the collection sort option with GONE; false shows it again.
		if(value) {
			view.setVisibility(GONE);
		} else {
			view.setVisibility(VISIBLE);
		}
	}
}
