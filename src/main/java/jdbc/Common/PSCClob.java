package jdbc.Common;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.sql.Clob;
import java.util.logging.Logger;

/**
 * This is a utility class which wraps a java.sql.Clob object.
 *
 */
public class PSCClob {

    private String      fileName  = null;
    private File        fd        = null;
    private long        length    = 0;
    private Reader      reader    = null;
    private String      charSet   = null;
    private Clob        clob      = null;
    private String      logName   = null;
    private Logger      log       = null;
    
    private boolean     resetSupported = false;

    /**
     * Create the wrapper for a "Clob" whose data lives in a file. Length is implied.
     * 
     * @param fileName
     *            The name of the file to read the CLOB data from.
     * @param charset
     *            The Charset to use for file reading (null means default)
     * @param logName
     *            The name of the "logger" for all internal logging
     * @throws Exception
     *             If file is not readable or does not exist
     */
    public PSCClob(String fileName, String charset, String logName) throws Exception {
        
        // The logger name is checked before anything else because every later step logs through
        // it. A null name throws NullPointerException, while a null file name below throws a plain
        // Exception.
        if (logName == null) {
            System.out.println("No logName specified");
            throw new NullPointerException ("logName parameter not specified");
        }
        
        this.logName = logName;
        log = Logger.getLogger(logName);
        log.fine("logName = " + logName);
        
        if (fileName == null) {
            log.severe("No clob specified");
            throw new Exception("fileName parameter not specified");
        }
        this.fileName = fileName;
        log.finer("fileName = " + fileName);
        
        /*
         * Set up reader on the named file. Length is implied (size of file).
         */
        try{
            // File.length() gives 0 for a missing file, but the FileInputStream on the next lines
            // then throws, so a missing file fails construction instead of yielding an empty clob.
            fd = new File(fileName);
            // This length is in bytes of the file, so for a multibyte charset it can differ from
            // the number of chars the reader returns.
            length = fd.length();
            FileInputStream fis = new FileInputStream (fd);
            InputStreamReader isr = null;
            
            
            if (charset == null) {
                isr = new InputStreamReader (fis);
            } else {
                isr = new InputStreamReader (fis, charset);
                // The charset is recorded only when given, so reset() reopens the file with the
                // same decoding as here.
                this.charSet = charset;
            }
            
            reader = new BufferedReader(isr);
        } catch (Exception e) {
            log.severe("Can't create BufferedReader for " + fileName);
            log.severe(e.toString());
            throw e;
        }
        
        // Set only after the reader opened, because reset() reopens the same file by its File
        // handle.
        resetSupported = true;
        
    } // end constructor

    /**
     * Create the wrapper from a java.sql.Clob
     * 
     * @param clob
     *            The clob to wrap.
     * @param charset
     *            The Charset name to record (null means default)
     * @param logname
     *            The name of the "logger" for all internal logging
     * @throws Exception
     *             If clob or logname is not specified
     */
    public PSCClob(Clob clob, String charset, String logname) throws Exception {
        
        if (clob == null) {
            throw new Exception("clob parameter not specified");
        }
        
        this.clob = clob;
        reader = clob.getCharacterStream();
        
        if (logname == null) {
            throw new Exception("logName parameter not specified");
        }
        logName = logname;
        if (charset == null) {
            charSet = null;
        } else {
            charSet = charset;
        }
        fd = null;
        // Here length comes from Clob.length(), which counts characters, unlike the byte count of
        // the file constructor.
        length = clob.length();
        log = Logger.getLogger(logName);
        
        // A stream from Clob.getCharacterStream() is not reopened by this class, so reset() throws
        // for this form. fileName stays null and shows as "null" in log messages.
        resetSupported = false;
        
    } // end constructor

    public File getFD () {
        return fd;
    }
    
    public long getLength () {
        return length;
    }
    
    public String getFileName () {
        return fileName;
    }
    
    public String getCharSet () {
        return charSet;
    }
    
    public boolean resetSupported () {
        return(resetSupported);
    }
    
    public Reader getReader () {
        return reader;
    }
    /**
     * The reader is set to null only when close succeeds, so a second call after that throws
     * NullPointerException.
     */
    public void close () {
        try {
            reader.close();
            reader = null;
        } catch (IOException e) {
            log.warning("Can't close inStream for " + fileName);
        }
    }
    
    /**
     * Reopen the reader on the file. Only supported when this PSCClob was constructed from a File.
     * 
     * @throws IOException
     */
    public Reader reset () throws IOException, UnsupportedOperationException {
        // The old reader is closed first and a new one starts at the beginning of the file.
        // Callers holding the old Reader must switch to the returned one.
        if (resetSupported) {
            try {
                reader.close ();
                FileInputStream fis = new FileInputStream (fd);
                InputStreamReader isr = null;
                
                if (charSet == null) {
                    isr = new InputStreamReader (fis);
                } else {
                    isr = new InputStreamReader (fis, charSet);
                }
                
                reader = new BufferedReader(isr);
                return reader;
            } catch (IOException e) {
                log.severe ("Failed attempting to reset " + fileName);
                throw e;
            }
        } else {
            throw new UnsupportedOperationException ("Reset not supported for this object");
        }
    }
    
    /**
     * Compare this with CLOB data supplied by a Reader.
     * 
     * @param compareReader
     *            The reader supplying the CLOB data to compare.
     * @return true if the same
     * @throws Exception
     */
    public boolean equals(Reader compareReader) throws Exception {
        // Counts matched chars. On a mismatch it is the zero-based char index of the first
        // difference, e.g. "abc" against "abd" stops with i = 2. Both readers are consumed, so
        // comparing again needs reset(), which only the file form allows.
        int i = 0;
        /*
         * Assume clobs are equal
         */
        boolean result = true;
        
        log.finer("Comparing Clob objects");

        if (compareReader == null){
            throw new NullPointerException ("input parameter not specified");
        }
        
        /*
         * Compare the input streams one char at a time. Any difference results in false return.
         */
        try {
            while (true) {
                int c1 = reader.read();
                int c2 = compareReader.read();

                // Both streams ended on the same read, so they are equal. Two empty streams
                // compare as true.
                if (c1 == -1 && c2 == -1) {
                    result = true;
                    break;
                } else if ((c1 == -1) || (c2 == -1)) {
                    log.severe("Clobs have different lengths");
                    result = false;
                    break;
                } else if (c1 != c2) {
                    log.severe ("Clobs are not the same. Difference noted at byte " + i);
                    result = false;
                    break;
                } else
                    ++i;
            }
        } catch (IOException e) {
            log.severe ("Can't read clob input streams");
            log.severe(e.toString());
            // The IOException is replaced by a plain Exception without its cause, so the detail
            // exists only in the log line above.
            throw new Exception ("Can't read blob input streams");
        }

        if (result) {
            log.finer ("Compared " + i + " chars successfully");
        }
        return result;

    } // end of equals()

    /**
     * Compare this with a CLOB wrapped in another instance of PSCClob.
     * 
     * @param clob
     *            The PSCClob to compare with this.
     * @return true if the same
     * @throws Exception
     */
    public boolean equals(PSCClob clob) throws Exception {
        
        if (clob == null){
            throw new Exception ("clob input parameter not specified");
        }
        
        // This reads the other wrapper's reader to its end, so both wrappers are consumed after
        // the call.
        return equals(clob.getReader());
        
    } // end of equals()

}
