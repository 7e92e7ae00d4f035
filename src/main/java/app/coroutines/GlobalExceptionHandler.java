package app.coroutines;

import java.util.List;
import java.util.ServiceLoader;

public abstract class GlobalExceptionHandler {

    /**
     * Handlers are found once, when the class loads, through ServiceLoader with this interface's
     * class loader.
     */
    private static final List handlers = w4.e_2.f(w4.e_2.c(ServiceLoader.load(CoroutineExceptionHandler.class, CoroutineExceptionHandler.class.getClassLoader()).iterator()));

    public static final void handleUncaught(i4.f_2 context, Throwable exception) {
        for(CoroutineExceptionHandler handler : (List<CoroutineExceptionHandler>)handlers){
            // A handler that throws does not stop the loop; its failure, combined with the
            // original, goes to the thread's uncaught handler and the remaining handlers still
            // run.
            try{
                handler.handleException(context, exception);
            } catch (Throwable e) {
                Thread currentThread = Thread.currentThread();
                currentThread.getUncaughtExceptionHandler().uncaughtException(currentThread, ExceptionHandling.combineExceptions(exception, e));
            }
        }

        Thread thread = Thread.currentThread();
        try {
            g4.l_2.a_2 resultCompanion = g4.l_2.a;
            g4.a_2.a(exception, new k_2(context));
            g4.l_2.a(g4.q_2.a);
        } catch (Throwable t) {
            g4.l_2.a_2 resultCompanion = g4.l_2.a;
            g4.l_2.a(g4.m_2.a(t));
        }

        // After all handlers, the original exception always reaches the current thread's uncaught
        // handler.
        thread.getUncaughtExceptionHandler().uncaughtException(thread, exception);

    }
}
