package lambdas;

import functions.FunctionMarker;

/** Function of arity 6. */
public interface Lambda6 extends FunctionMarker {}
