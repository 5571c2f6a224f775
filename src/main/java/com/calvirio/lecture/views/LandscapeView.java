/*
 * Shows one book as a cover tile. setBook stores the book and looks up the child views, which must
 * already be children of this view, since nothing here inflates them. refresh(width) then loads
 * the cover (a remote URL or local file through Universal Image Loader, or the bundled
 * missing-cover drawable) and sizes the cover, overlay and white background to keep the image's
 * aspect ratio at the given width. It also sets the download, spinner, pdf and bookmark indicators
 * from the book's downloaded, archive, downloading and opened flags. setBook must run before
 * refresh or any touch, because both read the fields that initContent fills.
 */
package com.calvirio.lecture.views;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageLoadingListener;
import com.calvirio.lecture.R;
import com.calvirio.lecture.database.models.Book;
import com.calvirio.lecture.globals.Constants;
import com.calvirio.lecture.utils.CommonFunction;

/**
 * Displays view of one book in the gallery
 */
public class LandscapeView extends RelativeLayout implements View.OnTouchListener {
    
    /**
     * The displayed book.
     */
    private Book book;
    
    /**
     * Cover imageview
     */
    private ImageView cover;
    
    /**
     * Book progression imageview.
     */
    private CustomProgressionItem bookmark;
    
    /**
     * Download overlay.
     */
    private ImageView download;
    
    /**
     * pdf imageview.
     */
    private ImageView pdf;
    
    /**
     * Dark layer over the cover: shown while the tile is pressed or while the book downloads
     * (showSpinner), hidden otherwise.
     */
    private RelativeLayout bookBlackOverlay;
    
    /**
     * Wrapper whose left margin refresh sets to 10 dp on every call.
     */
    private RelativeLayout coverContainer;
    
    /**
     * DisplayImageOptions: Universal Image Loader options to use to display the cover.
     */
    private final DisplayImageOptions options = new DisplayImageOptions.Builder()
    .showStubImage(R.drawable.missingcover)
    .cacheInMemory()
    .cacheOnDisc()
    .build();
    
    /**
     * ProgressBar; The loading progress bar.
     */
    private ProgressBar loadingProgressBar;
    
    /**
     * ImageView: the white background for books neither downloaded nor archived.
     */
    private ImageView whiteBackground;
    
    /**
     * Constructor
     * @param context Context: the context.
     */
    public LandscapeView(Context context) {
        // No child lookup here; every view field stays null until setBook is called.
        super(context);
    }
    
    /**
     * Constructor
     * @param context Context: the context.
     * @param attrs the attrs.
     */
    public LandscapeView(Context context, AttributeSet attrs) {
        super(context, attrs);
        
    }
    
    /**
     * Looks up the child views and registers the touch listener.
     */
    private void initContent() {
        // findViewById only searches this view's own children, so the item layout must already be
        // attached; an id that is not found gives null, and the first setVisibility call on that
        // field then throws a NullPointerException.
        this.cover = (ImageView) findViewById(R.id.image_cover);
        
        this.bookmark = (CustomProgressionItem) findViewById(R.id.image_bookmark);
        this.bookmark.setVisibility(INVISIBLE);
        
        this.download = (ImageView) findViewById(R.id.image_download);
        this.pdf = (ImageView) findViewById(R.id.image_pdf);
        this.bookBlackOverlay = (RelativeLayout) findViewById(R.id.coverflow_book_layout);
        this.coverContainer = (RelativeLayout) findViewById(R.id.coverview_shelf_container);
        this.loadingProgressBar = (ProgressBar) findViewById(R.id.loading);
        this.whiteBackground = (ImageView) findViewById(R.id.white_background);
        this.whiteBackground.setVisibility(INVISIBLE);
        // This view is its own touch listener, which drives the pressed-state overlay in onTouch.
        this.setOnTouchListener(this);
    }
    
    /**
     * Sets the book.
     * @param book Book: the book.
     */
    public void setBook(Book book) {
        // initContent runs on every call, so setting a new book looks the views up again and
        // re-hides the bookmark and the white background before the next refresh.
        this.book = book;
        this.initContent();
    }
    
