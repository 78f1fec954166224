package com.perm.kate.api;

/** Stand-in for the VK API client's User (com.perm.kate.api): the profile fields the app reads. */
public class User {
	public long uid;
	public String first_name;
	public String last_name;
	public String photo;
}
