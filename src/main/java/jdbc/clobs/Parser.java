/*
 * Runs a script of database test commands: parseFile first loads connection properties from one
 * file, then feeds each non-blank line not starting with # from a second file to parseLine. Lines
 * starting with a keyword such as connect, commit, shell, diff or goto are directives, most
 * delegated to one shared ClobUtil0 instance. Every other line is parsed as name=value pairs into
 * an sql text plus input and output ColumnInfo lists passed to executeCommand. A goto sets
 * m_label, and lines are skipped until one begins with that label.
 */
package jdbc.clobs;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.LineNumberReader;
import java.util.Properties;
import java.util.Vector;

public class Parser {
    File m_sqlFile;
    File m_connFile;
    Properties m_connProp = new Properties();
    /**
     * One instance is shared by every script line, so any state it keeps carries from line to
     * line.
     */
    ClobUtil0 m_clobutil= new ClobUtil0();
    /**
     * Non-null while a goto is pending; each line is then skipped until one starts with this
     * label, and that label line is itself consumed without being run.
     */
    String m_label = null;
    void log(String s)
    {
        System.out.println(s);
    }
    public Parser(String connFile, String sqlfile) {
        m_sqlFile = new File(sqlfile);
         m_connFile = new File(connFile);
    }
    // name=value pairs separated by spaces; values may be double-quoted
    void parseLine(String line,int lineno) throws Exception {
        if (m_label != null) {
            if (line.startsWith(m_label))
                m_label = null;
        }
        else if (line.startsWith("goto")) {
            // The trimmed text after goto becomes the label; a label that never appears skips the
            // rest of the file.
            m_label = line.substring(4).trim();
            log("goto "+m_label);
        }
        else if (line.startsWith("connect")) {
            m_clobutil.connect(m_connProp);
        }
        else if (line.startsWith("disconnect")) {
            m_clobutil.disconnect();
        }
        else if (line.startsWith("shell")) {
            // Runs everything after the first '=', so shell=ls -l runs ls -l; a shell line without
            // '=' does nothing.
            int idx = line.indexOf('=');
            if (idx>0) {
                String cmd = line.substring(idx+1);
                log("execute OS shell command: "+cmd);
                executeShell(cmd);
            }
        }
        else if (line.startsWith("echo")) {
            // Prints the text after echo, keeping its leading space.
            line = line.substring(4);
            System.out.println(line);
        }
        else if (line.startsWith("commit")) {
            m_clobutil.commit();
        }
        else if (line.startsWith("rollback")) {
            m_clobutil.rollback();
        }
        else if (line.startsWith("autocommit")) {
            // Passes the text from the twelfth character on, skipping autocommit and one
            // separator: autocommit false passes false.
            m_clobutil.setAutoCommit(line.substring(11));
        }
        else if (line.startsWith("trace=")) {
            line = line.substring(6);
            // Only the exact text true enables tracing; anything else disables it.
            m_clobutil.setTrace(line.equals("true")?true:false);
        }
        else if (line.startsWith("diff")) {
            // diff file1 file2
            line = line.substring(5);
            // The trimmed remainder is split at its first space, so diff a.txt b.txt compares
            // a.txt with b.txt.
            line = line.trim();
            int index =line.indexOf(' ');
            if (index <0)
            {
                log("diff require two file");
                return;
            }
            m_clobutil.diff(line.substring(0,index),line.substring(index+1));
        }
        else if (line.startsWith("exit")) {
            // Ends the JVM at once, so later script lines are never read.
            System.exit(0);
        }
        else {
            int index;
            String sql = null;
            String name,value;
            String cp = null;
            int multirow=1;
            int loopcount = 1;
            Vector in_columns = new Vector();
            Vector out_columns = new Vector();
            // Each pass takes one name=value pair off the front of line, and a quoted value runs
            // to the next double quote and may hold spaces. For clobout=out.txt sql="select c from
            // t" the first pass yields clobout and leaves sql="select c from t", and the second
            // yields the quoted text and leaves an empty line, ending the loop.
            while (line != null && (index=line.indexOf('='))>0)
            {
                name = line.substring(0,index);
                value = null;
                line = line.substring(index+1);
                if (line.length()>0 && line.charAt(0) == '\"')
                {
                    index = line.indexOf('\"',1) ;
                    if (index<0)
                    {
                        // Parsing stops here, but the command still runs if an sql value was read
                        // earlier on the line.
                        log("ERROR: Double quote does not match:"+line);
                        break;
                    }
                    value = line.substring(1,index);
                    line = line.substring(index+1);
                }
                else {
                    index = line.indexOf(' ');
                    if (index<0)
                         value = line;
                    else value = line.substring(0,index);
                    line = line.substring(index+1);

                }
                line = line.trim();
                // cp is captured when a clobin or clobout column is built, so it must precede
                // them: cp=utf-8 clobin=a.txt gives that column utf-8, while the reverse order
                // gives it null.
                if (name.equals("sql"))
                    sql = value;
                else if (name.equals("cp"))
                    cp = value;
                else if (name.equals("blobin"))
                    in_columns.addElement(new ColumnInfo(value,ColumnInfo.BLOB));
                else if (name.equals("clobin"))
                    in_columns.addElement(new ColumnInfo(value,ColumnInfo.CLOB,cp));
                else if (name.equals("strin"))
                    in_columns.addElement(new ColumnInfo(value,ColumnInfo.STRING));
                else if (name.equals("intin"))
                    in_columns.addElement(new ColumnInfo(value,ColumnInfo.INT));
                else if (name.equals("bitin"))
                    in_columns.addElement(new ColumnInfo(value,ColumnInfo.BIT));
                else if (name.equals("blobout"))
                    out_columns.addElement(new ColumnInfo(value,ColumnInfo.BLOB));
                else if (name.equals("clobout"))
                    out_columns.addElement(new ColumnInfo(value,ColumnInfo.CLOB,cp));
                else if (name.equals("strout"))
                    out_columns.addElement(new ColumnInfo(value,ColumnInfo.STRING));
                else if (name.equals("intout"))
                    out_columns.addElement(new ColumnInfo(value,ColumnInfo.INT));
                else if (name.equals("bitout"))
                    out_columns.addElement(new ColumnInfo(value,ColumnInfo.BIT));
                else if (name.equals("multirow"))
                    multirow = Integer.parseInt(value);
                else if (name.equals("loop"))
                    loopcount = Integer.parseInt(value);
                else {
                    // An unknown name drops the whole line without running it.
                    log("Invalid arguments "+name);
                    return;
                }
            }
            if (sql==null) {
                log("sql can not be null");
                return;
            }
            // Only lines that matched no directive and carry an sql value reach this call.
            m_clobutil.executeCommand(sql,in_columns,out_columns,multirow,loopcount);
        }
    }
    void executeShell(String cmd) throws Exception
    {
        // Runtime.exec(String) splits the command on whitespace and starts it directly, not
        // through a shell, so pipes and redirection are passed as plain arguments.
        Process p = Runtime.getRuntime().exec(cmd);
        if (p==null)
            log("Failed to execute command: "+cmd);
        else {
            LineNumberReader is = new LineNumberReader(new InputStreamReader(p.getInputStream()));
            String line;
            // Standard output is read to its end before waitFor, so the child does not block on a
            // full output pipe.
            while ((line = is.readLine()) != null)
                System.out.println(line);
            is.close();
            log("Process exit with "+p.waitFor());
        }
    }
    void parseFile() throws Exception {
        // Connection properties are loaded before any script line runs, so a connect line anywhere
        // in the script sees them.
        if (m_connFile.exists()==false)
            throw new IOException("connection file:"+m_connFile.getName()+"does not exist");
        FileInputStream cin = new FileInputStream(m_connFile);
        m_connProp.load(cin);
        cin.close();
        if (m_sqlFile.exists()==false)
            throw new IOException("sql file:"+m_sqlFile.getName()+" does not exist");
        LineNumberReader rdr = new LineNumberReader(new InputStreamReader(
                                             new FileInputStream(m_sqlFile)));
        String line;
        while ((line=rdr.readLine()) != null) {
            // Lines are trimmed first, so indented keywords and # comments are still recognized.
            line = line.trim();
            if (line.length()==0 || line.charAt(0)=='#')
                continue;
            parseLine(line,rdr.getLineNumber());
        }
        rdr.close();
    }

   /**
    * Expects exactly two arguments: the connection properties file, then the script file.
    */
   public static void main(String[] args) throws Exception {
       if (args.length!=2) {
           System.out.println("Usage: Parser <connfile> <sqlfile>");
           return;
       }
       Parser sp = new Parser(args[0],args[1]);
       sp.parseFile();
    }
}
