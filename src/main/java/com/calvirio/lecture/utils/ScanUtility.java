/*
 * Reconciles the book database with the files in the book storage folder, then adds files it has
 * not seen before as new books. scanDocumentDirectory matches known book and ACSM paths against
 * the folder by file name, drops or unlinks database books whose file is gone, deletes thumbnail
 * files no book points to, and reloads RBGlobal.currentBook. The files still unmatched go to
 * addNewBooksToDatabase. There, ACSM files are parsed at once and saved only if they carry a
 * fulfillmentToken, while other files are queued in qeFiles for ScanFulfillTask, which loads each
 * one through RMBook and passes its metadata to addUSBNewBook. Covers come either from
 * DownloadThumbnailTask, when the metadata has a thumbnail URL, or from createThumbnail rendering
 * the loaded book, and the listener's refresh runs once the adding step ends.
 */
package com.calvirio.lecture.utils;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RectF;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.util.DisplayMetrics;

import com.bugsense.trace.BugSenseHandler;
import com.calvirio.lecture.ArchambaultApplication;
import com.calvirio.lecture.R;
import com.calvirio.lecture.database.models.Book;
import com.calvirio.lecture.database.models.BooksContributors;
import com.calvirio.lecture.database.models.Contributor;
import com.calvirio.lecture.database.repo.RepoManager;
import com.calvirio.lecture.peldevo.reader.StorageUtil;
import com.calvirio.lecture.peldevo.reader.jni.RMBook;
import com.calvirio.lecture.peldevo.reader.jni.RMSurface;
import com.calvirio.lecture.globals.Constants;
import com.calvirio.lecture.globals.RBGlobal;
import com.calvirio.lecture.listeners.ScanUtilityListener;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Queue;
import java.util.UUID;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

public class ScanUtility {
	
    private final Activity context;
    private final ScanUtilityListener listener;
    /**
     * Files waiting for background loading: addNewBookToDatabase appends to it and ScanFulfillTask
     * iterates over it.
     */
    private final Queue<File> qeFiles;
    /**
     * Byte limit compared with the reported content length of a thumbnail download. A server that
     * sends no length reports -1, which is below the limit, so that download still goes ahead.
     */
    private final int A_MEGABYTE = 1049000;
    private final DisplayMetrics metrics;
	
	public ScanUtility (Activity context, DisplayMetrics metrics, ScanUtilityListener scanUtilityListener) {
		this.metrics = metrics;
		this.listener = scanUtilityListener;
		this.context = context;
		this.qeFiles = new LinkedList<File>();
	}
	
