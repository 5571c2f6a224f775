package com.calvirio.lecture.utils;

/**
 *  Classe to match book from metadata with user keyword
 *  Search from user input on metadata Book
 *  
 */
public class StringMatcher {
	
	/** 
	 * @param value : metadata book
	 * @param keyword : user keyword
	 * @return true if the keyword is found in the value
	 */
	public static boolean match(String value, String keyword) {

		if (value == null || keyword == null)
			return false;
		// An empty keyword passes this check, and the loop then returns true.
		if (keyword.length() > value.length())
			return false;
		
		int i = 0;
		int j = 0;

		while (i < value.length() && j < keyword.length()) {

			if (keyword.charAt(j) == value.charAt(i)) { // keyword and text are equals
				i++;
				j++;
			} else if (j > 0) { // mismatch after a partial match: restart one char after the previous start
				i = i - j + 1;
				j = 0;
			} else
				i++; // look for the first keyword char in next text char
		}
		if (j == keyword.length())
			return true;

		return false;
	}


}
