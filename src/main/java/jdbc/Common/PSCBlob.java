/*
 * Wraps the byte source for a binary SQL column, accepting only the LONGVARBINARY, VARBINARY and
 * BINARY type codes, and logs through a named java.util.logging logger. Built from a file name, it
 * opens the file, records its length and can rewind by reopening it; built from an open stream,
 * its length is -1 and rewinding is refused. equals reads both streams up to the end or the first
 * difference, so callers must reset (file form only) before reading or comparing again.
 */
package jdbc.Common;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.sql.Types;
import java.util.logging.Logger;

public class PSCBlob
{
   private int type;
   private String fileName;
   private File fd;
   private FileInputStream inStream;
   private long length;
   private String logName;
   private Logger log;
   /**
    * True only for the file-based form, since rewinding works by reopening fd.
    */
   private boolean resetSupported;
   
   /**
    * Validates in the order logName, type, fileName, so with several bad arguments the first in
    * that order decides the exception. A missing file is logged and rethrown as
    * FileNotFoundException.
    */
   public PSCBlob(int type, String fileName, String logName) 
   	throws NullPointerException,
   		IllegalArgumentException, 
   		FileNotFoundException
   {
   		// logName parameter not specified 
   		if ( logName == null )
   		{
   			System.out.println( "No logName specified" );
   			throw new NullPointerException("logName parameter not specified");
   		}
 
   		this.logName = logName;
   		this.log = Logger.getLogger(this.logName);
   		log.fine( "logName = " + logName );
   		
   		if (type == Types.LONGVARBINARY ||
   			type == Types.VARBINARY ||
   			type == Types.BINARY)
   		{
   			this.type = type;
   			log.finer( "type = " + type );
   		}
   		// Invalid type parameter
   		else
   		{
   			log.severe( "Invalid type parameter " + type );
   			throw new IllegalArgumentException("Invalid type parameter " + type );
   		}

   		// blob parameter not specified
   		if ( fileName == null )
   		{
   			log.severe( "No blob specified" );
   			throw new NullPointerException("fileName parameter not specified");
   		}
   		
   		this.fileName = fileName;
   		log.finer( "fileName = " + fileName );

   		try
   		{
   			this.fd       = new File(this.fileName);
  			this.inStream = new FileInputStream(this.fd);
  			// The length is read from the file at construction time, right after the stream is
  			// opened.
  			this.length = this.fd.length();
  			log.finer( "length = " + this.length );
   		}
   		// Could not create a FileInputStream
   		catch (FileNotFoundException e)
   		{
   			log.severe("Can't create FileInputStream for " + this.fileName );
   			log.severe( e.toString() );
   			throw e;
   		}
   	   	this.resetSupported = true;
   		log.finer("PSCBlob constructor returning");
 	}

 // This constructor takes a FileInputStream parameter instead of a file name
 
   public PSCBlob(int type, FileInputStream inStream, String logname) 
   		throws IllegalArgumentException,
   			NullPointerException
   {

   		// Checks run in the order type, stream, logname. Nothing is logged here and fileName stays
   		// null, so close messages for this form show null.
   		if (type == Types.LONGVARBINARY ||
   				type == Types.VARBINARY ||
   				type == Types.BINARY)
   		{
   			this.type = type;
   		}
   		else
   			throw new IllegalArgumentException("Invalid type parameter");
   		
   		if ( inStream == null )
   			throw new NullPointerException ("inStream parameter not specified");
   		
   		this.inStream = inStream;
   		
   		if ( logname == null )
   			throw new NullPointerException ("logName parameter not specified");
   		
   		this.logName = logname;
   		this.fd = null;
   		// -1 marks the length as unknown, since this form has only a stream to go on.
   		this.length = -1;
   		this.log = Logger.getLogger(this.logName);
   		this.resetSupported = false;
   	}
  
   public File getFD() {
 	   return fd;
   }
   
   public long getLength() {
 	   return length;
   }
   
