package reflect;

import functions.FunctionMarker;

/** Function object that knows its arity. */
public interface ArityFunction extends FunctionMarker {
    /**
     * Number of parameters the function takes; FunctionCasts compares it with the expected arity.
     */
    int getArity();
}
