/*
 * Capitalizes the first letter after each whitespace run, building the result one character at a
 * time, and returns null or empty input unchanged.
 */
package com.lorvavex.singbus.util;

import android.text.TextUtils;

public final class TextHelper {

	public static String capitalize(String s) {
	    if(TextUtils.isEmpty(s)) {
	        return s;
	    }
	    char[] arr = s.toCharArray();
	    boolean capitalizeNext = true;
	    String phrase = "";
	    for (char c : arr) {
	        // The flag survives non-letters, so "(abc def" becomes "(Abc Def": the bracket passes
	        // through and the next letter is still raised.
	        if (capitalizeNext && Character.isLetter(c)) {
	            phrase += Character.toUpperCase(c);
	            capitalizeNext = false;
	            continue;
	        } else if (Character.isWhitespace(c)) {
	            capitalizeNext = true;
	        }
	        phrase += c;
	    }
	    return phrase;
	}


}
