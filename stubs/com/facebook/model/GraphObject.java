package com.facebook.model;

/** Stand-in for the Facebook SDK 3.x GraphObject (not the real SDK): properties of a Graph API answer. */
public interface GraphObject {
	Object getProperty(String propertyName);
}
