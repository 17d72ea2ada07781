/*
 * Mutable box for any object; toString gives String.valueOf of the value, so a null value prints
 * as "null".
 */
package reflect;

import java.io.Serializable;

/** Mutable object cell. */
public final class ObjectHolder implements Serializable {
    public Object value;

    @Override
    public final String toString() {return String.valueOf(value);}
}
