/*
 * Mutable boolean holder; set overwrites value, which is read directly.
 */
package jdbc.jdriver;

public class ThreadBoolean {

    boolean value;

    public ThreadBoolean(boolean initVal) {
        value = initVal;
    }

    public void set(boolean newVal) {
        value = newVal;
    }
}
