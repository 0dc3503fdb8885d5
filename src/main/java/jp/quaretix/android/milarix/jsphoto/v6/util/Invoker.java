/*
 * Runs a Callable and reports the outcome through public fields instead of throwing: on success
 * the return value goes to result and the call returns true; any Throwable goes to exception and
 * it returns false.
 */
package jp.quaretix.android.milarix.jsphoto.v6.util;

public class Invoker<T>
{
    /**
     * 実行結果
     */
    public T result;
    
    /**
     * 投げられた例外(メソッド例外または実行時例外)
     */
    public Throwable exception;
    
    private Callable<T> mCallable;
    
    /**
     * インスタンス
     */
    public Invoker()
    {
        mCallable = null;
    }
    
    public Invoker(Callable<T> callable)
    {
        mCallable = callable;
    }
    
    /**
     * インターフェス・スタティックメソッド用呼び出し実行
     * 
     * @param args
     *            引数
     * @return 実行結果はInvoker.result、例外はInvoker.exceptionに格納
     */
    public boolean invokeStatic(Object... args)
    {
        return invokeDynamic(null, args);
    }
    
    /**
     * インスタンス・インスタンスメソッド呼び出し実行
     * 
     * @param instance
     *            メソッドを呼び出すクラス・インスタンス
     * @param args
     *            引数
     * @return 実行結果はInvoker.result、例外はInvoker.exceptionに格納
     */
    public boolean invokeDynamic(Object instance, Object... args)
    {
        boolean succeeded = false;
        
        try
        {
            // Neither field is cleared first, so after a failure, result may still hold an earlier
            // call's value.
            result = mCallable.invoke(instance, args);
            succeeded = true;
        }
        catch (Throwable e)
        {
            exception = e;
        }
        
        return succeeded;
    }
}
