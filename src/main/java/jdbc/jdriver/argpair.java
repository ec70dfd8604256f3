/*
 * Pairs one argument name with its string value.
 */
package jdbc.jdriver;

public class argpair {
        public String argname = null;
	public String argval = null;

        argpair ( String name, String value ) {
    argname = name;
    argval = value;
}
}
