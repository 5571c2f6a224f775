package com.calvirio.lecture.peldevo.reader.jni;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.text.TextUtils;
import android.util.Log;

import com.calvirio.lecture.R;

import java.io.File;
import java.util.ArrayList;
import java.util.UUID;
import java.util.Vector;

import pl.polidea.treeview.InMemoryTreeStateManager;
import pl.polidea.treeview.TreeBuilder;
import pl.polidea.treeview.TreeStateManager;

/**
 * Holds Java-side copies of metadata and state flags next to the native handle; most methods call
 * RMSDK_JNI.checkThread() and then pass mNativeHandle to a matching native method.
 */
public class RMBook {
    /**
     * The values 1 and 2 match the integers setPageDirection reads from
     * getPageProgressionDirectionNative; any other integer falls back to a language check.
     */
    public enum PageProgressionDirection {
        LEFT_TO_RIGHT(1),
        RIGHT_TO_LEFT(2);

        private final int value;

        PageProgressionDirection(int directionValue) {
            this.value = directionValue;
        }

        public int getValue() {
            return value;
        }
    }

    /**
     * The int value is what setPageMode and createRenderer(PagingMode) send to
     * setPagingModeNative; for example FLOW_PAGES sends 2. The outer class reads the private field
     * directly.
     */
    public enum PagingMode {
        HARD_PAGES(0),
        HARD_PAGES_2UP(1),
        FLOW_PAGES(2),
        SCROLL_PAGES(3),
        SCROLL(4);

        private final int value;

        PagingMode(int pageMode) {
            this.value = pageMode;
        }
    }

    /**
     * Each constant's toString gives the lowercase string that setCSSMediaType sends to the native
     * side; for example NIGHT_MODE_ROBOTO sends "night_mode_roboto".
     */
    public enum CSSMediaType {
        SCREEN {
            public String toString() {
                return "screen";
            }
        },
        ALL {
            public String toString() {
                return "all";
            }
        },
        BRAILLE {
            public String toString() {
                return "braille";
            }
        },
        EMBOSSED {
            public String toString() {
                return "embossed";
            }
        },
        HANDHELD {
            public String toString() {
                return "handheld";
            }
        },
        PRINT {
            public String toString() {
                return "print";
            }
        },
        PROJECTION {
            public String toString() {
                return "projection";
            }
        },
        SPEECH {
            public String toString() {
                return "speech";
            }
        },
        TTY {
            public String toString() {
                return "tty";
            }
        },
        TV {
            public String toString() {
                return "tv";
            }
        },

        /**
         * From here on the constants come in night/default pairs, one pair per font name, plus a
         * plain night and default pair.
         */
        NIGHT_MODE {
            public String toString() {
                return "night_mode";
            }
        }, DEFAULT_MODE {
            public String toString() {
                return "default_mode";
            }
        }, NIGHT_MODE_COURIER_STD {
            public String toString() {
                return "night_mode_courier_std";
            }
        }, DEFAULT_MODE_COURIER_STD {
            public String toString() {
                return "default_mode_courier_std";
            }
        }, NIGHT_MODE_MINION_PRO {
            public String toString() {
                return "night_mode_minion_pro";
            }
        }, DEFAULT_MODE_MINION_PRO {
            public String toString() {
                return "default_mode_minion_pro";
            }
        }, NIGHT_MODE_MYRIAD_PRO {
            public String toString() {
                return "night_mode_myriad_pro";
            }
        }, DEFAULT_MODE_MYRIAD_PRO {
            public String toString() {
                return "default_mode_myriad_pro";
            }
        }, NIGHT_MODE_SYMBOL_STD {
            public String toString() {
                return "night_mode_symbol_std";
            }
        }, DEFAULT_MODE_SYMBOL_STD {
            public String toString() {
                return "default_mode_symbol_std";
            }
        }, NIGHT_MODE_DROID_SANS {
            public String toString() {
                return "night_mode_droid_sans";
            }
        }, DEFAULT_MODE_DROID_SANS {
            public String toString() {
                return "default_mode_droid_sans";
            }
        }, NIGHT_MODE_DROID_SANS_MONO {
            public String toString() {
                return "night_mode_droid_sans_mono";
            }
        }, DEFAULT_MODE_DROID_SANS_MONO {
            public String toString() {
                return "default_mode_droid_sans_mono";
            }
        }, NIGHT_MODE_DROID_SERIF {
            public String toString() {
                return "night_mode_droid_serif";
            }
        }, DEFAULT_MODE_DROID_SERIF {
            public String toString() {
                return "default_mode_droid_serif";
            }
        }, NIGHT_MODE_ROBOTO {
            public String toString() {
                return "night_mode_roboto";
            }
        }, DEFAULT_MODE_ROBOTO {
            public String toString() {
                return "default_mode_roboto";
            }
        }, NIGHT_MODE_ROBOTO_LIGHT {
            public String toString() {
                return "night_mode_roboto_light";
            }
        }, DEFAULT_MODE_ROBOTO_LIGHT {
            public String toString() {
                return "default_mode_roboto_light";
            }
        }
    }

    /**
     * toString gives the MIME string passed to createDocumentNative; NONE gives an empty string.
     */
    public enum RMMimeTypes {
        PDF {
            public String toString() {
                return "application/pdf";
            }
        },
        EPUB {
            public String toString() {
                return "application/epub+zip";
            }
        },
        ACSM {
            public String toString() {
                return "application/vnd.adobe.adept+xml";
            }
        },
        /**
         * Neither the file constructor nor convertStringToMimeType ever produces this constant.
         */
        ACSMNOXML {
            public String toString() {
                return "application/vnd.adobe.adept";
            }
        },
        NONE {
            public String toString() {
                return "";
            }
        };
    }

