package lambdas;

import functions.FunctionMarker;

/** Function of arity 1. */
public interface ProgressListener extends FunctionMarker {}
