/*
 * Binds a Fruit made from "orange" under the name "favorite" in a file-system JNDI context rooted
 * at the working directory, then looks that name up, prints the result and closes the context; any
 * NamingException is printed instead.
 */
package jdbc.jdriver;

import java.util.Hashtable;

import javax.naming.Context;
import javax.naming.InitialContext;
import javax.naming.NamingException;

class Bind {

    public static void main(String[] args) {
	Hashtable env = new Hashtable(11);
	env.put(Context.INITIAL_CONTEXT_FACTORY,
		"com.sun.jndi.fscontext.RefFSContextFactory");
	env.put(Context.PROVIDER_URL, "file:.");

        try {
	    // Get a context
	    Context ctx = new InitialContext(env);

	    // object to be bound
	    Fruit fruit = new Fruit("orange");        

	    // bounding fruit object
	    ctx.bind("favorite", fruit);

	    // retrieving the object
	    Object obj = ctx.lookup("favorite");
	    System.out.println(obj);

	    // closing context
	    ctx.close();

	} catch (NamingException e) {
            System.out.println("Operation failed: " + e);
        }
    }
}
