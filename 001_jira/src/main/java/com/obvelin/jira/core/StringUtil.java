/*
 * Static helpers for separator-delimited token lists, order-preserving set operations on string
 * arrays, and byte-to-hex conversion.
 */
package com.obvelin.jira.core;

import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.Set;

/*
 * Static helpers for string operations
 */
public class StringUtil {
	public static boolean isNotEmpty(String s) {
		return s != null && !"".equals(s);
	}

    /**
     * separator is a regular expression passed to split, so characters such as "|" or "." must be
     * escaped. A null or empty container or part gives false. Example: "a,b,c", ",", "b" gives
     * true.
     */
    public static boolean containsToken(String container, String separator, String part){
    	boolean containsIt=false;
    	
    	if(isNotEmpty(container)&&isNotEmpty(part)){
    		String[] tokens = container.split(separator);
    		for (String string : tokens) {
    			if(part.equals(string)){
    				containsIt=true;
    				break;
    			}
    		}
    	}
    	
    	return containsIt;
    }
    
    /**
     * Rebuilds the string with each kept token followed by separator, dropping every occurrence of
     * part, so "a,b,c" without "b" becomes "a,c," with a trailing separator. Without a match the
     * original is returned unchanged.
     */
    public static String removeToken(String container, String separator, String part){
    	String result=container;

    	if(containsToken(container, separator, part)){
    		result="";
    		String[] tokens = container.split(separator);
    		for (String string : tokens) {
    			if(part.equals(string)){
    				continue;
    			}
    			result+=string+separator;
			}
    	}
    	
    	return result;
    }
    
    public static String trimSeparator(String container, String separator){
        // Trim leading and trailing separator
        return trimPrefixSuffix(container, separator, separator);
    }
    
    /**
     * prefix and suffix must be non-empty, since every string starts and ends with the empty
     * string and the loops would never end. Repeated copies are stripped, so "::a::" with ":"
     * becomes "a".
     */
    public static String trimPrefixSuffix(String container, String prefix, String suffix){
        while(container.startsWith(prefix)){
        	container = container.substring(prefix.length());
        }
        while(container.endsWith(suffix)){
        	container = container.substring(0, container.length()-suffix.length());
        }
        return container;
    }
    
	/**
	 * Empty strings are skipped without adding a separator: "a", "", "b" with "," and "'" give
	 * 'a','b'. A null element throws.
	 */
	public static String joinWrapped(String strs[], String separator, String wrapper) {
		StringBuilder builder = new StringBuilder();
		for (String s : strs) {
			if (s.length() == 0) {
				continue;
			}
			if (builder.length() != 0) {
				builder.append(separator);
			}
			builder.append(wrapper + s + wrapper);
		}
		return builder.toString();
	}
	
	public static String joinStrings(String strs[], String separator) {
		return joinWrapped(strs, separator,"");
	}
	
	public static String[] unionStrings(String[] strs, String... strs2) {
		// LinkedHashSet keeps first-seen order and drops duplicates, so "a","b" joined with
		// "b","c" gives a, b, c.
		LinkedHashSet<String> uniques = new LinkedHashSet<String>();
		for (String s : strs) {
			uniques.add(s);
		}
		for (String s : strs2) {
			uniques.add(s);
		}
		return uniques.toArray(new String[uniques.size()]);
	}
	
	public static String[] differenceStrings(String[] strs, String... strs2) {
		// Duplicates within strs also collapse before the removals.
		LinkedHashSet<String> uniques = new LinkedHashSet<String>();
		for (String s : strs) {
			uniques.add(s);
		}
		for (String s : strs2) {
			uniques.remove(s);
		}
		return uniques.toArray(new String[uniques.size()]);
	}

	public static String toBinaryString(byte b) {
		StringBuffer buf = new StringBuffer();
		for (int i = 0; i < 8; i++) {
			// Emits bits from most to least significant; masking with 1 after the shift discards
			// sign extension. Example: -1 gives 11111111 and 5 gives 00000101.
			byte bb = (byte) (b >> (8 - (i + 1)) & 0x0001);
			buf.append(bb);
		}
		return buf.toString();

	}

	public static String toHexString(byte[] b2) {
		StringBuilder builder = new StringBuilder();
		
		for (int i = 0; i < b2.length; i++) {
			// The 8-bit string parses as an unsigned value from 0 to 255, padded to two hex
			// digits: byte -1 becomes ff and 10 becomes 0a.
			int value = Integer.valueOf(StringUtil.toBinaryString(b2[i]), 2);
			if (value < 16) {
				builder.append("0" + Integer.toHexString(value));
			} else {
				builder.append(Integer.toHexString(value));
			}
		}
		return builder.toString();
	}

	public static Long[] parseLongs(String[] split) {
		// Non-numeric entries are skipped silently and duplicates collapse; with a HashSet the
		// result order need not follow the input.
		Set<Long> unique = new HashSet<Long>();
		for (String s : split) {
			try {
				unique.add(Long.parseLong(s));
			} catch (NumberFormatException e) {
			}
		}
		return unique.toArray(new Long[unique.size()]);
	}

}
