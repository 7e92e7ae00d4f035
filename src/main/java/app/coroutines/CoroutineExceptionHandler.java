package app.coroutines;

import java.lang.reflect.InvocationTargetException;

public interface CoroutineExceptionHandler extends i4.f_2.b_2 {

    /**
     * Single key under which a context stores its exception handler.
     */
    public static final HandlerKey Key = HandlerKey.INSTANCE;

    void handleException(i4.f_2 context, Throwable exception) throws IllegalAccessException, InvocationTargetException;

    public static final class HandlerKey implements i4.f_2.c_2 {
        static final HandlerKey INSTANCE = new HandlerKey();


        /**
         * The private constructor keeps INSTANCE the only key object.
         */
        private HandlerKey() {
        }
    }
}
