/*
 * Stores a contributor name, with first and last name declared a unique pair. save() looks the
 * name up first, so repeated saves of the same name share one row.
 */
package com.calvirio.lecture.database.models;

import com.j256.ormlite.field.DatabaseField;
import com.calvirio.lecture.database.repo.RepoManager;

/**
 * 
 * Description: Contributors table
 * 
 * 
 */
public class Contributor {

	public static final String LAST_NAME = "LastName";
	
	@DatabaseField(generatedId = true)
	private transient int id;
	
	@DatabaseField(uniqueCombo = true)
	private String FirstName;
	
	@DatabaseField(columnName = LAST_NAME, uniqueCombo = true)
	private String LastName;
	
	public Contributor() {
	}
	
	public Contributor(String firstName, String lastName) {
		this.FirstName = firstName;
		this.LastName = lastName;
	}
	
	/**
	 * On a match, copies the stored id into this instance and returns 1; otherwise returns
	 * create()'s result.
	 */
	public int save(){
		int result = 1;
		
		Contributor storedContributor = RepoManager.getInstance().contributors.getByName(FirstName, LastName);
		
		if (storedContributor == null) {
			result = RepoManager.getInstance().contributors.create(this);
		} else {
			id = storedContributor.getId();
		}
		return result;
	}
	
	/**
	 * Joins the names with no separator, so "A" and "B" give "AB"; Book.getContributorsString()
	 * builds its own spaced form.
	 */
	public String toString(){
		return FirstName + LastName;
	}
	
	public int getId() {
		return id;
	}
	
	
	public String getFirstName() {
		return FirstName;
	}
	
	public void setFirstName(String FirstName) {
		this.FirstName = FirstName;
	}
	
	public String getLastName() {
		return LastName;
	}
	
	public void setLastName(String LastName) {
		this.LastName = LastName;
	}
}
