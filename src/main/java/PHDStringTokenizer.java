import java.util.NoSuchElementException;

/**
 * String tokenizer that skips only one delimiter between tokens, so
 * adjacent delimiters give empty tokens; tokens can optionally be trimmed.
 */
public class PHDStringTokenizer
{
	private static	String	_Version = "1.1";
    private             int     currentPosition;
    private             int     maxPosition;
    private             String  str;
    private             String  delimiters;
    private             boolean skipped;
	private				boolean	alwaysTrim;

    public static String Version()
    {	return _Version;
    } // Version() PHDStringTokenizer static method

    /**
    * Returns the next token from this string tokenizer.
    *
    * @return     The next token from this string tokenizer.
    * @exception  NoSuchElementException  if there are no more tokens in this
    *                                     tokenizer's string.
    */
    public String nextToken() {
		String	rv;
        // At most one delimiter is skipped, so a second delimiter in a row ends an empty token.
        skipDelimiter();
        if (currentPosition >= maxPosition) {
            throw new NoSuchElementException();
        }

        int start = currentPosition;
        while ( (currentPosition < maxPosition) &&
               (delimiters.indexOf(str.charAt(currentPosition)) < 0)) {
			currentPosition++;
        }
		// Arms skipDelimiter for the next call.
		skipped	= false;
		rv	= str.substring(start, currentPosition);
		if(alwaysTrim)
		{
			// Trimmed after splitting, so a field of spaces becomes empty.
			rv	= rv.trim();
		}
		return rv;
    }

    /**
    * Constructs a string tokenizer for the specified string. The tokenizer
    * uses the default delimiter set, which is " \t\n\r": the space character,
    * the tab character, the newline character, and the carriage-return
    * character.
    *
    * @param   str            a string to be parsed.
    */
    public PHDStringTokenizer(String str) {
        this(str, " \t\n\r", false);
    }

    /**
    * Constructs a string tokenizer for the specified string. The tokenizer
    * uses the specified delimiter set.
    *
    * @param   _str           a string to be parsed.
    * @param   delim          the delimiters.
    */
    public PHDStringTokenizer(String _str, String delim) {
        this(_str, delim, false);
    }

    /**
    * Constructs a string tokenizer for the specified string. All characters
    * in the <code>delim</code> argument are the delimiters for separating
    * tokens.
    *
    * @param   _str           a string to be parsed.
    * @param   delim          the delimiters.
    * @param   _alwaysTrim	set whether tokens are to be trimmed or not.
    */
   public PHDStringTokenizer( String _str, String delim, boolean _alwaysTrim )
   {	
	   
		str				= _str;
       delimiters			= delim;
		alwaysTrim		= _alwaysTrim;
       currentPosition 	= 0;
       maxPosition 		= str.length();
       // Starts as if a delimiter was skipped, so a leading delimiter yields an empty first token.
       // With ';', the text ;a;;b; gives "", a, "", b, and the trailing ';' yields no token.
       skipped			= true;
       
    }

    /**
    * Tests if there are more tokens available from this tokenizer's string.
    * If this method returns <tt>true</tt>, then a subsequent call to
    * <tt>nextToken<tt> with no argument will successfully return a token.
    *
    * @return  <code>true</code> if and only if there is at least one token
    *          in the string after the current position; <code>false</code>
    *          otherwise.
    */
    public boolean hasMoreTokens() {
        // May consume the pending delimiter. Calling it again is harmless because skipped then
        // stays true.
        skipDelimiter();
        if (currentPosition >= maxPosition)
            return false;
        return true;
    }

    private void skipDelimiter()
    {
        // A delimiter is skipped only after a token has been read.
        if (skipped)	return;
        if (currentPosition < maxPosition) {
            if (delimiters.indexOf(str.charAt(currentPosition)) >= 0) {
                currentPosition++;
                skipped = true;
            }
        }
    }

} // PHDStringTokenizer class
