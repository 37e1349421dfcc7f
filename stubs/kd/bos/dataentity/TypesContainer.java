package kd.bos.dataentity;

/** Stand-in for the platform's TypesContainer: creates an instance of a class named in metadata. */
public class TypesContainer {
    public static Object createInstance(String className) {
        try {
            return Class.forName(className).getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(className, e);
        }
    }
}