   public int getType() {
 	   return type;
   }
   
   public String getFileName() {
 	   return fileName;
   }
   
   public boolean resetSupported() {
 	   return resetSupported;
   }

   public InputStream getInStream() {
 	   return inStream;
   }
	   
   /**
    * Closes the stream and drops the reference; a close failure is only logged, and the reference
    * is then kept.
    */
   public void close() 
   {
	   try
	   {
		   inStream.close();
		   inStream = null;
	   }
	   catch (IOException e)
	   {
		   log.warning("Can't close inStream for " + fileName );
	   }
	   return;
   }
   
   /**
    * Rewinds the file form by closing the current stream and opening fd afresh, returning the new
    * stream at byte 0; the stream form throws UnsupportedOperationException instead.
    */
   public InputStream reset() 
   	throws IOException,
   		UnsupportedOperationException
   {
	   if ( resetSupported == true )
	   {
		   try
		   {
			   inStream.close();
			   inStream = new FileInputStream(fd);
		   }
		   catch (IOException e)
		   {
			   log.severe("Failed attempting to reset " + fileName);
			   throw e;
		   }
	   }
	   else
	   {
		   throw new UnsupportedOperationException( "Seek not supported for this object" );
	   }
	   return inStream;
   }
   
   /**
    * Compares this object's stream with compareStream one byte at a time from their current
    * positions, stopping at the first difference or when both end, and consumes both streams along
    * the way. This overloads rather than overrides Object.equals, so collections and
    * equals(Object) calls do not use it.
    */
   public boolean equals(InputStream compareStream) 
   		throws NullPointerException,
   			IOException
   {
	   int b1;
	   int b2;
	   int i = 0;
	   boolean result = true;
	   
	   log.finer( "Comparing binary objects");

	   // no stream passed in.  No good.
	   if ( compareStream == null )
	   {
		   throw new NullPointerException ("input parameter not specified");
	   }

	   while (true) 
	   {
		   try {
			   b1 = inStream.read();
			   b2 = compareStream.read();
		   }
		   catch (IOException e)
		   {
			   log.severe("Can't read blob input streams");
			   log.severe (e.toString());
			   // A read error on either stream is logged and replaced by a new IOException that
			   // does not carry the original as its cause.
			   throw new IOException("Can't read blob input streams");
		   }
		   // end of file reached on each stream.  Break out with result "same"
		   if (b1 == -1 && b2 == -1) 
		   {
			   result = true;
			   break;
		   }
		   // End of file only reached on one stream. Break out with result differ
		   else if (b1 == -1 || b2 == -1) 
		   {
			   log.severe("Blobs have different lengths.");
			   log.severe( "b1: " + b1 );
			   log.severe( "b2: " + b2 );
			   // i counts the matched bytes, so i + 1 is the one-based position where only one
			   // stream still had data; comparing ab against abc logs byte 3.
			   log.severe ("Processing byte " + (i + 1));
			   result = false;
			   break;
		   }
		   // end of file not reached on either stream.
		   else 
		   {
			   // Compare bytes
			   if (b1 != b2) {
				   // Unlike the length message, this reports the zero-based index: comparing abc
				   // against abd logs byte 2.
				   log.severe("Blobs are not the same. Difference noted at byte "
						   + i + " b1: " + b1 + " b2: " + b2 );
				   result = false;
				   break;
			   }
			   i++;
		   }
	   }
	   // if they are the same then i is the number of bytes compared
	   if (result) {
		   log.finer( "Compared " + i + " bytes successfully" );
	   }
	   return result;
   }
   
   	public boolean equals(PSCBlob blob) 
   		throws NullPointerException,
   			IOException
   	{
   		if ( blob == null )
   			throw new NullPointerException ("blob input parameter not specified");
   		
   		// Uses the other blob's current stream, so both blobs are left read up to the difference
   		// or the end.
   		return this.equals(blob.getInStream());
   	}
}
