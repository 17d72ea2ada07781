/*
 * Mutable boolean box whose toString prints the current flag as "true" or "false".
 */
package reflect;

import java.io.Serializable;

/** Mutable boolean cell. */
public final class BooleanHolder implements Serializable {
    public boolean flag;

    @Override
    public final String toString() {return String.valueOf(flag);}
}
