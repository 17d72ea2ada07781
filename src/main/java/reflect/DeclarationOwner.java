package reflect;

/** Owner of declarations, known by its Java class. */
public interface DeclarationOwner {
    Class getJavaClass();
}