	/**
	 * Returns true when at least one book file in the storage folder has no known book of the same
	 * name. Only when isExecute is also true does it show the loading popup and add those files.
	 * The removals and thumbnail deletions below happen whatever isExecute is.
	 */
	public boolean scanDocumentDirectory(boolean isExecute) {
		List<File> knownBooks = getKnownBooks ();
        List<File> knownThumbnails=getKnownThumbnails();
        StorageUtil storage = new StorageUtil(context);
        List<File> booksInDirectory = getBooksInDirectory(storage.getBookStorageFolder());
        List<File> thumbnailsInDirectory=getThumbnailsInDirectory(storage.getThumbnailsFolder( ));
        Book bookToRemove;
        
        Iterator<File> iter = knownBooks.iterator();
        while(iter.hasNext()) {
            File file = iter.next ();
            boolean skip = false;
            int position = 0;

            // Only names are compared, not full paths. The first match is taken out of
            // booksInDirectory and skip stops further comparisons, so each known file claims at
            // most one file on disk; whatever is left in the list afterwards counts as new.
            while (position<booksInDirectory.size()) {
                if (!skip) {
                	File inDirFile=booksInDirectory.get(position);
                    if (inDirFile.getName().equals(file.getName())) {
                        booksInDirectory.remove(position);
                        skip = true;
                    }
                }
                position++;
            }

            // The known file has no same-named file on disk. For an ACSM whose book is already
            // downloaded, only the ACSM path field is cleared and the book itself is kept.
            if (!skip) {
            	if(file.getAbsolutePath().endsWith(".acsm")) {
            		bookToRemove = RepoManager.getInstance().books.getByACSM(file.getPath());
                	
                	if(bookToRemove != null && bookToRemove.isDownloaded()) {
                		bookToRemove.setAcsmPath(null);
                		bookToRemove = null;
                	}
            	} else {
            		bookToRemove = RepoManager.getInstance().books.getByPath(file.getPath());
            	}

            	if (bookToRemove!=null) 
            	{
            		// The book's own path decides its fate: if that file still exists nothing
            		// changes, even though the matched name was missing; otherwise the branch
            		// below either unlinks the book or deletes it.
            		File f=null;
            		if(bookToRemove.getBookPath()!=null)
            			f=new File(bookToRemove.getBookPath());
            		if(f!=null && f.exists())
            		{
            			
            		}											 
	            	else
	            	{
		            	// Synchronizable books stay in the database without a local file
		            	if(bookToRemove.getSynchronizable())
		            	{
		            		bookToRemove.removeBookPath();
		            		bookToRemove.setAcsmPath("");
		    				bookToRemove.save();
		            	}
		            	else
		            		bookToRemove.delete();
	            	}
            	}
            }
        }
        
        // File.equals compares path strings, so a thumbnail whose path is spelled differently from
        // the stored image path counts as unknown and is deleted.
        for(File inDirFile:thumbnailsInDirectory)
        {
        	if(!knownThumbnails.contains(inDirFile))
        	{
        		inDirFile.delete();
        	}
        }
        
        // The current book is reloaded by ID so it reflects the removals above. It is cleared when
        // the row is gone or when the row says it is not downloaded; a null downloaded flag keeps
        // it.
        if (RBGlobal.currentBook != null) {
        	RBGlobal.currentBook = RepoManager.getInstance().books.getByID(RBGlobal.currentBook.getBookID());
        	if (RBGlobal.currentBook != null && RBGlobal.currentBook.isDownloaded() != null && ! RBGlobal.currentBook.isDownloaded()) RBGlobal.currentBook = null;
        }

		// The return value tells the caller whether new files exist, so it can prompt before
		// calling again with isExecute true.
		if(!booksInDirectory.isEmpty()){
			if(isExecute){
				listener.showLoadingPopup();
				addNewBooksToDatabase(booksInDirectory);
			}
			return true;
		}else{
			return false;
		}
	}
	
	/**
	 * A single book can contribute two entries: its book path when downloaded and its ACSM path
	 * when that is non-empty. Without a RepoManager instance the list is empty, so every file on
	 * disk would look new.
	 */
	public List<File> getKnownBooks() {
		List<File> knownBooksFiles = new ArrayList<File>();
		if(RepoManager.getInstance() != null) {
			List<Book> knownBooks = RepoManager.getInstance().books.getAll();
	        for (Book book : knownBooks) {
	            if (book.isDownloaded()) {
	            	knownBooksFiles.add(new File(book.getBookPath()));
	            }
	            if (book.getAcsmPath( ) != null && book.getAcsmPath( ).length() > 0)
	            {
	            	knownBooksFiles.add(new File(book.getAcsmPath( )));
	            }
	        }
		}
        return knownBooksFiles;
	}
	
	public List<File> getKnownThumbnails() {
		List<File> knownThumbnailFiles = new ArrayList<File>();
		if(RepoManager.getInstance() != null) {
			List<Book> knownBooks = RepoManager.getInstance().books.getAll();
	        for (Book book : knownBooks) {
	            if (book.getImagePath( ) != null && book.getImagePath( )!="") {
	            	knownThumbnailFiles.add(new File(book.getImagePath( )));
	            }
	        }
		}
        return knownThumbnailFiles;
	}
	
	/**
	 * Matching uses the lower-cased name, so "Novel.EPUB" and "Notes.Pdf" are both accepted.
	 * listFiles returns null when the folder is missing or is not a directory, and the result is
	 * then an empty list.
	 */
	public List<File> getBooksInDirectory(final File directory) {
		FilenameFilter filter = new FilenameFilter() {
		    public boolean accept(File dir, String name) {
		    	name = name.toLowerCase(Locale.getDefault());
		        return name.endsWith(".epub") || name.endsWith(".pdf") || name.endsWith(".acsm");
		    }
		};
        List<File> booksInDirectory = new ArrayList<File>();
        if(directory.listFiles(filter) != null)
        	Collections.addAll(booksInDirectory, directory.listFiles(filter));
        return booksInDirectory;
	}
	
