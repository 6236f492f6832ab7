package com.cs.core.i18n;

import java.util.Locale;

/**
 * Message lookup: no message texts ship, so a message is its key with {n} filled from args.
 */
public class AppMessages {

	public static String get(Locale locale, String key, Object[] args) {
		String message = key;
		for (int i = 0; i < args.length; i++)
			message = message.replace("{" + i + "}", String.valueOf(args[i]));
		return message;
	}
}
