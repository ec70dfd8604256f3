package jdbc.authenticate;

import java.util.Hashtable;

import javax.naming.Context;
import javax.naming.NameNotFoundException;
import javax.naming.NamingException;
import javax.naming.directory.DirContext;
import javax.naming.directory.InitialDirContext;

/**
 * Removes DataSource entries from the directory
 *
 * Parameters:
 *    dsname        - Name of DataSource
 *    cpdsname      - Name of Connection Pooled DataSource
 */

class removedsn
{
    public static void main (String [] argv)
       {

        // An absent property makes the name null.
        String dsname = System.getProperty("dsname");
        String cpdsname = System.getProperty("cpdsname");

        try {
            // Coming from the caller, we need an explicit file directory
            // to manage the DataSources within.
            Hashtable<String,String> env = new Hashtable<String,String>();
            env.put(Context.INITIAL_CONTEXT_FACTORY,
                    "com.sun.jndi.fscontext.RefFSContextFactory");
            env.put(Context.PROVIDER_URL,"file:.");
            DirContext ctx = new InitialDirContext(env);


            // Each unbind is attempted on its own so a missing first name does not stop removal of
            // the second.
            try {
                ctx.unbind(dsname);
               }
            // Brute force to eliminate this, as we are assuming this exists
            catch (NameNotFoundException e)
               { 
               }
            try {
                ctx.unbind(cpdsname);
               }
            // Brute force to eliminate this, as we are assuming this exists
            catch (NameNotFoundException e)
               { 
               }


            // Any other naming failure exits with code 2, the same code createdsn uses.
            ctx.close();
           }
        catch(NamingException ne)
           {
            System.out.println("removedsn: Naming exception binding DataSource");
            System.exit(2);
           }
       }  

}
