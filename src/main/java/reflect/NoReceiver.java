package reflect;

import java.io.Serializable;

/** Callable reference with no receiver (field reference). */
public final class NoReceiver implements Serializable {
    /**
     * Shared marker passed as the receiver when a reference has no bound receiver.
     */
    public static final NoReceiver INSTANCE = new NoReceiver();
}
