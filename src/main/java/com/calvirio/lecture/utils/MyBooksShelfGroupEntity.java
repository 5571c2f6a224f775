package com.calvirio.lecture.utils;

import com.calvirio.lecture.database.models.Book;

import java.util.ArrayList;
import java.util.List;

public class MyBooksShelfGroupEntity{

	public String Name;

	public String SectionName;

	public List<Book> GroupItemCollection;

	/**
	 * Initializes a new instance of the <see cref="MyBooksShelfGroupEntity" />
	 * class.
	 */
	public MyBooksShelfGroupEntity() {
		// This starts empty, so books can be added right away without a null check.
		GroupItemCollection = new ArrayList<Book>();
	}
}