	/**
	 * Unlike the book scan, every entry in the thumbnails folder is listed, with no filter.
	 */
	private List<File> getThumbnailsInDirectory(final File thumbnailDirectory) {
        List<File> thumbnailInDirectory = new ArrayList<File>();
        if(thumbnailDirectory.listFiles() != null)
        	Collections.addAll(thumbnailInDirectory, thumbnailDirectory.listFiles());
        return thumbnailInDirectory;
	}
	
	/**
	 * ACSM files are saved during this loop on the calling thread, and only the other files reach
	 * the queue. When the queue is empty nothing runs in the background, so refresh is called
	 * here; otherwise ScanFulfillTask calls it when it finishes.
	 */
	private void addNewBooksToDatabase (List<File> newBooks) {
		Iterator<File> iter = newBooks.iterator(); 
		while(iter.hasNext()) {
			File book = iter.next();
			addNewBookToDatabase(book);
		}
		
		if (!qeFiles.isEmpty()) {
			new ScanFulfillTask().execute(qeFiles);
		} else {
			listener.refresh();
		}
	}
	
	private void addNewBookToDatabase (File newBook) {
		StorageUtil util = new StorageUtil(context);
		ContentValues acsmValues;

		String nextFilepath = newBook.getAbsolutePath();
		String nextFilename = ArchambaultApplication.getBookFilenameFromPath(nextFilepath);
				
		// An ACSM file is added only if parsing found a fulfillmentToken element; an ACSM without
		// one is not added. Any other accepted file is queued for loading through RMBook.
		if (nextFilename.toLowerCase(Locale.getDefault()).endsWith(".acsm"))
        {
			acsmValues = parseACSMAndSetFieldsFromFile(nextFilepath);
			Integer fulfillmentStatus = acsmValues.getAsInteger("fulfillment_status"); 
			if (fulfillmentStatus != null && fulfillmentStatus.intValue() == 1)
			{
				// file_name is set to the ACSM's own name, so bookPath points at that ACSM inside
				// the storage folder. addUSBNewBook then records it as the ACSM path of a book
				// that has no book file.
				acsmValues.put("file_name", nextFilename);
				if (acsmValues.containsKey("file_name")) 
				{
					String filename = acsmValues.getAsString("file_name");
					String bookPath = util.getBookStorageFolder().getAbsolutePath() + "/" + filename;
					addUSBNewBook(bookPath, acsmValues, null);
				}
			}
		}
		else 
		{
			qeFiles.add(newBook);
		}
	}
	
