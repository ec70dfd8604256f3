/*
 * Binds a Fruit under the name "favorite" in a JNDI file-system context rooted at the current
 * directory, reads it back by that name and prints it.
 */
package jdbc.jdriver;

import java.util.Hashtable;

import javax.naming.Context;
import javax.naming.InitialContext;
import javax.naming.NamingException;

class Rebind {
    public static void main (String[] args) {
        Hashtable env = new Hashtable(11);
        env.put(Context.INITIAL_CONTEXT_FACTORY, "com.sun.jndi.fscontext.RefFSContextFactory");
        env.put(Context.PROVIDER_URL, "file:.");
        try {
            Context ctx = new InitialContext(env);
            Fruit fruit = new Fruit("lemon");
            // rebind replaces any existing binding instead of failing, so repeated runs succeed.
            ctx.rebind("favorite", fruit);
            Object obj = ctx.lookup("favorite");
            System.out.println(obj);
            ctx.close();
        } catch (NamingException e) {
            System.out.println("Operation failed: " + e);
        }
    }
}
