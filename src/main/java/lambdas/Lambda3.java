package lambdas;

import functions.FunctionMarker;

/** Function of arity 3. */
public interface Lambda3 extends FunctionMarker {}
