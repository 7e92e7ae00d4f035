/*
 * Sends a coroutine failure to the handler stored in its context. The global path is used when no
 * handler is present or when the handler lookup or call throws. combineExceptions builds the
 * exception that reports both failures.
 */
package app.coroutines;

public abstract class ExceptionHandling {

    public static final void handleCoroutineException(kotlin.coroutines.CoroutineContext context, Throwable exception) {
        try {
            // The lookup sits inside the try, so a failing get or cast also takes the combined
            // path below.
            CoroutineExceptionHandler handler = (CoroutineExceptionHandler) context.get(CoroutineExceptionHandler.Key);

            if(handler != null){
                handler.handleException(context, exception);
                return;
            }

        } catch (Throwable e) {
            // The caller's exception and the handler's own failure travel together, so neither is
            // lost.
            GlobalExceptionHandler.handleUncaught(context, combineExceptions(exception, e));
            return;
        }

        GlobalExceptionHandler.handleUncaught(context, exception);
    }

    public static final Throwable combineExceptions(Throwable originalException, Throwable thrownException) {
        // Wrapping the same object would make it suppress itself, which Throwable.addSuppressed
        // rejects with IllegalArgumentException.
        if(originalException == thrownException){
            return originalException;
        }

        // The handler's failure becomes the cause and the original is attached as suppressed.
        RuntimeException runtimeException = new RuntimeException("Exception while trying to handle coroutine exception", thrownException);
        kotlin.ExceptionsKt.addSuppressed(runtimeException, originalException);

        return runtimeException;
    }
}
