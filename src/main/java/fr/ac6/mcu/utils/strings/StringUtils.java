package fr.ac6.mcu.utils.strings;

public class StringUtils {
	
	/**
	 * Create a joined string from a string array and a delimiter.
	 * <BR/>
	 * The string array and the delimiter used to join it are concatenated 
	 * to form a new one.
	 * <BR/>
	 * 
	 * <BR/>
	 * Example:
	 * <PRE>
     *   String[] source = new String[] { "Lorem", "ipsum" };
     *   String delimiter = " ";
     *   
     *   String result = StringUtils.join(delimiter, source);
     * 
     * 	==&gt; result = "Lorem ipsum";
	 * </PRE>
	 * 
	 * @param delimiter String to use as a delimiter 
	 * @param strArray String array to create a join string from
	 * 
	 * @return a string corresponding to the input string array and a delimiter
	 */
	public static String join(String delimiter, String[] strArray) {
		
		StringBuilder sbStr = new StringBuilder();
        // With an empty array the loop never runs and the result is an empty string; a null array
        // throws NullPointerException here.
        for (int i = 0; i < strArray.length; i++) {
            // The delimiter goes before every element but the first, so { "a", "b", "c" } with ","
            // gives "a,b,c" and no trailing delimiter.
            if (i > 0) {
                sbStr.append(delimiter);
            }
            sbStr.append(strArray[i]);
        }
        return sbStr.toString();
	}
}
