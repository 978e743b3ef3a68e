package org.alvilin;

/**
 * Converts the ASCII letters of a string to lower case.
 */
final public class CaseConverter 
{
	/**
	 * Only 'A' to 'Z' are changed. Other characters are left as they are. s must not be null.
	 */
	public static String toLowerCase(String s)
	{
		boolean	hasUpperCase = false;
		char	[] chars = s.toCharArray();
		
		for(int i=0; i!=chars.length; ++i){
			char	c = chars[i];
			if('A'<=c && c<='Z'){
				hasUpperCase = true;
				// 'C' (67) - 'A' (65) + 'a' (97) = 99, which is 'c'.
				chars[i] = (char)(c-'A'+'a');
			}
		}
		// With no upper-case letter, the same String instance is returned.
		if(!hasUpperCase) return s;
		return new String(chars);
	}
}
