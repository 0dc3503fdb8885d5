/*
 * Contract for calling an operation on a target object with arguments, declaring the checked
 * exceptions that reflective calls raise.
 */
package jp.quaretix.android.milarix.jsphoto.v6.util;

import java.lang.reflect.InvocationTargetException;

public interface Callable<T>
{
    public T invoke(Object target, Object... args)
            throws IllegalArgumentException, IllegalAccessException, InvocationTargetException,
            InstantiationException, NoSuchFieldException;
}
