/*
 * Reversibly scrambles a string. encrypt adds a repeating eight-entry key to each character code
 * and writes each result as hex padded to at least three digits. decrypt reads fixed three-digit
 * hex groups, subtracts the same key sequence and decodes the bytes as ISO-8859-1. Both methods
 * must use identical keys in the same order.
 */
package se.fennozo.mmx.util;

public class Encrypt {
	
	public static String encrypt( String str )throws Exception
    {
		// placeholder key, must match the key in decrypt
		char[] keys = {1, 2, 3, 4, 5, 6, 7, 8};
		
		int keysIncr = 0;
		String ecstr = "";
		char[] chnstr = new char[str.length()];
		for ( int i = 0; i < str.length(); i++ )
		{
			// Example: 'A' (65) plus key 1 gives 66, hex "42", padded to "042".
			chnstr[i] = (char) ( str.charAt( i ) + keys[keysIncr] );
			keysIncr++;
			if ( keysIncr >= keys.length )
			{
				keysIncr = 0;
			}
			String hstr = Integer.toHexString( chnstr[i] );
			if ( hstr.length() < 3 )
			{
				hstr = "0" + hstr;
			}
			ecstr += hstr;
		}
    	
    	return ( ecstr );
    }
	
	public static String decrypt( String str )throws Exception
    {
		// placeholder key, must match the key in encrypt
		byte[] keys = {1, 2, 3, 4, 5, 6, 7, 8};
		int keysIncr = 0;
		byte[] chstr = new byte[str.length()/3];
		for ( int i = 0; i < str.length(); i += 3 )
		{
			int iicst = Integer.parseInt( str.substring( i , i + 3), 16 );
			// i / 3 maps group offsets 0, 3, 6 to output indexes 0, 1, 2; the ternary gives the
			// same result as i / 3.
			chstr[i > 0 ? i / 3 : 0] = (byte) ( (byte) iicst - keys[keysIncr] );
			keysIncr++;
			if ( keysIncr >= keys.length )
			{				
				keysIncr = 0;
			}
		}
		
		String dcstr =  new String( chstr, "ISO-8859-1" );
		
    	return ( dcstr );
    }

}
