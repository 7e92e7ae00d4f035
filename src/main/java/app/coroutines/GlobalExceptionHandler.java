/*
 * Last-resort reporting of coroutine failures. Every CoroutineExceptionHandler found by
 * ServiceLoader is called in turn. The exception then gets the context attached as a suppressed
 * diagnostic and goes to the current thread's uncaught-exception handler.
 */
package app.coroutines;

import java.util.List;
import java.util.ServiceLoader;

public abstract class GlobalExceptionHandler {

    /**
     * The service lookup runs once, at class initialisation, and is copied into a list, so
     * implementations that become visible later are not seen.
     */
    private static final List handlers = kotlin.sequences.SequencesKt.toList(kotlin.sequences.SequencesKt.asSequence(ServiceLoader.load(CoroutineExceptionHandler.class, CoroutineExceptionHandler.class.getClassLoader()).iterator()));

    public static final void handleUncaught(kotlin.coroutines.CoroutineContext context, Throwable exception) {
        for(CoroutineExceptionHandler handler : (List<CoroutineExceptionHandler>)handlers){
            try{
                handler.handleException(context, exception);
            } catch (Throwable e) {
                Thread currentThread = Thread.currentThread();
                currentThread.getUncaughtExceptionHandler().uncaughtException(currentThread, ExceptionHandling.combineExceptions(exception, e));
            }
        }

        Thread thread = Thread.currentThread();
        // Failures while attaching the diagnostic are caught and wrapped as a failed Result, so
        // the final report below still happens.
        try {
            kotlin.Result.Companion resultCompanion = kotlin.Result.Companion;
            kotlin.ExceptionsKt.addSuppressed(exception, new kotlinx.coroutines.DiagnosticCoroutineContextException(context));
            g4.l_2.a(kotlin.Unit.INSTANCE);
        } catch (Throwable t) {
            kotlin.Result.Companion resultCompanion = kotlin.Result.Companion;
            g4.l_2.a(kotlin.ResultKt.createFailure(t));
        }

        thread.getUncaughtExceptionHandler().uncaughtException(thread, exception);

    }
}
