package reflect;

import java.io.Serializable;

/** Base class for lambdas with a fixed arity. */
public abstract class LambdaBase implements ArityFunction, Serializable {
    public final int arity;

    public LambdaBase(int arity) {
        this.arity = arity;
    }

    @Override
    public final int getArity() {
        return arity;
    }

    @Override
    public final String toString() {
        // Requires the subclass to declare at least one generic interface; only the first is
        // rendered.
        String rendering = getClass().getGenericInterfaces()[0].toString();
        // Drop the "kotlin.jvm.functions." prefix of the first generic interface.
        if (rendering.startsWith("kotlin.jvm.functions.")) {
            // 21 is the length of "kotlin.jvm.functions.", so
            // "kotlin.jvm.functions.Function1<...>" becomes "Function1<...>".
            rendering = rendering.substring(21);
        }
        return rendering;
    }
}