    /**
     * Log tag used by Log and RMLog calls in this class.
     */
    private static final String TAG = "DL Reader [RMBook] ";

    /**
     * Gates load, createRenderer, destroyRenderer and close; close clears it, and no Java code in
     * this class sets it to true.
     */
    private boolean mLoaded;
    /**
     * Handle passed as the first argument to the native calls; zero means no native document, and
     * close resets it to zero.
     */
    protected long mNativeHandle;

    /**
     * Tracks whether a native renderer exists; createRenderer sets it from the native result and
     * destroyRenderer clears it only when the native destroy succeeds.
     */
    private boolean mHasRenderer;
    private boolean mPasswordProtected;
    /**
     * Given to createDocumentNative as its zoom argument; setDpi updates it only after the native
     * call.
     */
    private float mDpi;
    private boolean mSearchAllowed;
    private PageProgressionDirection mPageDirection;
    private String mTitle;
    private String mCreator;
    private String mPublisher;
    private String mFormat;
    private String mLanguage;
    private String mDescription;
    private String mIdentifier;
    private String mAndroidFileUrl;
    private String mRMSDKFileUrl;
    private String mThumbNailUrl;
    /**
     * tableOfContents and tocManager are created together, once, by getTableOfContents.
     */
    private TreeBuilder<RMTocItem> tableOfContents;
    private TreeStateManager<RMTocItem> tocManager;

    /**
     * Both vectors stay null with the default constructor and are created by the file constructor;
     * receiveDocumentErrorFromJNI creates the process list on demand.
     */
    private Vector<String> mDocumentProcessErrors = null;
    private Vector<String> mDocumentStateErrors = null;
    private RMMimeTypes mMimeType;
    private PagingMode mPageMode;
    /**
     * Cached root item from getRootOfToc; finalize releases it.
     */
    private RMTocItem mTocRoot = null;

    // Default constructor
    public RMBook() {
        // No native document is created here, so mNativeHandle stays 0, and mMimeType, mPageMode
        // and both error vectors stay null.
        mLoaded = false;
        mHasRenderer = false;
        mAndroidFileUrl = null;
        mTitle = null;
        mCreator = null;
        mRMSDKFileUrl = null;
        mLanguage = null;
        mIdentifier = null;
        mThumbNailUrl = null;
        mPageDirection = PageProgressionDirection.LEFT_TO_RIGHT;
        mPasswordProtected = false;
        mSearchAllowed = false;
        mNativeHandle = 0;
        mPublisher = null;
        mFormat = null;
        mDescription = null;
    }

    // Set up an RMBook
    //
    // fileUrl - the absolute path to the file
    public RMBook(String fileUrl, float dpi) {
        mLoaded = false;
        mHasRenderer = false;
        mAndroidFileUrl = null;
        mTitle = null;
        mCreator = null;
        mRMSDKFileUrl = null;
        mLanguage = null;
        mIdentifier = null;
        mPageDirection = PageProgressionDirection.LEFT_TO_RIGHT;
        mPasswordProtected = false;
        mSearchAllowed = false;
        mNativeHandle = 0;
        mPublisher = null;
        mFormat = null;
        mDescription = null;
        // Default paging mode is recorded on the Java side only; nothing is sent to the native
        // side here.
        mPageMode = PagingMode.HARD_PAGES;
        mDocumentProcessErrors = new Vector<String>();
        mDocumentStateErrors = new Vector<String>();

        mDpi = dpi;

        // Set the RMBook MIME type, if our filename is something we can really render.
        if (fileUrl != null && fileUrl.length() != 0) {
            // The extension check ignores case, so "Book.PDF" becomes PDF; any other extension
            // leaves mMimeType null, and then no native document is created.
            if (fileUrl.toLowerCase().endsWith(".acsm")) {
                // ACSM is recognized but falls outside the EPUB/PDF branch below, so no native
                // document is opened for it.
                mMimeType = RMMimeTypes.ACSM;
            } else if (fileUrl.toLowerCase().endsWith(".pdf")) {
                mMimeType = RMMimeTypes.PDF;
            } else if (fileUrl.toLowerCase().endsWith(".epub")) {
                mMimeType = RMMimeTypes.EPUB;
            }
        }

        // Pass the URL string to RMSDK using C++ standard URL format (file://), and then
        // store the Android File URL version for any Android API calls that need  it
        if (mMimeType == RMMimeTypes.EPUB || mMimeType == RMMimeTypes.PDF) {
            if (!fileUrl.startsWith("file://")) {
                mRMSDKFileUrl = "file://";
            } else {
                mRMSDKFileUrl = "";
            }
            mRMSDKFileUrl += fileUrl;
            mAndroidFileUrl = fileUrl;

            RMSDK_JNI.checkThread();
            // The MIME string and dpi are passed along with the URL; the method returns nothing,
            // so any result reaches this object only through native side effects.
            createDocumentNative(mRMSDKFileUrl, mMimeType.toString(), mDpi);
        }
    } // RMBook()

