package alnero.confused.utilities;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

public class el7rHTTP {

	/**
	 * URL-encodes a value in UTF-8.
	 */
	public static String encodeParameter(String value) {
		try {
			return URLEncoder.encode(value, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			// UTF-8 is always there
			return value;
		}
	}
}
