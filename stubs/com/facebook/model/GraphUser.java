package com.facebook.model;

/** Stand-in for the Facebook SDK 3.x GraphUser (not the real SDK). */
public interface GraphUser extends GraphObject {
	String getId();

	String getName();
}