    //Sets the metadata fields of the RMBook
    public void getMetadata() {

        // The array is read by position in a fixed order: 0 title, 1 creator, 2 publisher, 3
        // format, 4 language, 5 description, 6 identifier. A null or empty array leaves every
        // field as it was.
        String[] bookInfo = getBookInfo(mNativeHandle);
        if ((null != bookInfo) && (bookInfo.length > 0)) {
            // Each value goes through its setter, so the title is trimmed and capped, a null
            // creator becomes "", and a null for the other fields keeps the old value.
            setTitle(bookInfo[0]);
            setCreator(bookInfo[1]);
            setPublisher(bookInfo[2]);
            setFormat(bookInfo[3]);
            setLanguage(bookInfo[4]);
            setDescription(bookInfo[5]);
            setIdentifier(bookInfo[6]);
        }
    }

    // Releases the table of contents root and closes the native document.
    @Override
    protected void finalize() throws Throwable {
        // The cached root item is released before close() frees the document it came from; close
        // itself skips the native call when the handle is 0 and nothing is loaded.
        if (mTocRoot != null) {
            mTocRoot.release();
        }
        // Call C++ to clean up
        close();
    }

    //-------------------------------------------------------------------------
    // Basic Book Properties
    //-------------------------------------------------------------------------

    // Just return the title of the book
    public String getTitle() {
        return mTitle;
    }

    // Sets the title without newlines, cut to the maximum display length. Without a title,
    // the file name is used, or a random name if the file doesn't exist.
    public void setTitle(String bookTitle) {

        if ((bookTitle != null) && (!bookTitle.equals(""))) {
            // Only newline characters are removed; for example "My\nBook" becomes "MyBook".
            mTitle = bookTitle.replaceAll("\\n", "");
            // The cap is read from a string resource and parsed as an int, so a non-numeric
            // resource makes this throw NumberFormatException. Example: with a cap of 40, a
            // 50-character title keeps its first 40 characters.
            int maxLength = Integer.parseInt(RMSDK_JNI.getContext().getString(R.string.max_book_title_display_length));
            if (mTitle.length() > maxLength) {
                mTitle = mTitle.substring(0, maxLength);
            }
        } else if (mAndroidFileUrl != null) {
            // With no usable title, the file's own name is used if the file exists, for example
            // "a.epub".
            File romanReaderFile = new File(mAndroidFileUrl);

            if (romanReaderFile.exists()) {
                mTitle = romanReaderFile.getName();
            } else {
                if (mMimeType != null) {
                    // If the file is missing, the random name is a UUID followed by the MIME
                    // string, for example "<uuid>application/pdf". When mMimeType is null, mTitle
                    // is left unchanged.
                    mTitle = UUID.randomUUID() + mMimeType.toString();
                }
            }
        }
    }

    // Accessor method to retrieve book creator
    public String getCreator() {
        return this.mCreator;
    }

    // Sets the book author name.
    public void setCreator(String bookCreator) {
        // Null is stored as "", so getCreator never returns null after this setter has run.
        this.mCreator = ((bookCreator == null) ? "" : bookCreator);
    }

    // Just return the fileUrl of the book
    public String getFileUrl() {
        return mAndroidFileUrl;
    }

    // Just return our differentiation of book type
    public RMMimeTypes getMimeType() {
        return mMimeType;
    }

    // return true if this document is a PDF, and isn't being presented as a flowified
    // document
    public boolean inStandardPDFMode() {
        // mMimeType must be non-null here because equals is called on it; a PDF in any paging mode
        // other than FLOW_PAGES counts, including a null page mode.
        return getMimeType().equals(RMMimeTypes.PDF) && getPageMode() != PagingMode.FLOW_PAGES;
    }

    // return true if this document is a PDF, and is being presented as a flowified
    // document
    public boolean inReflowedPDFMode() {
        // Uses == on both enums, so a null MIME type or page mode simply gives false.
        return getMimeType() == RMMimeTypes.PDF && getPageMode() == PagingMode.FLOW_PAGES;
    }

    public void setMimeType(RMMimeTypes mimeType) {
        // Null is stored as NONE, so after this call getMimeType never returns null.
        if (mimeType == null) {
            this.mMimeType = RMMimeTypes.NONE;
        } else {
            this.mMimeType = mimeType;
        }
    }

    /**
     * Matching ignores case; any other string, including "application/vnd.adobe.adept", gives
     * NONE. A null argument throws at the first equalsIgnoreCase call.
     */
    public RMMimeTypes convertStringToMimeType(String mimeType) {
        RMMimeTypes mType = RMMimeTypes.NONE;
        if (mimeType.equalsIgnoreCase("application/pdf")) {
            mType = RMMimeTypes.PDF;
        } else if (mimeType.equalsIgnoreCase("application/epub+zip")) {
            mType = RMMimeTypes.EPUB;
        } else if (mimeType.equalsIgnoreCase("application/vnd.adobe.adept+xml")) {
            mType = RMMimeTypes.ACSM;
        } else if (mimeType == "") {
            mType = RMMimeTypes.NONE;
        }
        return mType;
    }

    public void setThumbNailUrl(String fileUrl) {

        // Null is ignored and the previous thumbnail URL is kept.
        if (fileUrl != null) {
            this.mThumbNailUrl = fileUrl;
        }

    }

    public String getThumbNailUrl() {
        return mThumbNailUrl;
    }

    public void setPublisher(String publisher) {
        // As with the format, language, description and identifier setters below, null leaves the
        // current value in place, so getMetadata cannot clear these fields.
        if (publisher != null) {
            this.mPublisher = publisher;
        }
    }

    public String getPublisher() {
        return this.mPublisher;
    }

    public void setFormat(String format) {
        if (format != null) {
            this.mFormat = format;
        }
    }

    public String getFormat() {
        return this.mFormat;
    }

