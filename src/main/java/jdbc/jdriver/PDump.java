/*
 * Collects named string settings for a worker thread. run walks every key in the inherited
 * argList, logs the key, and copies the value of each recognized key into the field of the same
 * name, then logs the gathered values. Both argList and the shared static log writer must be set
 * before run, since neither is checked for null.
 */
package jdbc.jdriver;

import java.util.Enumeration;

public class PDump extends ThreadParent {
    String argname = null;
    String argvalue = null;

    String dbname = null;
    String mydir = null;
    String mydb = null;
    String myutil = null;
    String qualifier = null;
    String table = null;
    String tenORgrp = null;
    String spec = null;
    String myIdx = null;

    public void run() {
        // Hashtable key order is not defined, so keys are visited in no fixed order. A key with no
        // matching branch is logged and otherwise ignored.
        for (Enumeration e = argList.keys(); e.hasMoreElements() ;) {
            argname = (String)e.nextElement() ;
            argvalue =  (String) argList.get(argname);
            logMessage ( argname );

                if (argname.equals("myutil")) {
                    myutil = argvalue;
                    System.out.println ("argname " +argname+ " argvalue: "+ argvalue + "myutil " + myutil);
                    logMessage("argname " +argname+ " argvalue: "+ argvalue + "myutil " + myutil);
                continue;
            }

            if (argname.equals("mydb")) {
                mydb = (String)argList.get("mydb");
                 continue;
            }
            if (argname.equals("qualifier")) {
                qualifier = (String)argList.get("qualifier");
                 continue;
            }
            if (argname.equals("table")) {
                table = (String)argList.get("table");
                System.out.println ("argname " +argname+ " argvalue: "+ argvalue + "table " + myutil);
                logMessage("argname " +argname+ " argvalue: "+ argvalue + "table " + myutil);
                continue;
            }
            if (argname.equals("mydir")) {
                mydir = (String)argList.get("mydir");
                continue;
            }
            if (argname.equals("spec")) {
                spec = (String)argList.get("spec");
                continue;
            }
            if (argname.equals("tenORgrp")) {
                tenORgrp = (String)argList.get("tenORgrp");

                continue;
            }
            if (argname.equals("myIdx")) {
                myIdx = (String)argList.get("myIdx");
                continue;
            }
        }
         // Values are joined with no separator, and an unset field prints as "null": myutil "u"
         // and mydb "d" with nothing else set give "udnullnullnullnullnull".
         logMessage (myutil + mydb+qualifier+table+spec+tenORgrp+myIdx);
         logMessage(myutil + mydb+qualifier+table+spec+tenORgrp+myIdx);

    }


}
