/*
 * Declaration owner that wraps only a Java class. CallableBase.getOwnerKClass returns one for
 * top-level callables, and equality and hashing follow the wrapped class.
 */
package reflect;

import kotlin.jvm.internal.Intrinsics;

/** Owner of a callable, known only by its Java class. */
public final class PackageOwner implements DeclarationOwner {
    public final Class jClass;

    public PackageOwner(Class jClass) {
        this.jClass = jClass;
    }

    @Override
    public final Class getJavaClass() {
        return jClass;
    }

    @Override
    public final boolean equals(Object that) {return that instanceof PackageOwner
            && Intrinsics.areEqual(jClass, ((PackageOwner) that).jClass);}

    @Override
    public final int hashCode() {return jClass.hashCode();}

    @Override
    public final String toString() {
        // The class text comes first, for example "class a.B (Kotlin reflection is not
        // available)".
        return jClass + " (Kotlin reflection is not available)";
    }
}