	/**
	 * Returns the values it collected up to any failure. A missing file or malformed XML is
	 * reported through listener.showError, and the caller then sees a map without
	 * fulfillment_status.
	 */
	private ContentValues parseACSMAndSetFieldsFromFile(String filepath) {
		ContentValues acsmValuesToReturn = new ContentValues();
		FileInputStream acsmStream = null;
		InputStreamReader acsmStreamReader = null;
		
		try {
			acsmStream = new FileInputStream(filepath);
			acsmStreamReader = new InputStreamReader(acsmStream);
			
			XmlPullParserFactory xppFactory = XmlPullParserFactory.newInstance();
			// Namespace awareness lets getPrefix return the "dc" prefix that marks the metadata
			// elements below.
			xppFactory.setNamespaceAware(true);
			XmlPullParser parser = xppFactory.newPullParser();
			parser.setInput(acsmStreamReader);
			int eventType = parser.getEventType();
			String name, prefix, text;
			while (eventType != XmlPullParser.END_DOCUMENT) {
				switch (eventType) {
					case XmlPullParser.START_TAG:
						name = parser.getName();
						prefix = parser.getPrefix();

						// The tag name is compared without its prefix, so a fulfillmentToken in
						// any namespace sets the status.
						if (name.equalsIgnoreCase("fulfillmentToken")) {
							acsmValuesToReturn.put("fulfillment_status", 1);
						} else if (prefix != null && prefix.equalsIgnoreCase("dc")) {
							// nextText reads the element's text and leaves the parser on its end
							// tag, which the parser.next call at the bottom of the loop then moves
							// past. Empty elements store nothing, and the description alone is
							// kept untrimmed.
							text = parser.nextText();
							
							if (text.length() > 0) {
								if (name.equalsIgnoreCase("title")) {
									acsmValuesToReturn.put("dc_title", text.trim());
								} else if (name.equalsIgnoreCase("creator")) {
									acsmValuesToReturn.put("dc_creator", text.trim());
								} else  if (name.equalsIgnoreCase("publisher")) {
									acsmValuesToReturn.put("dc_publisher", text.trim());
								} else if (name.equalsIgnoreCase("format")) {
									acsmValuesToReturn.put("dc_format", text.trim());
								} else if (name.equalsIgnoreCase("language")) {
									acsmValuesToReturn.put("dc_language", text.trim());
								} else if (name.equalsIgnoreCase("description")) {
									acsmValuesToReturn.put("dc_description", text);
								} else if (name.equalsIgnoreCase("identifier")) {
									acsmValuesToReturn.put("dc_identifier", text.trim());								
								}
							}
						} else {
							if (name.equalsIgnoreCase("thumbnailURL")) {
								text = parser.nextText().trim();
								if (text.length() > 0) {
									acsmValuesToReturn.put("thumbnail_url", text);
								}
							}
						}
						break;
					default:
						break;
				}
				eventType = parser.next();
			}
		} catch (FileNotFoundException e) {
			listener.showError(context.getString(R.string.FILE_ERROR_TEXT));
		} catch (XmlPullParserException e) {
			listener.showError(context.getString(R.string.FILE_ERROR_TEXT));
		} catch (IOException e) {
			listener.showError(context.getString(R.string.FILE_ERROR_TEXT));
		} finally {
			// The file stream is closed before the reader that wraps it, and a failure to close is
			// only logged and reported.
			if (acsmStream != null) {
				try {
					acsmStream.close();
				} catch (IOException e) {
					e.printStackTrace();
					BugSenseHandler.sendException(e);
				}
			}
			if (acsmStreamReader != null) {
				try {
					acsmStreamReader.close();
				} catch (IOException e) {
					e.printStackTrace();
					BugSenseHandler.sendException(e);
				}
			}
		}
		return acsmValuesToReturn;
	}
	
	/**
	 * Metadata is read only when the book is loaded. Only non-empty fields are copied, and all
	 * except the thumbnail URL are trimmed. An empty result makes ScanFulfillTask skip the book
	 * entirely.
	 */
	private ContentValues getMetadataFromRMSDK (RMBook book) {
		
		if (book.isLoaded()) {
			book.getMetadata( );
		}
		ContentValues contentValues = new ContentValues ();

        if (book.getTitle() != null && book.getTitle().length() > 0) {
        	contentValues.put("dc_title", book.getTitle().trim());
        }
        
        if (book.getCreator() != null && book.getCreator().length() > 0) {
        	contentValues.put("dc_creator", book.getCreator().trim());
        }
        
        if (book.getPublisher() != null && book.getPublisher().length() > 0) {
        	contentValues.put("dc_publisher", book.getPublisher().trim());
        }
        
        if (book.getFormat() != null && book.getFormat().length() > 0) {
        	contentValues.put("dc_format", book.getFormat().trim());
        }
        
        if (book.getLanguage() != null && book.getLanguage().length() > 0) {
        	contentValues.put("dc_language", book.getLanguage().trim());
        }
        
        if (book.getDescription() != null && book.getDescription().length() > 0) {
        	contentValues.put("dc_description", book.getDescription().trim());
        }
        
        if (book.getIdentifier() != null && book.getIdentifier().length() > 0) {
        	contentValues.put("dc_identifier", book.getIdentifier().trim());
        }
        
        if (book.getThumbNailUrl() != null && book.getThumbNailUrl().length() > 0) {
        	contentValues.put("thumbnail_url", book.getThumbNailUrl());
        }
        
		return contentValues;
	}
	
