/*
 * Lazily creates one shared instance and provides static decoding of hexadecimal strings into
 * text.
 */
package com.syrevan.epub_desktop;

import java.math.BigInteger;

final class SingletonHex {
	
    private static SingletonHex instance = null;
    private static final char[] hexDigits = "0123456789abcdef".toCharArray();    
    private SingletonHex() {}

    public static SingletonHex getInstance() {
    	if (instance == null)
            instance = new SingletonHex();
        return instance;
    }
    
    /**
     * Reads the string as a base-16 number and turns its bytes into text with the platform default
     * charset. If parsing fails, it prints the stack trace and returns null.
     */
    public static String decodeHex(String hexString)
    {	
    	String str = null;    	
    	try{
    		byte[] arr = (new BigInteger(hexString, 16)).toByteArray();
    		String temp = new String(arr);
    		str = new String(temp.getBytes("UTF-8"), "UTF-8");
    	}catch(Exception e){
    		e.printStackTrace();
    	}   	
    	return str;
    }
}