    public void setLanguage(String lang) {
        if (lang != null) {
            this.mLanguage = lang;
        }
    }

    public String getLanguage() {
        return this.mLanguage;
    }

    public void setDescription(String desc) {
        if (desc != null) {
            this.mDescription = desc;
        }
    }

    public String getDescription() {
        return this.mDescription;
    }

    public void setIdentifier(String ident) {
        if (ident != null) {
            this.mIdentifier = ident;
        }
    }

    public String getIdentifier() {
        return this.mIdentifier;
    }

    public boolean isSearchAllowed() {
        return mSearchAllowed;
    }

    public void setSearchAllowed(boolean allowSearch) {
        // The flag is stored first, then the native side is told to allow search or to cancel
        // searches; passing false sends a cancel every time it is called.
        this.mSearchAllowed = allowSearch;
        if (this.mSearchAllowed) {
            //Let RMSDK know that we want to allow search on this book
            RMSDK_JNI.checkThread();
            allowSearchNative(this.mNativeHandle);
        } else {
            //Let RMSDK know that we want to cancel searches on this book
            RMSDK_JNI.checkThread();
            cancelSearchNative(this.mNativeHandle);
        }
    }

    public Vector<String> getProcessErrorMessages() {
        return this.mDocumentProcessErrors;
    }

    /**
     * Creates the list on first use, so errors are collected even with the default constructor.
     * The error must be non-null, since contains is called on it.
     */
    public void receiveDocumentErrorFromJNI(String error) {
        if (mDocumentProcessErrors == null) {
            mDocumentProcessErrors = new Vector<String>();
        }

        // Messages containing this token are not recorded, so they never show up in
        // getProcessErrorMessages.
        if (error.contains("W_PDF_STD_SECURITY_PASSWORD") == false) {
            mDocumentProcessErrors.add(error);
        }
    }

    public Vector<String> getStateErrorMessages() {
        // Returns the vector itself, which is null with the default constructor.
        return this.mDocumentStateErrors;
    }

    //-------------------------------------------------------------------------
    // Paging Mode Property
    //-------------------------------------------------------------------------

    public PagingMode getPageMode() {
        return mPageMode;
    }

    public void setPageMode(PagingMode mPageMode) {
        // The field is set before the native call, so getPageMode reflects the new mode even if
        // the native side rejects it; a null mode throws when .value is read.
        this.mPageMode = mPageMode;
        RMSDK_JNI.checkThread();
        setPagingModeNative(mNativeHandle, this.mPageMode.value);
    }

    //-------------------------------------------------------------------------
    // Page Progression Direction
    //-------------------------------------------------------------------------

    public PageProgressionDirection getPageDirection() {
        return mPageDirection;
    }

    /**
     * Example: 2 gives RIGHT_TO_LEFT and 1 gives LEFT_TO_RIGHT. Any other value, such as 0, gives
     * RIGHT_TO_LEFT only when the language is exactly "ar" or "he", so "ar-EG" gives
     * LEFT_TO_RIGHT. The language must therefore be set, for example by getMetadata, before
     * initializePageProgressionDirection.
     */
    private void setPageDirection(int direction) {
        if (direction == 2) {
            mPageDirection = PageProgressionDirection.RIGHT_TO_LEFT;
        } else if (direction == 1) {
            mPageDirection = PageProgressionDirection.LEFT_TO_RIGHT;
        } else {
            // If its unspecified, check for a right-to-left language
            if (getLanguage() != null && (getLanguage().contentEquals("ar") || getLanguage().contentEquals("he"))) {
                mPageDirection = PageProgressionDirection.RIGHT_TO_LEFT;
            } else {
                mPageDirection = PageProgressionDirection.LEFT_TO_RIGHT;
            }
        }
    }

    //--------------------------------------------------------------------------
    // Document Loading and Management
    //--------------------------------------------------------------------------

    public void load() {
        // Making a call down to C to load the file
        load(null);
    }

    /**
     * The activity is passed to native code as a plain Object and may be null, as in the
     * no-argument overload; nothing happens while mLoaded is true.
     */
    public void load(Activity activityCalledFrom) {
        // if the document isn't loaded yet, pass the call to load on to C
        if (!mLoaded) {
            RMSDK_JNI.checkThread();
            loadNative(mNativeHandle, activityCalledFrom);
        }
    }

    // Sets the password used to open the document
    public void setPassword(String password) {
        // A null password is ignored and no native call is made.
        if (password != null) {
            RMSDK_JNI.checkThread();
            setDocumentPasswordNative(mNativeHandle, password);
        }
    }