	/**
	 * Saves one non-synchronizable local book. The format code follows the path: 2 for a path
	 * containing ".pdf", then 1 for ".epub", then an ACSM path for one ending in ".acsm", and the
	 * first test that matches wins.
	 */
	private void addUSBNewBook(String path, ContentValues book_values, RMBook rmBook) {
        Book book = new Book();

        book.setSynchronizable(false);
        book.setAccount(-1);
                
        if (path.contains(".pdf")) {
        	book.setFormat(2);
            book.setBookPath(path,false);
            book.setIsDRMFree(true);
        } else if (path.contains(".epub")) {
        	book.setFormat(1);
        	book.setBookPath(path,false);
            book.setIsDRMFree(true);
        } else if (path.endsWith(".acsm")) {
            book.removeBookPath( );
        	book.setAcsmPath(path);
            book.setIsDRMFree(false);
        }

		if(rmBook != null){
			book.setPageCount( (int)rmBook.getPageCount() );
		}

		
		book.setIsDRMFree (false);
		// The purchase date is stored in whole seconds, for example 12,345 ms since the epoch
		// becomes 12.
		book.setPurchaseDate(((new Date()).getTime()/ 1000));
		
		book.updateModifyDate( );
		book.updateOpenedDate( );
		
		book.setArchive(false);
		book.setIsDownloading(false);

        // Without any values the title is the file name and the book gets no contributor and no
        // cover.
        if (book_values == null || book_values.size() == 0 ) {
        	book.setTitle(ArchambaultApplication.getBookFilenameFromPath(path));
            book.save( );
        } else {
        	if (book_values.containsKey("dc_title")) book.setTitle(book_values.getAsString("dc_title"));
        	// An ACSM without dc:title still has values (its status and file name): the title is then its file name.
        	else book.setTitle(ArchambaultApplication.getBookFilenameFromPath(path));
            if (book_values.containsKey("dc_description")) book.setSummary(book_values.getAsString("dc_description"));
            book.save( );
            // The book is saved before the creator link is made, and each call saves a new
            // Contributor with the creator's name as one string.
            if (book_values.containsKey("dc_creator")) {
                String creator = book_values.getAsString("dc_creator");
                Contributor contributor = new Contributor ("", creator);
                contributor.save( );
                BooksContributors booksContributors = new BooksContributors (book, contributor);
                booksContributors.save( );
            }
            // A thumbnail URL takes priority over rendering. A rendered cover is possible only
            // when an RMBook was passed in, which happens only from ScanFulfillTask.
            if (book_values.containsKey("thumbnail_url")) {
                String url = book_values.getAsString("thumbnail_url");
            	DownloadThumbnailTask downloadThumb;
                downloadThumb = new DownloadThumbnailTask (book, url);
                downloadThumb.execute();
            } else {
            	if(rmBook != null && book != null){
	            	createThumbnail(book, rmBook);
            	}
            }
        }
    }
	
