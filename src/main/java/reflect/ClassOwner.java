package reflect;

/** Owner that is a class; equal to another for the same Java class. */
public final class ClassOwner implements DeclarationOwner {
    private final Class jClass;

    public ClassOwner(final Class jClass) {
        this.jClass = jClass;
    }

    @Override
    public final Class getJavaClass() {
        return jClass;
    }

    @Override
    public final boolean equals(final Object that) {
        return that instanceof ClassOwner && jClass.equals(((ClassOwner) that).jClass);
    }

    @Override
    public final int hashCode() {
        return jClass.hashCode();
    }
}
