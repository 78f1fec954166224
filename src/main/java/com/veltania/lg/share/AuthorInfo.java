/*
 * Holds an author's ids, platform ids and display name as public fields.
 */
package com.veltania.lg.share;

public class AuthorInfo {
	public String authorId;
	public String platformAuthorId;
	public String platformId;
	public String name;
}
