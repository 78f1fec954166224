package com.facebook;

import com.facebook.model.GraphObject;

import org.json.JSONObject;

/** Stand-in for the Facebook SDK 3.x Response (not the real SDK): the answer of the stand-in server. */
public class Response {

	final JSONObject answer;
	private final GraphObject mGraphObject;

	Response(JSONObject answer) {
		this.answer = answer;
		mGraphObject = answer == null || answer.has("error") ? null : Request.graphUser(answer);
	}

	/** Null when the request failed. */
	public GraphObject getGraphObject() {
		return mGraphObject;
	}
}
