/*
 * Splits an encoded move string into segments that each begin at one of the characters '+', '-' or
 * '*' and run up to the next such character or the end of the string. For each segment, decode
 * passes the sign index and its start and end positions to a handler through one reused Param
 * object. The handler can end the scan by setting shouldStop.
 */
package com.veltania.lg.app.storage.model;

import org.valterio.tool.events.Listeners;

final class MovesTool {
	private static final String SIGNS_STRING = "+-*";

	/**
	 * These values are positions in SIGNS_STRING, which is what findOneOfCharsInString reports as
	 * the matched index.
	 */
	public static final int PLUS = 0, MINUS = 1, ASTERISK = 2;

	public static class Param {
		public int sign, start, end;
		public boolean shouldStop = false;
	}

	public static void decode(String encodedAction, Listeners.INistener<Param> handler) throws DecodeException {
		// A single Param is reused for every segment, so a handler must copy any field it wants to
		// keep after handle returns.
		Param param = new Param();
		int encodedActionLength = encodedAction.length();
		int[] answerSrcPosCharPosPair = new int[2];
		findOneOfCharsInString(SIGNS_STRING, encodedAction, 0, answerSrcPosCharPosPair);
		int pos = answerSrcPosCharPosPair[0];
		int symPos = answerSrcPosCharPosPair[1];
		while (pos < encodedActionLength)
		{
			findOneOfCharsInString(SIGNS_STRING, encodedAction, pos+1, answerSrcPosCharPosPair);
			// The last segment runs to the end of the string.
			int posNext = answerSrcPosCharPosPair[0] != -1 ? answerSrcPosCharPosPair[0] : encodedActionLength;
			param.sign = symPos;
			param.start = pos;
			param.end = posNext;
			handler.handle(param);
			if (param.shouldStop)
				break;
			pos = posNext;
			symPos = answerSrcPosCharPosPair[1];
		}
	}

	/**
	 * Writes the position of the first match at or after startPos and the index of the matched
	 * character in charsString into the pair, or -1 for both when nothing matches.
	 */
	private static void findOneOfCharsInString(String charsString, String srcString, int startPos, int[] answerSrcPosCharPosPair)
	{
		int srcLength = srcString.length();
		int charsNumber = charsString.length();
		for (int i = startPos; i < srcLength; i++)
		{
			char srcChar = srcString.charAt(i);
			for (int j = 0; j < charsNumber; j++)
			{
				if (srcChar == charsString.charAt(j))
				{
					answerSrcPosCharPosPair[0] = i;
					answerSrcPosCharPosPair[1] = j;
					return;
				}
			}
		}
		answerSrcPosCharPosPair[0] = -1;
		answerSrcPosCharPosPair[1] = -1;
	}
}
