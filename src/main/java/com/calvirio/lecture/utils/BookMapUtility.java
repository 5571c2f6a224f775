/*
 * Groups a book list into sections for library views: by collection, by contributor name, by the
 * first letter of the title, or one section in the given order. Each method fills a TreeMap, so
 * keys come out in natural string order. Entries whose key falls within CHARACTER go to a shared
 * "#" section. An empty input gives a single "" key with an empty list rather than an empty map.
 */
package com.calvirio.lecture.utils;

import com.calvirio.lecture.database.models.Book;
import com.calvirio.lecture.database.models.Contributor;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;

public class BookMapUtility {
	/**
	 * Matched with indexOf(String), so this tests substring containment: a collection "0123" or
	 * "9" is found here and goes to "#", while "Poetry" is not.
	 */
	private static String CHARACTER = " @£$¥èéùìòÇØøÅåΔ_ΦΓΛΩΠΨΣΘΞ^{}[~]|€ÆæßÉ!#¤%&'()*+,-./0123456789:;<=>?¡ÄÖÑÜ§¿äöñüà\"";
	private final static int FIRST_LETTER = 0;
	public static Map<String, List<Book>> getBookCollectionMap(List<Book> books){
		Map<String, List<Book>> bookGenreMap = new TreeMap<String, List<Book>>();
		for (Book book : books) {
			if(CHARACTER.indexOf(book.getCollection()) != -1){
				if(!bookGenreMap.containsKey("#")){
					bookGenreMap.put("#", new ArrayList<Book>());
				}
				bookGenreMap.get("#").add(book);
			}
			else{
				if(!bookGenreMap.containsKey(book.getCollection())){
					bookGenreMap.put(book.getCollection(), new ArrayList<Book>());
				}
				bookGenreMap.get(book.getCollection()).add(book);
			}
		}
		// Guarantees at least one section for the caller; the author and title maps end with the
		// same rule.
		if(bookGenreMap.isEmpty()){
			bookGenreMap.put("", new ArrayList<Book>());
		}
		return bookGenreMap;
	}

	public static Map<String, List<Book>> getBookAuthorMap(
			List<Book> books) {
		Map<String, List<Book>> bookAuthorMap = new TreeMap<String, List<Book>>();
		for (Book book : books) {
			// A book with no contributors lands in "#". A book with several contributors is added
			// under each name, so it can appear in several sections.
			if(book.getContributors().isEmpty()) {
				if (!bookAuthorMap.containsKey("#")) {
					bookAuthorMap.put("#", new ArrayList<Book>());
				}
				bookAuthorMap.get("#").add(book);
			}
			else
			{
				for (Contributor contributor : book.getContributors()) {
					// Only a non-empty first name is tested against CHARACTER (an empty one, as
					// side-loaded books store, would match it anywhere). Otherwise the key is the
					// trimmed, upper-cased "FIRST LAST"; for example, "Ann " and "Lee" give "ANN
					// LEE".
					if (contributor.getFirstName().trim().length() > 0 && CHARACTER.indexOf(contributor.getFirstName().trim()) != -1) {
						if (!bookAuthorMap.containsKey("#")) {
							bookAuthorMap.put("#", new ArrayList<Book>());
						}
						bookAuthorMap.get("#").add(book);
					} else {
						// The key is built the same way in all three calls; changing only one of
						// them would split the list or miss it.
						if (!bookAuthorMap.containsKey((contributor.getFirstName().toUpperCase(Locale.getDefault()).trim() + " " + contributor.getLastName().toUpperCase(Locale.getDefault()).trim()).trim())) {
							bookAuthorMap.put((contributor.getFirstName().toUpperCase(Locale.getDefault()).trim() + " " + contributor.getLastName().toUpperCase(Locale.getDefault()).trim()).trim(), new ArrayList<Book>());
						}
						bookAuthorMap.get((contributor.getFirstName().toUpperCase(Locale.getDefault()).trim() + " " + contributor.getLastName().toUpperCase(Locale.getDefault()).trim()).trim()).add(book);
					}
				}
			}
		}
		if(bookAuthorMap.isEmpty()){
			bookAuthorMap.put("", new ArrayList<Book>());
		}
		return bookAuthorMap;
	}

	public static Map<String, List<Book>> getBookTitleMap(
			List<Book> books) {
		Map<String, List<Book>> bookTitleMap = new TreeMap<String, List<Book>>();
		for (Book book : books) {
			// Only the first letter of the upper-cased title is tested. For example, "1984" yields
			// '1', which is in CHARACTER, so the book goes under "#"; "dune" yields the key "D".
			if(CHARACTER.indexOf(String.valueOf(book.getTitle().toUpperCase(Locale.getDefault()).charAt(FIRST_LETTER))) != -1){
				if(!bookTitleMap.containsKey("#")){
					bookTitleMap.put("#", new ArrayList<Book>());
				}
				bookTitleMap.get("#").add(book);
			}
			else{
				if(!bookTitleMap.containsKey(String.valueOf(book.getTitle().toUpperCase(Locale.getDefault()).charAt(FIRST_LETTER)))){
					bookTitleMap.put(String.valueOf(book.getTitle().toUpperCase(Locale.getDefault()).charAt(FIRST_LETTER)), new ArrayList<Book>());
				}
				bookTitleMap.get(String.valueOf(book.getTitle().toUpperCase(Locale.getDefault()).charAt(FIRST_LETTER))).add(book);
			}
		}
		if(bookTitleMap.isEmpty()){
			bookTitleMap.put("", new ArrayList<Book>());
		}
		return bookTitleMap;
	}
	
	public static Map<String, List<Book>> getBookRecentMap(List<Book> books){
		Map<String, List<Book>> bookRecentMap = new TreeMap<String, List<Book>>();
		// No grouping here: every book goes under the single "" key in input order, and that key
		// exists even when the list is empty.
		bookRecentMap.put("", new ArrayList<Book>());
		for (Book book : books) {
			bookRecentMap.get("").add(book);
		}
		return bookRecentMap;
	}
	
}
