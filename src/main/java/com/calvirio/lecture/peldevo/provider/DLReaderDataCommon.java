package com.calvirio.lecture.peldevo.provider;

import android.content.Context;
import android.net.Uri;

import com.calvirio.lecture.R;

/**
 * Content addresses of the reader's data, under the authority of the string resource
 * content_provider_authority.
 */
public final class DLReaderDataCommon {

	private DLReaderDataCommon() {
	}

	/**
	 * The bookmarks and highlights of the books.
	 */
	public static final class Bookmarks {
		private Bookmarks() {
		}

		/**
		 * content://&lt;content_provider_authority&gt;/bookmarks
		 */
		public static Uri getContentURI(Context context) {
			return new Uri.Builder()
					.scheme("content")
					.authority(context.getString(R.string.content_provider_authority))
					.path("bookmarks")
					.build();
		}
	}
}
