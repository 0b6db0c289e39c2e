/*
 * Plain mutable holder for one tab's position, module id and title. The no-argument constructor
 * and setters fill it field by field, and the other constructor sets all three at once.
 */
package com.beldabex.aploadsegment.config;

/**
 * One entry of the stored tab order: its position, module id and title.
 */
public class TabElement {
	private int position;
	private String id;
	private String title;

	public TabElement() {
	}

	public TabElement(int position, String id, String title) {
		this.position = position;
		this.id = id;
		this.title = title;
	}

	public int getPosition() {
		return position;
	}

	public void setPosition(int position) {
		this.position = position;
	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}
}
