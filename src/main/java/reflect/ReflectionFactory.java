package reflect;

/** Basic reflection factory, used when the full implementation is absent. */
public class ReflectionFactory {
    public ReflectionFactory() {}
}
