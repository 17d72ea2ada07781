/*
 * Base for references to functions that adds an arity and a flags word to CallableBase and reports
 * itself as an ArityFunction. Equality uses name, signature, flags, arity, receiver and owner,
 * while hashing uses only owner, name and signature. toString fills the transient reflected field
 * with the object itself on first use. It then describes the function as lacking Kotlin
 * reflection.
 */
package reflect;

import callables.ReflectedCallable;

import functions.FunctionMarker;

/**
 * Reference to a function, compared by owner, receiver, name, signature and arity.
 */
public abstract class FunctionReference extends CallableBase implements ArityFunction, ReflectedCallable, FunctionMarker {
    public final int arity;
    public final int flags;

    /**
     * Bit 0 of flags sets topLevel; the receiver is always NoReceiver.INSTANCE.
     */
    public FunctionReference(int arity, Class ownerClass, String name, String signature, int flags) {
        // For example, flags 1 or 3 set topLevel, so getOwnerKClass wraps the owner in a
        // PackageOwner, while flags 0 or 2 go through Reflection.getOrCreateKotlinClass.
        super(NoReceiver.INSTANCE, ownerClass, name, signature, (flags & 1) == 1);
        this.arity = arity;
        this.flags = flags;
    }

    public final ReflectedCallable computeReflected() {
        return this;
    }

    @Override
    public final int getArity() {
        return arity;
    }

    @Override
    public final boolean equals(Object that) {
        if (that == this) return true;
        if (that instanceof FunctionReference) {
            FunctionReference other = (FunctionReference) that;
            // Owners are compared through getOwnerKClass, so two references with the same class
            // but a different top-level bit compare different owner kinds.
            return name.equals(other.name)
                    && signature.equals(other.signature)
                    && flags == other.flags
                    && arity == other.arity
                    && receiver.equals(other.receiver)
                    && getOwnerKClass().equals(other.getOwnerKClass());
        }
        return false;
    }

    @Override
    public final int hashCode() {
        // Equal references share owner, name and signature, so leaving flags, arity and receiver
        // out of the hash still matches equals.
        int result = getOwnerKClass().hashCode() * 31;
        result += name.hashCode();
        result = 31 * result + signature.hashCode();
        return result;
    }

    @Override
    public final String toString() {
        // reflected is transient and starts null, including after deserialization, so it is filled
        // lazily here.
        ReflectedCallable reflect = this.reflected;
        if (reflect == null) {
            computeReflected();
            this.reflected = this;
            reflect = this;
        }
        // Only when the field already holds some other callable is that callable's text used
        // instead.
        if (reflect != this) {
            return reflect.toString();
        }
        // The name "<init>" marks a constructor reference.
        return "<init>".equals(name)
                ? "constructor (Kotlin reflection is not available)"
                : "function " + name + " (Kotlin reflection is not available)";
    }
}