	/**
	 * Renders the book into an oversized bitmap, scales it down to the thumbnail size, writes it
	 * as a PNG under a random name, and stores that path on the database book.
	 */
	private void createThumbnail(Book dbBook, RMBook book) {
		StorageUtil storage = new StorageUtil(context);
		String tFileName  = Constants.COVER_PATH + "/" + UUID.randomUUID().toString() + ".png";

		File thumbFile = new File( tFileName );
		
        String path = book.getFileUrl();
        // A zero natural width means the size is not yet known, so the book is closed, reopened
        // from its file URL with a 0 second argument and loaded again before the size is read.
        if(book.getNaturalSize().width()==0)
        {
	        book.close();
			book = new RMBook(path, 0f);
			book.load();
        }
        RectF naturalSize = book.getNaturalSize();

        if (storage.isWritable())
        {
	        RMSurface surface = null;
	        
	    	// The book is drawn at four times the target size and then scaled down. For example,
	    	// if dpToPixel gives limits of 120 by 480 and the page is 600 by 800, the ratios are
	    	// 0.2 and 0.6. The scalar is then 0.2 times 4, or 0.8, the render is 480 by 640, and
	    	// the thumbnail is 120 by 160.
	    	int sampleRate = 4;
	    	
	    	int maxThumbWidth = (int) CommonFunction.dpToPixel(60.0F);
	    	int maxThumbHeight = (int) CommonFunction.dpToPixel(240.0F);
	        // With a zero dimension the method returns before anything is stored, so the book
	        // keeps no image path.
	        if (naturalSize.width() == 0 || naturalSize.height() == 0)
	    		return;
	        double widthRatio = maxThumbWidth / (naturalSize.width());
	        double heightRatio = maxThumbHeight / (naturalSize.height());
	        double renderScalar = Math.min(widthRatio, heightRatio) * sampleRate;
	
	        int renderDataWidth = (int) Math.ceil(naturalSize.width() * renderScalar);
	        int renderDataHeight = (int) Math.ceil(naturalSize.height() * renderScalar);
	
	        Bitmap renderBitmap = Bitmap.createBitmap( renderDataWidth, renderDataHeight, Bitmap.Config.ARGB_8888);
	         try {
				surface = new RMSurface( renderBitmap );
			} catch (IOException e) {
				e.printStackTrace();
				BugSenseHandler.sendException(e);
			}
	        book.draw( surface );
	
	        int thumbWidth = renderDataWidth / sampleRate;
	        int thumbHeight = renderDataHeight / sampleRate;
	        Bitmap thumbBitmap = Bitmap.createScaledBitmap( renderBitmap, thumbWidth, thumbHeight, true);
	        renderBitmap.recycle();
	
	        try{
	        	FileOutputStream out = new FileOutputStream(thumbFile);
	
	        	Canvas canvas = new Canvas(thumbBitmap);
	            
	    		Paint paint = new Paint();
	    		paint.setAntiAlias(true);
	    		paint.setDither(true); 
	    		paint.setFilterBitmap(true);
	    		Matrix matrix = canvas.getMatrix();
	    		canvas.drawBitmap(thumbBitmap, matrix, paint);
	        	
	        	// PNG is lossless, so the quality value 100 has no effect on the output.
	        	thumbBitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
				out.flush();
				out.close();
			} catch (IOException e) {
				e.printStackTrace();
				BugSenseHandler.sendException(e);
			}
	        thumbBitmap.recycle();
        }
        
        try {
			dbBook.setImagePath(tFileName);
			dbBook.save();
		} catch (NullPointerException e) {
			e.printStackTrace();
			BugSenseHandler.sendException(e);
		}
	}
	
	/**
	 * Downloads a cover on a background thread and, on the main thread, records the local file
	 * path on the book.
	 */
	private class DownloadThumbnailTask extends AsyncTask<Object, Void, Boolean> {
		
        private final Book book;
	    /**
	     * Starts as the remote URL; after a successful download it holds the local file path,
	     * which onPostExecute stores.
	     */
	    private String thumbnailURL = "";
        
        private DownloadThumbnailTask(Book book, String thumbnailURL){
        	this.thumbnailURL = thumbnailURL;
        	this.book = book;
        }

		@Override
		protected Boolean doInBackground(Object... arg0) {
			boolean retval = false;
			StorageUtil storage = new StorageUtil(context);
			InputStream input = null;
			
			if (thumbnailURL == null || thumbnailURL.length() == 0) {
					return false;
			}
			
			if (storage.isWritable() && isOnline()) {
	    		
	    		try {
	    			URL url = new URL(thumbnailURL);
	    			URLConnection conn = url.openConnection();
	    			
	    			// The extension comes from the last dot in the URL path. For example,
	    			// "/covers/abc.jpg" gives ".jpg" and a file named <thumbnails folder>/<random
	    			// UUID>.jpg; a path with no dot gives a name without an extension.
	    			String fileNewName = url.getPath();
	    			int extensionStart = fileNewName.lastIndexOf(".");
	    			String extension = extensionStart >= 0 ? fileNewName.substring(extensionStart) : "";
	    			fileNewName = storage.getThumbnailsFolder() + "/" + UUID.randomUUID().toString() + extension;
	    			
	    			input = conn.getInputStream();
	    			
	    			// Only thumbnails smaller than about a megabyte are stored
	    			if (conn.getContentLength() < A_MEGABYTE) {
	    				downloadFileFromStream(fileNewName, input);
	    				File thumbnail = new File (fileNewName);
	    				// Success is judged by the file existing after the copy, not by the value
	    				// downloadFileFromStream returns.
	    				if (thumbnail.exists()) {
	    					thumbnailURL = fileNewName;
	    					retval = true;
	    				}
	    			}
				} catch (MalformedURLException e) {
					e.printStackTrace();
					BugSenseHandler.sendException(e);
				} catch (IOException e) {
					e.printStackTrace();
					BugSenseHandler.sendException(e);
				} catch (OutOfMemoryError e) {
					// Nothing to do
					e.printStackTrace();
				}
	    		finally
	    		{
	    			if(input!=null)
	    				try {
	    					input.close();
	    				} catch (IOException e) {
	    					e.printStackTrace();
	    					BugSenseHandler.sendException(e);
	    				}
	    		}
			}
			return retval;
		}
		
