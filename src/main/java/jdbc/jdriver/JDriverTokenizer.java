/*
 * Splits one configuration line into tokens in two passes. preprocess rewrites the line, inserting
 * = "" where a word has no value of its own and keeping quoted text quoted. The constructor then
 * reads that text with a StreamTokenizer in which every printable character except '#' and '"'
 * belongs to words. getToken returns one token per call and null once the text is used up, and
 * hasMoreTokens stays true until that null has been returned.
 */
package jdbc.jdriver;

import java.io.IOException;
import java.io.StreamTokenizer;
import java.io.StringReader;

public class JDriverTokenizer {

    private StreamTokenizer tokenizer;
    private String tokenString;
    private boolean eofReached = false;
    private int endStatus;

    private String preprocess(String preString) {
	StreamTokenizer localTokenizer;
	StringReader reader = new StringReader(preString);
	String returnString = "", tempString;
	// Starting as if "=" had just been read keeps the first two tokens of a line, normally the
	// thread name and the first parameter, from getting an inserted value.
	boolean lastTokenWasEquals = true;
	boolean twoTokensAgoWasEquals = false;

	// Reset reader
	try { reader.reset(); } catch (IOException ioe) {;}

	localTokenizer = new StreamTokenizer(reader);
	localTokenizer.commentChar('#');
	localTokenizer.quoteChar('"');
	localTokenizer.ordinaryChars('0', '9');
	localTokenizer.wordChars('0', '9');
	localTokenizer.eolIsSignificant(true);

	try {
	    while (localTokenizer.nextToken() != StreamTokenizer.TT_EOF) {
		tempString = localTokenizer.sval;
		switch(localTokenizer.ttype) {
	 	   // For example, "job a b c=1" becomes "job a  = "" b  = "" c  = 1 ", giving a and b
	 	   // empty values and c the value 1.
	 	   case '=': returnString += " = ";
			     twoTokensAgoWasEquals = lastTokenWasEquals;
			     lastTokenWasEquals = true;
			     break;
		   case '"': returnString += ("\"" + tempString + "\"");
			     twoTokensAgoWasEquals = lastTokenWasEquals;
			     lastTokenWasEquals = false;
			     break;
		   default : if (tempString != null) {
				 // A word not preceded by '=' gets an empty value inserted before it
				 if (lastTokenWasEquals || twoTokensAgoWasEquals)
				     returnString += "";
				 else
				     returnString += " = \"\" ";
		                 returnString += (tempString + " ");
			     }
			     twoTokensAgoWasEquals = lastTokenWasEquals;
			     lastTokenWasEquals = false;
	        }
	    }
	} catch (IOException ioe) {;}
	return returnString;
    }

    public JDriverTokenizer(String inputString) {

        tokenString = preprocess(inputString);
	StringReader reader = new StringReader(tokenString);
	try { reader.reset(); } catch (IOException ioe) {;}
	tokenizer = new StreamTokenizer(reader);
	tokenizer.ordinaryChars('!', '~');
	tokenizer.wordChars('!', '~');
	tokenizer.commentChar('#');
	tokenizer.quoteChar('"');
	tokenizer.eolIsSignificant(true);
	
    }

    public String getToken() {

        try {

            endStatus = tokenizer.nextToken();
	    eofReached = (endStatus == StreamTokenizer.TT_EOF);
            
        } catch (IOException ioe) {;}

	if (! eofReached) {
	    return tokenizer.sval;
	}

	else
	{
	    return null;
	}
    }

    public boolean hasMoreTokens() {
	return (! eofReached);
    }
}
