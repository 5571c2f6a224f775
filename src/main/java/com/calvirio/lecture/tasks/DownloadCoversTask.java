package com.calvirio.lecture.tasks;

import android.os.AsyncTask;

import com.calvirio.lecture.database.models.Book;
import com.calvirio.lecture.database.repo.RepoManager;
import com.calvirio.lecture.globals.RBGlobal;

import java.util.List;

public class DownloadCoversTask extends AsyncTask<String, Void, String>
{
	private boolean ownsFlag;

	@Override
	protected String doInBackground(String... urls)
	{
		Thread.currentThread().setName("DownloadCovers");
		// A run that finds the flag already set downloads nothing. The flag is set here on the
		// background thread and cleared in onPostExecute on the main thread by the run that set it.
		synchronized (DownloadCoversTask.class)
		{
			ownsFlag = !RBGlobal.downloadingCover;
			if (ownsFlag)
				RBGlobal.downloadingCover = true;
		}
		if (ownsFlag)
		{
			if (RepoManager.getInstance() != null)
			{
				List<Book> books = RepoManager.getInstance().books.getBooksForCovers();
				for (Book book : books)
				{
					book.downloadCover();
				}
			}
		}		
		return null;
	}
	
	@Override
    protected void onPostExecute(String result)
	{
		synchronized (DownloadCoversTask.class)
		{
			if (ownsFlag)
				RBGlobal.downloadingCover = false;
		}
    }
	
}
