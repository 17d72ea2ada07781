/*
 * Checks at runtime that an object can be treated as a function taking a given number of
 * parameters. Null always passes, and anything not marked as a function fails. Otherwise the
 * object's arity is compared with the expected one, and a mismatch throws a ClassCastException
 * naming kotlin.jvm.functions.FunctionN.
 */
package reflect;

import functions.FunctionMarker;

import lambdas.Lambda0;
import lambdas.Lambda1;
import lambdas.Lambda2;
import lambdas.Lambda3;
import lambdas.Lambda4;
import lambdas.Lambda6;

/** Checks that an object is a function of the expected arity. */
public abstract class FunctionCasts {
    /**
     * Throws ClassCastException when [fn] is non-null and not a function of [arity].
     */
    public static void checkFunctionType(int arity, Object fn) {
        boolean ok;
        // A null reference is accepted, so the failure path below never sees null and can call
        // getClass.
        if (fn == null) {
            ok = true;
        } else if (!(fn instanceof FunctionMarker)) {
            ok = false;
        } else {
            // An ArityFunction reports its own arity, and the lambda interfaces map to fixed
            // counts. An unmatched function gets -1, which no non-negative expected arity equals.
            int actual = fn instanceof ArityFunction
                    ? ((ArityFunction)fn).getArity()
                    : fn instanceof Lambda0 ? 0
                    : fn instanceof Lambda1 ? 1
                    : fn instanceof Lambda2 ? 2
                    : fn instanceof Lambda3 ? 3
                    : fn instanceof Lambda4 ? 4
                    : fn instanceof Lambda6 ? 6
                    : -1;
            ok = actual == arity;
        }
        if (!ok) {
            // For example, a Lambda1 checked against arity 2 gives actual 1, so the message reads
            // "<class> cannot be cast to kotlin.jvm.functions.Function2".
            String fnName = "kotlin.jvm.functions.Function" + arity;
            String actual = fn.getClass().getName();
            ClassCastException e = new ClassCastException(
                    actual + " cannot be cast to " + fnName
            );
            Intrinsics.sanitizeStackTrace(e, FunctionCasts.class.getName());
            throw e;
        }
    }
}