	    @Override
	    protected void onPostExecute(Boolean gotThumbnail) {
	    	ContentValues values = new ContentValues();
	    	// Only a successful download changes the book's image path and saves it; on failure
	    	// the book is left as it was.
	    	if (gotThumbnail)
	    	{
	    		values.put("thumbnail_url", thumbnailURL);
	    		book.setImagePath(thumbnailURL);
	    		book.save();
	    	}
	    	else
	    	{
	    		values.put("thumbnail_url", "");
	    	}
	    }
	}
	
	/**
	 * Copies the stream into the file in chunks of 1024 bytes until read returns -1. It returns
	 * true only when the whole copy finished without an exception, and the output file is closed
	 * in every case.
	 */
	private boolean downloadFileFromStream (String filename, InputStream is) {
	    boolean downloadedFile = false;
    	FileOutputStream fos = null;
    	try {
            fos = new FileOutputStream (filename);
            byte bytes[] = new byte[1024];
            int i = 0;
                	
            while ((i = is.read(bytes, 0, bytes.length)) != -1) {
                fos.write(bytes, 0, i);
            }
            downloadedFile = true;
    	} catch (FileNotFoundException e) {
            e.printStackTrace();
            BugSenseHandler.sendException(e);
        } catch (IOException e) {
            e.printStackTrace();
            BugSenseHandler.sendException(e);
        } finally {
            if (fos != null) {
            	try {
                	fos.close();
            	} catch (IOException e) {
                    e.printStackTrace();
                    BugSenseHandler.sendException(e);
            	}
            }
    	}
        return downloadedFile;
    }
	
	/**
	 * Counts a network that is still connecting as online.
	 */
	public boolean isOnline() {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo netInfo = cm.getActiveNetworkInfo();
        return netInfo != null && netInfo.isConnectedOrConnecting();
    }
	
	/**
	 * Loads each queued file through RMBook off the main thread, adds it with its metadata, and
	 * refreshes the listener when the whole queue has been processed.
	 */
	private class ScanFulfillTask extends AsyncTask<Queue<File>, Object[], Object[]> {

		@Override
		protected Object[] doInBackground(Queue<File>... qeFiles) {
			Queue<File> qe = qeFiles [0];
			File file;
			ContentValues rmValues;
			
			Iterator<File> it = qe.iterator();
	    	while(it.hasNext())
            {
	    		file = it.next();
	        	// Each file is opened at the smaller of the screen's horizontal and vertical
	        	// densities.
	        	RMBook currentBook = new RMBook(file.getAbsolutePath( ), Math.min( metrics.xdpi, metrics.ydpi ) );
	        	currentBook.load( context );
	        	// A loaded book with no usable metadata is not added at all. A file that fails to
	        	// load is still added, with its file name as the title.
	        	if (currentBook.isLoaded())
	        	{
	        		rmValues = getMetadataFromRMSDK (currentBook);
	        		
	        		if(rmValues.size() != 0) 
	        			addUSBNewBook(currentBook.getFileUrl(), rmValues, currentBook);
	        	}
	        	else {
	        		addUSBNewBook(file.getAbsolutePath( ), null, null);
	        	}
            }
	    	
			return null;
		}
		
		
		
		@Override
		protected void onPostExecute(Object[] result) {
			// Runs on the main thread once every queued file is handled, although thumbnail
			// downloads started along the way may still be running.
			listener.refresh( );
			super.onPostExecute(result);
		}
	}

}
