package functions;

/** Marks an object as a function. */
public interface FunctionMarker {}
