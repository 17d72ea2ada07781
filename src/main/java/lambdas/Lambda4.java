package lambdas;

import functions.FunctionMarker;

/** Function of arity 4. */
public interface Lambda4 extends FunctionMarker {}