    /**
     * Sets an imageview's height to match the desired width.
     * @param originalImageWidth int: the witdth of the imageview set as src.
     * @param originalImagineHeight int: the height of the imageview set as src.
     * @param desiredWidthInPixels int: The desired width, in pixels.
     */
    private void setImageSize(int originalImageWidth, int originalImagineHeight, int desiredWidthInPixels) {
        // Integer arithmetic scales the height by the width ratio; e.g. a 300x450 image at width
        // 100 gives 450*100/300 = 150, fractions are truncated, and an original width of 0 throws
        // ArithmeticException. The values are fed through dpToPixel, so they act as dp.
        int desiredHeightInPixels = originalImagineHeight * desiredWidthInPixels / originalImageWidth;
        
        
        // The same params object is given to both the overlay and the cover, so both get the same
        // size, bottom alignment and 5 dp left margin.
        LayoutParams bookBlackOverlayLayoutParams = new LayoutParams((int) CommonFunction.dpToPixel(desiredWidthInPixels), (int) CommonFunction.dpToPixel(desiredHeightInPixels));
        bookBlackOverlayLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        bookBlackOverlayLayoutParams.setMargins((int) CommonFunction.dpToPixel(5), 0, 0, 0);
        bookBlackOverlay.setLayoutParams(bookBlackOverlayLayoutParams);
        
        cover.setLayoutParams(bookBlackOverlayLayoutParams);
        
        // The white background is one unit narrower than the cover (width - 1 before conversion),
        // so it stays just inside the cover's edge.
        LayoutParams whiteBackgroundLayoutParams = new LayoutParams((int) CommonFunction.dpToPixel(desiredWidthInPixels - 1), (int) CommonFunction.dpToPixel(desiredHeightInPixels));
        whiteBackgroundLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        whiteBackgroundLayoutParams.setMargins((int) CommonFunction.dpToPixel(5), 0, 0, 0);
        
        whiteBackground.setLayoutParams(whiteBackgroundLayoutParams);
        
        if (!book.isDownloaded() && !book.isArchive())
            whiteBackground.setVisibility(VISIBLE);
        else
            whiteBackground.setVisibility(INVISIBLE);
    }
    
