package kd.bos.servicehelper;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;

import kd.bos.exception.KDBizException;

/** Stand-in for the platform's DispatchServiceHelper: loads {@code <factoryPackage>.ServiceFactory}, gets the service by name and calls the method by name. */
public class DispatchServiceHelper {
    private DispatchServiceHelper() {
    }

    public static Object invokeService(String factoryPackage, String appId, String serviceName, String methodName,
            Object... args) {
        Object service;
        try {
            // The appId argument is never read here: the factory class comes only from
            // factoryPackage, and the service and method are called in this JVM, whereas the
            // platform's DispatchServiceHelper uses the app id to route the call to the service of
            // that app.
            Class<?> factory = Class.forName(factoryPackage + ".ServiceFactory");
            service = factory.getMethod("getService", String.class).invoke(null, serviceName);
        } catch (ClassNotFoundException | NoSuchMethodException | IllegalAccessException e) {
            throw new KDBizException("No service factory in " + factoryPackage, e);
        } catch (InvocationTargetException e) {
            throw rethrow(e);
        }
        if (service == null) {
            throw new KDBizException("Service " + serviceName + " not found in " + factoryPackage);
        }
        Object[] actual = args == null ? new Object[0] : args;
        Method method = findMethod(service.getClass(), methodName, actual);
        if (method == null) {
            throw new KDBizException("Service " + serviceName + " has no method " + methodName + " for "
                    + actual.length + " argument(s)");
        }
        try {
            method.setAccessible(true);
            return method.invoke(service, actual);
        } catch (IllegalAccessException e) {
            throw new KDBizException(e.getMessage(), e);
        } catch (InvocationTargetException e) {
            throw rethrow(e);
        }
    }

    private static Method findMethod(Class<?> cls, String name, Object[] args) {
        for (Method m : cls.getMethods()) {
            if (!m.getName().equals(name) || m.getParameterCount() != args.length || m.isBridge()
                    || Modifier.isStatic(m.getModifiers())) {
                continue;
            }
            Class<?>[] types = m.getParameterTypes();
            boolean match = true;
            for (int i = 0; i < types.length && match; i++) {
                match = args[i] == null ? !types[i].isPrimitive() : wrap(types[i]).isInstance(args[i]);
            }
            if (match) {
                return m;
            }
        }
        return null;
    }

    private static Class<?> wrap(Class<?> type) {
        if (!type.isPrimitive()) {
            return type;
        }
        if (type == int.class) {
            return Integer.class;
        }
        if (type == long.class) {
            return Long.class;
        }
        if (type == boolean.class) {
            return Boolean.class;
        }
        if (type == double.class) {
            return Double.class;
        }
        return type == short.class ? Short.class : type == byte.class ? Byte.class
                : type == char.class ? Character.class : Float.class;
    }

    private static RuntimeException rethrow(InvocationTargetException e) {
        Throwable cause = e.getCause();
        if (cause instanceof RuntimeException) {
            return (RuntimeException) cause;
        }
        if (cause instanceof Error) {
            throw (Error) cause;
        }
        return new KDBizException(String.valueOf(cause), cause);
    }
}
