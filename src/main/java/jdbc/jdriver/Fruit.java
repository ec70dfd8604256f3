package jdbc.jdriver;

import java.util.Hashtable;

import javax.naming.Context;
import javax.naming.Name;
import javax.naming.NamingException;
import javax.naming.Reference;
import javax.naming.Referenceable;
import javax.naming.StringRefAddr;
import javax.naming.spi.ObjectFactory;

/**
 * The object Bind and Rebind bind under "favorite" in the file-system JNDI context and print after
 * looking it up. That context stores references only, so a Fruit is bound as a reference holding
 * its name, and Factory turns the reference back into a Fruit on lookup.
 */
public class Fruit implements Referenceable {

    String fruit;

    public Fruit(String f) {
        fruit = f;
    }

    public Reference getReference() throws NamingException {
        // The factory class name is how the naming context finds Factory on lookup; the "fruit"
        // address carries the name, the only state a Fruit has.
        return new Reference(Fruit.class.getName(), new StringRefAddr("fruit", fruit),
                             Factory.class.getName(), null);
    }

    public String toString() {
        return fruit;
    }

    /**
     * Builds a Fruit from the reference that getReference made.
     */
    public static class Factory implements ObjectFactory {

        public Object getObjectInstance(Object obj, Name name, Context ctx, Hashtable env) {
            if (obj instanceof Reference) {
                Reference ref = (Reference) obj;
                // Any other reference gets null, which by the ObjectFactory contract means this
                // factory can't build it.
                if (ref.getClassName().equals(Fruit.class.getName())) {
                    return new Fruit((String) ref.get("fruit").getContent());
                }
            }
            return null;
        }
    }
}
