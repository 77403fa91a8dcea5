/*
 * Holds one cookie name/value pair and splits a Cookie header value on ';' into such pairs,
 * trimming spaces around each part.
 */
package com.mirivo.fileserver;

import java.util.Vector;

public class Cookie {
	public String name, value;
	
	public Cookie (String nameValuePair) {
		int p = nameValuePair.indexOf('=');
		
		// a part without '=' is a name with an empty value
		name = p < 0 ? nameValuePair : nameValuePair.substring(0, p);
		value = p < 0 ? "" : nameValuePair.substring(p + 1);
	}
	
	public Cookie(String name, String value) {
		this.name = name;
		this.value = value;		
	}
	
	/**
	 * Example: "a=1; b" gives [a=1, b=]. An empty input still yields one cookie with an empty name
	 * and value, because the last part is always added.
	 */
	public static Vector<Cookie> parseCookies(String rawCookies) {
		Vector<Cookie> cookies = new Vector<Cookie>(3);		
		int p, j = 0;
				
		while ((p = rawCookies.indexOf(';', j)) > -1) {
			cookies.addElement(new Cookie(rawCookies.substring(j, p).trim()));
			j = p + 1;
		}		
		
		cookies.addElement(new Cookie(rawCookies.substring(j).trim()));
				
		return cookies;
		
	}
	
	public String getValue() { return value; }
	public String getName() { return name; }
	
	@Override
	public String toString() {
		return name+"="+value;
	}
}
