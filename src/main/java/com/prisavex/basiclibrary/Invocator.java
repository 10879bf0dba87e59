/*
 * Calls a public method chosen by name at run time through reflection. invoke scans the instance's
 * public methods and calls the first one whose parameter count matches and whose types accept
 * every argument, as checked by accepts. Any failure is printed and returned as null, so a null
 * result looks the same as a method that returned null.
 */
package com.prisavex.basiclibrary;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class Invocator {

    // calls the public method of that name whose parameters accept the arguments;
    // null when the instance has no such method
    public static Object invoke(Object instance, String method, Object... params) {
        // A null varargs array, as from passing (Object[]) null, counts as no arguments.
        if (params == null) params = new Object[0];
        // getMethods has no fixed order, so when two overloads both accept the arguments, which
        // one runs is not fixed.
        for (Method m : instance.getClass().getMethods()) {
            if (!m.getName().equals(method)) continue;
            Class<?>[] types = m.getParameterTypes();
            if (types.length != params.length) continue;
            if (!accepts(types, params)) continue;
            try {
                m.setAccessible(true);
                return m.invoke(instance, params);
            } catch (InvocationTargetException e) {
                // The exception thrown by the called method itself is unwrapped before printing.
                e.getCause().printStackTrace();
                return null;
            } catch (Exception e) {
                e.printStackTrace();
                return null;
            }
        }
        return null;
    }

    static boolean accepts(Class<?>[] types, Object[] params) {
        for (int i = 0; i < types.length; i++) {
            Class<?> type = types[i];
            // Null fits any reference parameter but never a primitive one.
            if (params[i] == null) {
                if (type.isPrimitive()) return false;
                continue;
            }
            // Boxes the type, so an int parameter becomes Integer and accepts an Integer argument.
            // An Integer still fails a long parameter, since Long.isInstance is false for it.
            if (type.isPrimitive()) type = java.lang.invoke.MethodType.methodType(type).wrap().returnType();
            if (!type.isInstance(params[i])) return false;
        }
        return true;
    }
}
