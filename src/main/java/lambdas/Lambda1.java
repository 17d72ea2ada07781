package lambdas;

import functions.FunctionMarker;

/** Function of arity 1. */
public interface Lambda1 extends FunctionMarker {}
