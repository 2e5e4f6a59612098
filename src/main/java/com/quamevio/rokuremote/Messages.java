/*
 * Looks up strings by key in one resource bundle loaded once, when the class is first used; a key
 * the bundle lacks returns a marked placeholder rather than throwing.
 */
package com.quamevio.rokuremote;

import java.util.MissingResourceException;
import java.util.ResourceBundle;

public class Messages {
	private static final String BUNDLE_NAME = "org.mythdroid.messages";

	private static final ResourceBundle RESOURCE_BUNDLE = ResourceBundle.getBundle(BUNDLE_NAME);

	private Messages() {
	}

	public static String getString(final String key) {
		String theReturnString;
		try {
			theReturnString = RESOURCE_BUNDLE.getString(key);
		} catch (final MissingResourceException e) {
			// For the key "title" this returns "!title!".
			theReturnString = '!' + key + '!';
		}
		return theReturnString;
	}
}
