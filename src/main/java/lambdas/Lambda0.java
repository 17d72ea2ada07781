package lambdas;

import functions.FunctionMarker;

/** Function of arity 0. */
public interface Lambda0 extends FunctionMarker {}
