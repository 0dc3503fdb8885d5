/*
 * Wraps a reflected Method as a Callable so Invoker can call it and capture its result or failure.
 * Builder finds the method by name and parameter types on one class, create() returns a MethodDef
 * or null, and newInvoker() pairs the definition with a fresh Invoker.
 */
package jp.quaretix.android.milarix.jsphoto.v6.util;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/**
 * メソッドを定義
 * 
 * @param <T>
 *            メソッドの返り値型
 */
public class MethodDef<T> implements Callable<T>
{
    private Class<?> mClass;
    private Method mMethod;
    
    public MethodDef(Class<?> clazz, Method method)
    {
        mClass = clazz;
        mMethod = method;
    }
    
    public Invoker<T> newInvoker()
    {
        return new Invoker<T>(this);
    }
    
    @SuppressWarnings("unchecked")
    @Override
    public T invoke(Object target, Object... args) throws IllegalArgumentException,
            IllegalAccessException, InvocationTargetException
    {
        // A null target calls a static method. The cast is unchecked, so a T that doesn't match
        // the real return type fails only where the caller uses the value.
        return (T) mMethod.invoke(target, args);
    }
    
    /**
     * MethodDefのビルダー創出に使用
     * 
     * @param <TT>
     *            メソッドの返り値型
     */
    public static class Builder<TT>
    {
        private String mName;
        private Class<?>[] mParamTypes;
        private Class<?> mClass;
        
        public Builder(Class<?> clazz)
        {
            mClass = clazz;
        }
        
        /**
         * 名前を設定
         * 
         * @param name
         *            メソッド名
         * @return ビルダー
         */
        public Builder<TT> setName(String name)
        {
            mName = name;
            return this;
        }
        
        /**
         * 引数型を設定
         * 
         * @param params
         *            引数型リスト
         * @return ビルダー
         */
        public Builder<TT> setParams(Class<?>... params)
        {
            mParamTypes = params;
            return this;
        }
        
        /**
         * メソッド定義を生成
         * 
         * @return 定義
         */
        public MethodDef<TT> create()
        {
            MethodDef<TT> def;
            try
            {
                // getDeclaredMethod sees only methods declared on mClass itself, not inherited
                // ones; parameter types must match exactly, and unset params act as an empty list.
                Method m = mClass.getDeclaredMethod(mName, mParamTypes);
                def = new MethodDef<TT>(mClass, m);
            }
            catch (Exception e)
            {
                android.util.Log.e("MethodDefBuilder", e.getMessage(), e);
                // Any lookup failure, including an unset name, is logged and turned into null, so
                // callers must check the result.
                def = null;
            }
            return def;
        }
    }
}
