/*
 * Context element type for handlers that receive the failing context and its exception. The single
 * HandlerKey.INSTANCE, exposed as Key, is the key a handler is found by in a context.
 */
package app.coroutines;

import java.lang.reflect.InvocationTargetException;

public interface CoroutineExceptionHandler extends kotlin.coroutines.CoroutineContext.Element {

    public static final HandlerKey Key = HandlerKey.INSTANCE;

    void handleException(kotlin.coroutines.CoroutineContext context, Throwable exception) throws IllegalAccessException, InvocationTargetException;

    public static final class HandlerKey implements kotlin.coroutines.CoroutineContext.Key {
        static final HandlerKey INSTANCE = new HandlerKey();


        private HandlerKey() {
        }
    }
}
