package reflect;

/**
 * Holds the reflection factory: the full implementation when it is present at runtime,
 * otherwise a basic fallback.
 */
public abstract class Reflection {
    public static final ReflectionFactory factory;

    static {
        ReflectionFactory implementation = null;
        try {
            // Loaded by name so the full implementation stays optional; any listed failure falls
            // back to the basic factory.
            implementation = (ReflectionFactory)
                    Class.forName("kotlin.reflect.jvm.internal.ReflectionFactoryImpl").newInstance();
        } catch (ClassCastException | ClassNotFoundException | InstantiationException | IllegalAccessException ignored) {
        }
        factory = implementation != null ? implementation : new ReflectionFactory();
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    public static ClassOwner getOrCreateKotlinClass(Class type) {
        // Always returns a new ClassOwner, so callers must compare owners with equals.
        return new ClassOwner(type);
    }
}