    public RMTocItem getRootOfToc() {
        // The root is fetched once and cached. If the native call throws, the stack trace is
        // printed and null is returned, and because the cache is still null the next call tries
        // again.
        if (mTocRoot == null) {
            try {
                RMSDK_JNI.checkThread();
                mTocRoot = getRootTocItemNative(mNativeHandle);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return mTocRoot;
    }

    public TreeBuilder<RMTocItem> getTableOfContents() {
        // Built only on the first call. If the root item is null, an empty builder is kept and
        // returned, and the native side is not asked again.
        if (tableOfContents == null && tocManager == null) {
            // Store as a tree
            tocManager = new InMemoryTreeStateManager<RMTocItem>();
            tableOfContents = new TreeBuilder<RMTocItem>(tocManager);

            RMTocItem rootLevel = getRootOfToc();
            if (rootLevel != null) {
                // A root without its own title or location borrows the book title and the bookmark
                // of the book's beginning, so the top tree node can still be shown and jumped to.
                if (TextUtils.isEmpty(rootLevel.getTitle())) {
                    rootLevel.setTitle(getTitle());
                }
                if (TextUtils.isEmpty(rootLevel.getLocation())) {
                    rootLevel.setLocation(getBeginningLocation());
                }
                // The root goes in at level 0 before walking, because addRelation needs the parent
                // already in the tree.
                tableOfContents.sequentiallyAddNextNode(rootLevel, 0);
                walkTableOfContents(rootLevel);
            }
        }
        return tableOfContents;
    }

    private void walkTableOfContents(RMTocItem node) {
        // Depth-first: each child is linked under its parent, its subtree is added, and only then
        // is the child released. An exception on one child is printed and the loop moves on to the
        // next index.
        for (int cnt = 0; cnt < node.getChildCount(); cnt++) {
            try {
                RMTocItem child = node.getChild(cnt);
                tableOfContents.addRelation(node, child);
                walkTableOfContents(child);
                child.release();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    //--------------------------------------------------------------------------
    // Renderer Management
    //--------------------------------------------------------------------------

    public boolean createRenderer() {
        // If the document has been loaded and the renderer isn't ready, pass the
        // call to render on the C side
        if (mLoaded && !mHasRenderer) {
            RMSDK_JNI.checkThread();
            mHasRenderer = createRendererNative(mNativeHandle);
        }
        return mHasRenderer;
    }

    public boolean createRenderer(PagingMode pageMode) {
        // The paging mode is sent even when no renderer was created, and mPageMode is not updated,
        // so getPageMode can differ from the mode sent here.
        createRenderer();
        RMSDK_JNI.checkThread();
        setPagingModeNative(mNativeHandle, pageMode.value);

        return mHasRenderer;
    }


    public boolean destroyRenderer() {
        // If the document has been loaded and the renderer is ready, pass the
        // call to destroy it on the C side
        if (mLoaded && mHasRenderer) {
            RMSDK_JNI.checkThread();
            if (destroyRendererNative(mNativeHandle)) {
                mHasRenderer = false;
            } else {
                mHasRenderer = true;
            }
        }
        return mHasRenderer;
    }

    public void setRendererViewport(double width, double height) {
        RMSDK_JNI.checkThread();
        setRendererViewportNative(mNativeHandle, width, height);
    }

    public boolean isReadyForRendering() {
        return mHasRenderer;
    }

    //--------------------------------------------------------------------------
    // Content and Navigation and Hit Test Query
    //--------------------------------------------------------------------------

    public void close() {
        // Runs when the document is loaded or a handle exists; resetting the handle to 0 makes a
        // second call, such as the one in finalize, do nothing.
        if (mLoaded || mNativeHandle != 0) {
            RMSDK_JNI.checkThread();
            closeNative(mNativeHandle);
            mNativeHandle = 0;
            mLoaded = false;
        }
    }

    public boolean draw(RMSurface surf) {
        // Paint the bitmap white before we render to it!
        surf.getBitmap().eraseColor(Color.WHITE);
        RMSDK_JNI.checkThread();
        return drawNative(mNativeHandle, surf);
    }

    public Matrix getNavigationMatrix() {
        RMSDK_JNI.checkThread();
        Matrix m = new Matrix();
        float[] values = getNavigationMatrixNative(mNativeHandle);
        float[] androidMatrixValues = new float[9];

        // Map the six affine values from RMSDK onto Android's 3x3 matrix layout
        if (values != null && values.length == 6) {
            androidMatrixValues[0] = values[0];
            androidMatrixValues[3] = values[1];
            androidMatrixValues[1] = values[2];
            androidMatrixValues[4] = values[3];
            androidMatrixValues[2] = values[4];
            androidMatrixValues[5] = values[5];
            androidMatrixValues[6] = 0;
            androidMatrixValues[7] = 0;
            androidMatrixValues[8] = 1;
            m.setValues(androidMatrixValues);
        } else {
            Log.w(TAG, "getNavigationMatrix(): RMSDK could not supply a navigation matrix, returning identity matrix to client");
        }
        return m;
    }

    public void setNavigationMatrix(Matrix m) {
        RMSDK_JNI.checkThread();
        float[] values = new float[9];
        m.getValues(values);
        // The reverse of getNavigationMatrix: Android indices 0, 3, 1, 4, 2, 5 are sent in that
        // order, and the bottom perspective row is dropped.
        setNavigationMatrixNative(mNativeHandle, values[0], values[3], values[1], values[4], values[2], values[5]);
    }

    public boolean nextScreen() {
        RMSDK_JNI.checkThread();
        return nextScreenNative(mNativeHandle);
    }

    public boolean previousScreen() {
        RMSDK_JNI.checkThread();
        return prevScreenNative(mNativeHandle);
    }

    public boolean isFirstScreen() {
        RMSDK_JNI.checkThread();
        return isFirstScreenNative(mNativeHandle);
    }

    public boolean isLastScreen() {
        RMSDK_JNI.checkThread();
        return isLastScreenNative(mNativeHandle);
    }

    public String getBeginningLocation() {
        // Follows the shared location pattern: wrap the native handle, read the bookmark, release
        // in finally. If creating or reading the location throws, the debug message is logged and
        // null is returned.
        String strLocation = null;
        RMLocation rmLocation = null;
        try {
            RMSDK_JNI.checkThread();
            rmLocation = new RMLocation(getBeginningLocationNative(mNativeHandle));
            strLocation = rmLocation.getBookmark();
        } catch (Exception e) {
            RMLog.d(TAG, "RMLocationNative object not created in getBeginningLocationNative!");
        } finally {
            if (rmLocation != null) {
                rmLocation.release();
            }
        }
        return strLocation;
    }

    public String getEndLocation() {
        // Same pattern for the end of the book; null on failure.
        String strLocation = null;
        RMLocation rmLocation = null;
        try {
            RMSDK_JNI.checkThread();
            rmLocation = new RMLocation(getEndLocationNative(mNativeHandle));
            strLocation = rmLocation.getBookmark();
        } catch (Exception e) {
            RMLog.d(TAG, "RMLocationNative object not created in getEndLocationNative!");
        } finally {
            if (rmLocation != null) {
                rmLocation.release();
            }
        }
        return strLocation;
    }

    public String getCurrentLocation() {
        // Same pattern for the current reading position; null on failure.
        String strLocation = null;
        RMLocation rmLocation = null;
        try {
            RMSDK_JNI.checkThread();
            rmLocation = new RMLocation(getCurrentLocationNative(mNativeHandle));
            strLocation = rmLocation.getBookmark();
        } catch (Exception e) {
            RMLog.d(TAG, "RMLocationNative object not created in getCurrentLocationNative!");
        } finally {
            if (rmLocation != null) {
                rmLocation.release();
            }
        }
        return strLocation;
    }

    public String getStartOfCurrentScreen() {
        String strLocation = null;
        RMLocation rmLocation = null;
        try {
            RMSDK_JNI.checkThread();
            rmLocation = new RMLocation(getStartOfCurrentScreenNative(mNativeHandle));
            strLocation = rmLocation.getBookmark();
        } catch (Exception e) {
            RMLog.d(TAG, "RMLocationNative object not created in getStartOfCurrentScreenNative!");
            // If the current screen start cannot be read, the beginning of the book is tried
            // instead; null is returned only when both attempts fail.
            try {
                // Fall back on the beginning of the book
                RMSDK_JNI.checkThread();
                rmLocation = new RMLocation(getBeginningLocationNative(mNativeHandle));
                strLocation = rmLocation.getBookmark();
            } catch (Exception e1) {
                RMLog.w(TAG, "RMLocationNative also not created for getBeginningLocationNative in getStartOfCurrentScreenNative!");
            }
        } finally {
            if (rmLocation != null) {
                rmLocation.release();
            }
        }
        return strLocation;
    }

    public String getEndOfCurrentScreen() {
        String strLocation = null;
        RMLocation rmLocation = null;
        isLoaded();
        try {
            RMSDK_JNI.checkThread();
            rmLocation = new RMLocation(getEndOfCurrentScreenNative(mNativeHandle));
            strLocation = rmLocation.getBookmark();
        } catch (Exception e) {
            RMLog.d(TAG, "RMLocationNative object not created in getEndOfCurrentScreenNative!");
            // If the current screen end cannot be read, the end of the book is tried instead; null
            // is returned only when both attempts fail.
            try {
                // Fall back on the end of the book
                RMSDK_JNI.checkThread();
                rmLocation = new RMLocation(getEndLocationNative(mNativeHandle));
                strLocation = rmLocation.getBookmark();
            } catch (Exception e2) {
                RMLog.w(TAG, "RMLocationNative also not created for getEndLocationNative in getEndOfCurrentScreenNative!");
            }
        } finally {
            if (rmLocation != null) {
                rmLocation.release();
            }
        }
        return strLocation;
    }

    public String getTextAtLocation(String startBookmark, String endBookmark) {
        String text;

        // A null or empty bookmark at either end gives "" without calling the native side.
        if (TextUtils.isEmpty(startBookmark) || TextUtils.isEmpty(endBookmark)) {
            text = "";
        } else {
            RMSDK_JNI.checkThread();
            text = getTextAtLocationNative(mNativeHandle, startBookmark, endBookmark);
        }
        return text;
    }

    public String hitTest(double x, double y, int hitTestFlags) {
        // x and y, together with the flags, are passed straight to the native hit test; the hit
        // location comes back as a bookmark string, or null if no location object could be made.
        String strLocation = null;
        RMLocation rmLocation = null;
        try {
            RMSDK_JNI.checkThread();
            rmLocation = new RMLocation(hitTestNative(mNativeHandle, x, y, hitTestFlags));
            strLocation = rmLocation.getBookmark();
        } catch (Exception e) {
            RMLog.d(TAG, "RMLocationNative object not created in hitTestNative!");
        } finally {
            if (rmLocation != null) {
                rmLocation.release();
            }
        }
        return strLocation;
    }

    public boolean getWordBoundary(double x, double y, int hitTestFlags, long[] selectionStartPoint, double[] selectionrect, double[] figureBottomRight, int pageNum, boolean isTextHighlight) {
        // All arguments, including the three arrays and the page number, are passed to the native
        // call unchanged, and its boolean result is returned.
        RMSDK_JNI.checkThread();
        return getWordBoundaryNative(mNativeHandle, x, y, hitTestFlags,
                selectionStartPoint, selectionrect, figureBottomRight, pageNum, isTextHighlight);
    }

    public void jumpToLocation(String bookmark) {
        // Null and empty bookmarks are ignored, so no native jump happens for them.
        if (bookmark != null) {
            if (bookmark.length() != 0) {
                RMSDK_JNI.checkThread();
                jumpToLocationNative(mNativeHandle, bookmark);
            }
        }
    }

    public double getFontSize() {
        RMSDK_JNI.checkThread();
        return getFontSizeNative(mNativeHandle);
    }

    public void setFontSize(double points) {
        RMSDK_JNI.checkThread();
        setFontSizeNative(mNativeHandle, points);
    }

    public double getPageCount() {
        RMSDK_JNI.checkThread();
        // The page count and current page are returned as doubles, just as the native side gives
        // them.
        return getPageCountNative(mNativeHandle);
    }

    public double getCurrentPageNumber() {
        RMSDK_JNI.checkThread();
        return getCurrentPageNumberNative(mNativeHandle);
    }

    public void jumpToPage(int pageNumber) {
        RMSDK_JNI.checkThread();
        jumpToPageNative(mNativeHandle, pageNumber);
    }

    // Clamps the page number to the book's first and last pages before jumping
    public void jumpToPageReadBook(double pageNumber) {
        // Clamps to the page positions of the book's end and beginning. Example: with the last
        // page at 120, a request for 150 becomes 120; with the first page at 0, -3 becomes 0; 50
        // is left as is. If reading either location throws, the stack trace is printed and the
        // number is used unclamped.
        try {
            RMLocation endLoc = getLocationFromBookmark(getEndLocation());
            double lastPageNmbr;
            try {
                lastPageNmbr = endLoc.getPagePosition();
            } finally {
                endLoc.release();
            }

            if(lastPageNmbr < pageNumber){
                pageNumber = lastPageNmbr;
            }
            else {
                // The first page is only checked when the request is not above the last page.
                RMLocation beginLoc = getLocationFromBookmark(getBeginningLocation());
                double firstPageNmbr;
                try {
                    firstPageNmbr = beginLoc.getPagePosition();
                } finally {
                    beginLoc.release();
                }
                if (pageNumber < firstPageNmbr) {
                    pageNumber = firstPageNmbr;
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        jumpToPageNative(mNativeHandle, pageNumber);
    }

    public void setMargins(double top, double right, double bottom, double left) {
        RMSDK_JNI.checkThread();
        setMarginsNative(mNativeHandle, top, right, bottom, left);
    }

    public boolean isLoaded() {
        return mLoaded;
    }

    public boolean isPasswordProtected() {
        return mPasswordProtected;
    }

    public int compareLocations(String bookmarkOne, String bookmarkTwo) {
        // Both bookmarks go to the native side unchanged, and its int result is returned as is.
        RMSDK_JNI.checkThread();
        return compareLocationsNative(mNativeHandle, bookmarkOne, bookmarkTwo);
    }

    public RMLinkInfo[] getPageLinks() {
        ArrayList<RMLinkInfo> allLinksArrayList = new ArrayList<RMLinkInfo>();
        RMLinkInfo link;
        int linkIndex = 0;

        // Get internal links first
        link = getInternalLinkNative(mNativeHandle, linkIndex);
        while (link != null) {
            allLinksArrayList.add(link);
            linkIndex++;
            link = getInternalLinkNative(mNativeHandle, linkIndex);
        }

        // Get external links next
        linkIndex = 0;
        link = getExternalLinkNative(mNativeHandle, linkIndex);
        while (link != null) {
            allLinksArrayList.add(link);
            linkIndex++;
            link = getExternalLinkNative(mNativeHandle, linkIndex);
        }

        RMLinkInfo[] allLinks = new RMLinkInfo[allLinksArrayList.size()];
        // With no links, the result is a zero-length array, never null.
        if (allLinksArrayList.size() != 0) {
            allLinksArrayList.toArray(allLinks);
        }

        return allLinks;
    }

    public void initializePageProgressionDirection() {
        //sets the page progression direction for the book (RTL or LTR)
        RMSDK_JNI.checkThread();
        // Native values 1 and 2 map directly to a direction; any other value goes through the
        // language fallback in setPageDirection.
        setPageDirection(getPageProgressionDirectionNative(mNativeHandle));
    }

    public RMRange search(String startLocation, String endLocation, int searchFlags, String textToSearchFor) {
        RMSDK_JNI.checkThread();
        return searchNative(mNativeHandle, startLocation, endLocation, searchFlags, textToSearchFor);
    }

    public RMContentIterator getContentIterator(RMLocation startLocation) {
        RMSDK_JNI.checkThread();
        // startLocation must be non-null; only its native handle is passed on.
        return getContentIteratorNative(mNativeHandle, startLocation.getHandle());
    }

    public RMLocation getLocationFromBookmark(String bookmark) throws Exception {
        RMSDK_JNI.checkThread();
        // The returned RMLocation wraps a native handle that the caller must release, as
        // jumpToPageReadBook does in its finally blocks.
        return new RMLocation(getLocationFromBookmarkNative(mNativeHandle, bookmark));
    }

    public RMRangeInfo getRangeInfo(RMLocation startLocation, RMLocation endLocation) {
        RMSDK_JNI.checkThread();
        // Both locations must be non-null; only their handles are passed, and the result handle is
        // wrapped in a new RMRangeInfo.
        return new RMRangeInfo(getRangeInfoNative(mNativeHandle, startLocation.getHandle(), endLocation.getHandle()));
    }

    //Set the CSS media type
    public void setCSSMediaType(CSSMediaType type) {
        RMSDK_JNI.checkThread();
        // The enum's toString value is what is sent, for example "screen" or
        // "default_mode_droid_serif".
        setCSSMediaTypeNative(mNativeHandle, type.toString());
    }

    //Set the Page Number Display
    public void setPageNumberDisplay(boolean displayPageNumbers) {
        RMSDK_JNI.checkThread();
        setPageNumberDisplayNative(mNativeHandle, displayPageNumbers);
    }

    //Get back the metadata information for this particular book
    public RMLicenseMetadata[] getMetadataForLicenses() {
        // Passes the handle without the checkThread call that most other methods make first.
        return getMetadataForLicensesNative(mNativeHandle);
    }

    // Get the natural size of the content
    public RectF getNaturalSize() {
        RMSDK_JNI.checkThread();
        // The native array is read as [left, right, top, bottom] and reordered for RectF(left,
        // top, right, bottom). Example: [0, 600, 0, 800] gives RectF(0, 0, 600, 800). The array
        // must hold at least four values.
        float[] rectVals = getNaturalSizeNative(mNativeHandle);
        return new RectF(rectVals[0], rectVals[2], rectVals[1], rectVals[3]);
    }

    public float getDpi() {
        return mDpi;
    }

    public void setDpi(float dpi) {
        RMSDK_JNI.checkThread();
        // The native side is told first; the Java copy changes only if that call returns normally.
        setDpiNative(mNativeHandle, dpi);
        mDpi = dpi;
    }

    //--------------------------------------------------------------------------
    // NDK Calls to native (C/C++) functions within RMSDK
    //--------------------------------------------------------------------------

    private native void createDocumentNative(String fileUrl, String mimeType, float zoom);

    /**
     * Returns the metadata strings that getMetadata reads by position 0 to 6.
     */
    public native String[] getBookInfo(long lParam);

    /**
     * Takes the calling activity as a plain Object, and it may be null.
     */
    private native void loadNative(long handle, Object activityCalledFrom);

    private native void setDocumentPasswordNative(long handle, String password);

    private native RMTocItem getRootTocItemNative(long handle);

    public native RMContentIterator getContentIteratorNative(long handle, long startLocationHandle);

    private native boolean createRendererNative(long handle);

    private native boolean destroyRendererNative(long handle);

    private native void setRendererViewportNative(long handle, double width, double height);

    private native void closeNative(long handle);

    private native boolean drawNative(long handle, RMSurface surf);

    private native void setPagingModeNative(long handle, int pageMode);

    private native float[] getNavigationMatrixNative(long handle);

    /**
     * Receives the six affine values in the order setNavigationMatrix sends them: Android indices
     * 0, 3, 1, 4, 2, 5.
     */
    private native void setNavigationMatrixNative(long handle, float x, float y, float z, float w, float rotMatX, float rotMatY);

    private native boolean nextScreenNative(long handle);

    private native boolean prevScreenNative(long handle);

    private native boolean isFirstScreenNative(long handle);

    private native boolean isLastScreenNative(long handle);

    private native void setDpiNative(long handle, float dpi);

    /**
     * This and the other location methods return a long native handle that the Java methods wrap
     * in RMLocation and release after reading the bookmark.
     */
    private native long getBeginningLocationNative(long handle);

    private native long getEndLocationNative(long handle);

    private native long getCurrentLocationNative(long handle);

    private native long getStartOfCurrentScreenNative(long handle);

    private native long getEndOfCurrentScreenNative(long handle);

    private native String getTextAtLocationNative(long handle, String startBookmark, String endBookmark);

    private native long hitTestNative(long handle, double x, double y, int hitTestFlags);

    private native boolean getWordBoundaryNative(long handle, double inWindowSpaceClickX, double inWindowSpaceClickY, int hitTestFlags, long[] jSelectionStartPoint, double[] jSelectionrect, double[] jFigureBottomRight, int pageNum, boolean isTextHighlight);

    private native void jumpToLocationNative(long handle, String bookmark);

    /**
     * Takes the page as a double, so jumpToPageReadBook can pass a clamped page position directly.
     */
    protected native void jumpToPageNative(long handle, double pageNumber);

    private native double getFontSizeNative(long handle);

    private native void setFontSizeNative(long handle, double points);

    private native void setMarginsNative(long handle, double topMarginPercentage, double rightMarginPercentage, double bottomMarginPercentage, double
            leftMarginPercentage);

    private native double getPageCountNative(long handle);

    private native double getCurrentPageNumberNative(long handle);

    private native int compareLocationsNative(long handle, String locString1, String locString2);

    /**
     * getPageLinks stops asking as soon as this, or the external variant, returns null for an
     * index.
     */
    private native RMLinkInfo getInternalLinkNative(long handle, int linkChoice);

    private native RMLinkInfo getExternalLinkNative(long handle, int linkChoice);

    @Deprecated
    private native RMLinkInfo[] getInternalLinksNative(long handle);

    @Deprecated
    private native RMLinkInfo[] getExternalLinksNative(long handle);

    public native RMRange searchNative(long handle, String startLocation, String endLocation, int searchFlags, String textToSearchFor);

    private native void allowSearchNative(long handle);

    private native void cancelSearchNative(long handle);

    /**
     * The returned int is read by setPageDirection: 1, 2, or any other value for the language
     * fallback.
     */
    private native int getPageProgressionDirectionNative(long handle);

    private native long getLocationFromBookmarkNative(long handleCurrentDoc, String bookmark);

    private native long getRangeInfoNative(long lHandle, long handleStartLocation, long handleEndLocation);

    private native void setCSSMediaTypeNative(long lHandle, String value);

    private native void setPageNumberDisplayNative(long lHandle, boolean displayPageNumbers);

    private native RMLicenseMetadata[] getMetadataForLicensesNative(long lHandle);

    /**
     * Returns four floats that getNaturalSize reads as left, right, top, bottom.
     */
    private native float[] getNaturalSizeNative(long lHandle);
}
