package com.perm.kate.api;

/** Stand-in for the VK API client's Photo (com.perm.kate.api): the ids the app attaches to posts. */
public class Photo {
	public long pid;
	public long owner_id;
}
