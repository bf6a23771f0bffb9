/*
 * Each public helper looks up a member declared on the given class itself and makes it accessible.
 * It then calls, reads or writes that member, wrapping any exception in ReflectionException, so
 * callers handle a single checked type.
 */
package com.mx.utils;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

/**
 * Reaches declared (also non-public) members of a class; every failure is a ReflectionException.
 */
public final class ReflectionUtils {

    public static class ReflectionException extends Exception {
        private static final long serialVersionUID = 1L;

        public ReflectionException(Throwable cause) {
            super(cause);
        }
    }

    private ReflectionUtils() {
    }

    public static Object executeMethod(Class<?> cls, Object target, String name, Class<?>[] types, Object[] args)
            throws ReflectionException {
        try {
            // getDeclaredMethod finds only methods declared by cls, not inherited ones, and types
            // must match the parameter types exactly.
            Method m = cls.getDeclaredMethod(name, types);
            m.setAccessible(true);
            // target is null for a static method. An exception thrown by the method itself arrives
            // here wrapped in InvocationTargetException.
            return m.invoke(target, args);
        } catch (Exception e) {
            throw new ReflectionException(e);
        }
    }

    public static Object getFiled(Class<?> cls, Object target, String name) throws ReflectionException {
        try {
            return field(cls, name).get(target);
        } catch (Exception e) {
            throw new ReflectionException(e);
        }
    }

    public static Object getStaticField(Class<?> cls, String name) throws ReflectionException {
        // A null target works only for static fields. For an instance field, the get fails, and
        // the failure becomes a ReflectionException.
        return getFiled(cls, null, name);
    }

    public static void setFieldValue(Class<?> cls, Object target, String name, Object value) throws ReflectionException {
        try {
            field(cls, name).set(target, value);
        } catch (Exception e) {
            throw new ReflectionException(e);
        }
    }

    private static Field field(Class<?> cls, String name) throws NoSuchFieldException {
        Field f = cls.getDeclaredField(name);
        f.setAccessible(true);
        return f;
    }
}
