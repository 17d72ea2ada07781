package reflect;

import callables.ReflectedCallable;

import java.io.Serializable;

/** Base of callable references: receiver, owner class, name and signature. */
public abstract class CallableBase implements ReflectedCallable, Serializable {
    public final boolean adapted;
    public final Object receiver;
    public final Class ownerClass;
    public final String name;
    public final String signature;
    /**
     * Transient, so it is not serialized and is null again after deserialization.
     */
    public transient ReflectedCallable reflected;

    /**
     * The adapted flag decides how getOwnerKClass wraps ownerClass.
     */
    public CallableBase(Object receiver, Class ownerClass, String name, String signature, boolean adapted) {
        this.receiver = receiver;
        this.ownerClass = ownerClass;
        this.name = name;
        this.signature = signature;
        this.adapted = adapted;
    }

    /**
     * Builds a new owner object on every call, so compare results with equals, not identity.
     */
    public final DeclarationOwner getOwnerKClass() {
        Class ownerClass = this.ownerClass;
        // With the flag set, the owner class is wrapped as a package owner.
        if (adapted) return new PackageOwner(ownerClass);
        return Reflection.getOrCreateKotlinClass(ownerClass);
    }
}
