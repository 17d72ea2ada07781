package lambdas;

import functions.FunctionMarker;

/** Function of arity 2. */
public interface Lambda2 extends FunctionMarker {}