    /**
     * Refresh view.
     */
    public void refresh(final int bookCoverWidth) {
        // Paths of length 0 or 1 fall through to the bundled missing-cover branch.
        if(book.getImagePath() != null && book.getImagePath().length() > 1)   {
            String imagePath;
            if (book.getImagePath().contains("http://") || book.getImagePath().contains("https://")) {
                imagePath = book.getImagePath();
            }
            else {
                imagePath = "file://" + book.getImagePath();
            }
            
            // Loading is asynchronous: the tile is resized only in onLoadingComplete, while the
            // stub image from options is shown during loading. On failure or cancel, no resize
            // happens and the earlier layout params stay.
            ImageLoader.getInstance().displayImage(imagePath, cover, options,  new ImageLoadingListener() {
                
                @Override
                public void onLoadingStarted(String imageUri, View view) {
                }
                
                @Override
                public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
                }
                
                @Override
                public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                    // bookCoverWidth is final so this anonymous listener can capture it.
                    setImageSize(loadedImage.getWidth(), loadedImage.getHeight(), bookCoverWidth);
                }
                
                @Override
                public void onLoadingCancelled(String imageUri, View view) {
                    
                }
            });
        } else {
            
            cover.setImageResource(R.drawable.missingcover);
            
            // inJustDecodeBounds makes decodeResource fill only outWidth and outHeight, without
            // allocating the bitmap, which is all the sizing needs.
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeResource(getResources(), R.drawable.missingcover, options);
            
            // Lines below recompute the same height and give the overlay and the white background
            // new params without the 5 dp left margin. The cover keeps the margined params set by
            // setImageSize, because it holds the earlier object.
            setImageSize(options.outWidth, options.outHeight, bookCoverWidth);
            
            int desiredHeightInPixels = options.outHeight * bookCoverWidth / options.outWidth;
            LayoutParams bookBlackOverayLayoutParams = new LayoutParams((int) CommonFunction.dpToPixel(bookCoverWidth), (int) CommonFunction.dpToPixel(desiredHeightInPixels));
            bookBlackOverayLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
            bookBlackOverlay.setLayoutParams(bookBlackOverayLayoutParams);
            
            LayoutParams whiteBackgroundLayoutParams = new LayoutParams((int) CommonFunction.dpToPixel(bookCoverWidth - 1), (int) CommonFunction.dpToPixel(desiredHeightInPixels));
            whiteBackgroundLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
            
            whiteBackground.setLayoutParams(whiteBackgroundLayoutParams);
            
            if (!book.isDownloaded() && !book.isArchive())
                whiteBackground.setVisibility(VISIBLE);
            else
                whiteBackground.setVisibility(INVISIBLE);
        }
        
        // Mutates in place the params the overlay holds at this point; when the remote load
        // completes later, setImageSize replaces them.
        bookBlackOverlay.getLayoutParams().width = (int) CommonFunction.dpToPixel(bookCoverWidth);
        // The cast needs coverContainer's params to be RelativeLayout params; other params would
        // throw ClassCastException.
        LayoutParams coverViewShelfLayoutParams = (LayoutParams) coverContainer.getLayoutParams();
        coverViewShelfLayoutParams.setMargins((int) CommonFunction.dpToPixel(10), 0, 0, 0);
        coverContainer.setLayoutParams(coverViewShelfLayoutParams);
        
        bookmark.setVisibility(INVISIBLE);
        
        // The pdf badge is only ever hidden here; its shown state comes from the layout.
        if (!book.isPDF())
            pdf.setVisibility(GONE);
        
        // Three states: available (downloaded or archived: full opacity, no overlay, spinner or
        // download button), downloading (dimmed, overlay and spinner) and not downloaded (dimmed,
        // download button).
        if (book.isDownloaded() || book.isArchive()) {
            bookBlackOverlay.setVisibility(INVISIBLE);
            hideSpinner();
            
            // setAlpha(int) uses a 0–255 scale, so 255 is fully opaque.
            this.cover.setAlpha(255);
            
            download.setVisibility(INVISIBLE);
        } else {
            this.cover.setAlpha(Constants.CoverAlpha);
            if(book.isDownloading()) {
                showSpinner();
            } else {
                hideSpinner();
                download.setBackgroundResource(R.drawable.download_button_off);
                download.setVisibility(VISIBLE);
                
                bookBlackOverlay.setVisibility(INVISIBLE);
            }
            
        }
        // The pageCount > 0 check keeps the progress ratio in diplayProgression finite; the
        // bookmark is shown only for opened books that are downloaded or archived.
        if (book.isOpened() && book.getPageCount() > 0 && (book.isDownloaded() || book.isArchive()))
            bookmark.diplayProgression(book.getReadingPosition(), book.getPageCount());
        else
            bookmark.setVisibility(INVISIBLE);
        
        
        // setFont is applied from the window's root view, so each refresh re-applies fonts to the
        // whole hierarchy, not just this tile.
        ViewGroup root = (ViewGroup) this.getRootView();
        CommonFunction.setFont(root);
    }
    
    /**
     * The spinner state also raises the overlay and hides the download button; hideSpinner only
     * removes the progress bar, so callers set the overlay and the button themselves.
     */
    private void showSpinner() {
        bookBlackOverlay.setVisibility(VISIBLE);
        download.setVisibility(INVISIBLE);
        loadingProgressBar.setVisibility(VISIBLE);
    }
    
    private void hideSpinner() {
        loadingProgressBar.setVisibility(View.GONE);
    }
    
    public Book getBook() {
        return book;
    }
    
    @Override
    public boolean onTouch(View v, MotionEvent event) {
        int action = event.getAction();
        if (action == MotionEvent.ACTION_DOWN)
        {
            // Pressing shows the overlay as touch feedback.
            if (bookBlackOverlay.getVisibility() == INVISIBLE)
                bookBlackOverlay.setVisibility(VISIBLE);
        }
        else if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL || action == MotionEvent.ACTION_OUTSIDE)
        {
            // On release or cancel the overlay is hidden, except while downloading, where
            // showSpinner needs it to stay up.
            if (!book.isDownloading())
                bookBlackOverlay.setVisibility(INVISIBLE);
        }
        
        // Returning false leaves the event unconsumed, so the view's normal touch handling and any
        // click listener still receive it.
        return false;
    }
    
}
