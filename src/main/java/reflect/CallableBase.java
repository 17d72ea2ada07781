package reflect;

import callables.ReflectedCallable;

import java.io.Serializable;

/** Base of callable references: receiver, owner class, name and signature. */
public abstract class CallableBase implements ReflectedCallable, Serializable {
    public final boolean topLevel;
    public final Object receiver;
    public final Class ownerClass;
    public final String name;
    public final String signature;
    /**
     * Transient, so it is not serialized and is null again after deserialization.
     */
    public transient ReflectedCallable reflected;

    /**
     * The topLevel flag decides how getOwnerKClass wraps ownerClass.
     */
    public CallableBase(Object receiver, Class ownerClass, String name, String signature, boolean topLevel) {
        this.receiver = receiver;
        this.ownerClass = ownerClass;
        this.name = name;
        this.signature = signature;
        this.topLevel = topLevel;
    }

    /**
     * Builds a new owner object on every call, so compare results with equals, not identity.
     */
    public final DeclarationOwner getOwnerKClass() {
        // With the flag set, the owner class is wrapped as a package owner.
        if (topLevel) return new PackageOwner(ownerClass);
        return Reflection.getOrCreateKotlinClass(ownerClass);
    }
}
