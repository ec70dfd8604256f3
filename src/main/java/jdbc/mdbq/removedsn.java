package jdbc.mdbq;

import java.util.Hashtable;

import javax.naming.NameNotFoundException;
import javax.naming.NamingException;
import javax.naming.directory.DirContext;
import javax.naming.directory.InitialDirContext;

/**
 * Removes the two JNDI names given by the dsname and cpdsname system properties from the
 * file-system context rooted at the working directory.
 */
class removedsn {
	public static void main(String argv[]) {
		//attain parameter properties here
		String dsname = System.getProperty("dsname");
		String cpdsname = System.getProperty("cpdsname");

		try {
			//gets dataSource
			Hashtable env = new Hashtable(11);
			env.put("java.naming.factory.initial", "com.sun.jndi.fscontext.RefFSContextFactory");
			env.put("java.naming.provider.url", "file:.");
			DirContext ctx = new InitialDirContext(env);

			try {
				// Each name is unbound in its own try, so a missing first name still lets the
				// second be removed.
				ctx.unbind(dsname);
			}
		 	//it is acceptable if the same named object was already removed
			catch (NameNotFoundException e) {
			} 

			try {
				ctx.unbind(cpdsname);
			}
			//it is acceptable if the same named object was already removed
			catch (NameNotFoundException e) {
			} 
			ctx.close();
		} catch (NamingException ne) {
			System.out.println("Naming exception binding DataSource");
			// Exits with status 2 on any other naming failure.
			System.exit(2);
		}
 
	}
}
