/*
 * Adds a custom logging level, PERFORMANCE, with value 10000, which ranks above the standard
 * SEVERE level.
 */
package jdbc.Common;

import java.util.logging.Level;

/* Extend the standard set... */

public class PSCLevel extends Level {

    protected PSCLevel(String name, int  value) {
        super(name, value);
    }
    
    /**
     * Performance.
     */
    public static final PSCLevel PERFORMANCE     = new PSCLevel("PERFORMANCE",     10000);
    
}
