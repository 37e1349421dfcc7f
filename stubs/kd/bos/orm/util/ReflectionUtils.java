package kd.bos.orm.util;

import java.lang.reflect.Field;

/** Stand-in for the platform's ReflectionUtils: finds a field on a class or its superclasses. */
public class ReflectionUtils {
    public static Field findField(Class<?> cls, String name) {
        for (Class<?> c = cls; c != null; c = c.getSuperclass()) {
            for (Field f : c.getDeclaredFields()) {
                if (f.getName().equals(name)) {
                    return f;
                }
            }
        }
        return null;
    }
}
