/*
 * Base class for coroutine dispatchers. It sits in a coroutine context under the
 * ContinuationInterceptor key, and subclasses supply dispatch to run a block for that context.
 * needsDispatch defaults to true. limitedParallelism checks the count, then wraps this dispatcher
 * in a LimitedDispatcher. Key is a polymorphic key that looks under the interceptor slot and uses
 * DispatcherCast to narrow the element found there to a dispatcher.
 */
package app.coroutines;

public abstract class CoroutineDispatcher extends kotlin.coroutines.AbstractCoroutineContextElement implements kotlin.coroutines.ContinuationInterceptor {

    public static final DispatcherKey Key = new DispatcherKey(null);

    public CoroutineDispatcher() {
        // Registering under the interceptor key puts this element in a context's single
        // interceptor slot, so adding another interceptor to the context replaces it.
        super(kotlin.coroutines.ContinuationInterceptor.Key);
    }

    public abstract void dispatch(kotlin.coroutines.CoroutineContext context, Runnable block);

    public boolean needsDispatch(kotlin.coroutines.CoroutineContext context) {
        // Returning true sends every resumption through dispatch; a subclass overrides this to say
        // when running in place is enough.
        return true;
    }

    public CoroutineDispatcher limitedParallelism(int parallelism) {
        // The count is validated before anything is built; the new dispatcher is created on top of
        // this one.
        kotlinx.coroutines.internal.LimitedDispatcherKt.checkParallelism(parallelism);
        return new kotlinx.coroutines.internal.LimitedDispatcher(this, parallelism);
    }

    @Override
    public final void releaseInterceptedContinuation(kotlin.coroutines.Continuation continuation) {
        android.support.v4.media.session.b_2.a(continuation);
        throw null;
    }

    @Override
    public kotlin.coroutines.CoroutineContext.Element get(kotlin.coroutines.CoroutineContext.Key key) {
        // The default implementation understands polymorphic keys, so get(Key) as well as
        // get(ContinuationInterceptor.Key) yields this element.
        return kotlin.coroutines.ContinuationInterceptor.DefaultImpls.get(this, key);
    }

    @Override
    public kotlin.coroutines.CoroutineContext minusKey(kotlin.coroutines.CoroutineContext.Key key) {
        // Likewise, minusKey with either key removes this element from the context.
        return kotlin.coroutines.ContinuationInterceptor.DefaultImpls.minusKey(this, key);
    }

    @Override
    public String toString() {
        // Produces the simple class name and the hex identity joined by '@', for example
        // "MyDispatcher@1b6d3586".
        return kotlinx.coroutines.DebugStringsKt.getClassSimpleName(this) + '@' + kotlinx.coroutines.DebugStringsKt.getHexAddress(this);
    }

    public static final class DispatcherKey extends kotlin.coroutines.AbstractCoroutineContextKey {

        private DispatcherKey() {
            // The base key is the interceptor key; DispatcherCast decides whether an element
            // stored there counts as a dispatcher.
            super(kotlin.coroutines.ContinuationInterceptor.Key, DispatcherCast.INSTANCE);
        }

        /**
         * The marker argument is ignored; it only selects this overload, which builds the key
         * through the private constructor.
         */
        public DispatcherKey(kotlin.jvm.internal.DefaultConstructorMarker marker) {
            this();
        }


        // Returns the element as a dispatcher, or null when it is none
        static final class DispatcherCast extends kotlin.jvm.internal.Lambda implements kotlin.jvm.functions.Function1 {
            public static final DispatcherCast INSTANCE = new DispatcherCast();

            DispatcherCast() {
                super(1);
            }

            public final CoroutineDispatcher cast(kotlin.coroutines.CoroutineContext.Element element) {
                // An interceptor that is not a dispatcher maps to null, so a lookup by Key finds
                // nothing instead of failing a cast.
                return element instanceof CoroutineDispatcher ? (CoroutineDispatcher) element : null;
            }

            @Override
            public Object invoke(Object o) {
                return cast((kotlin.coroutines.CoroutineContext.Element) o);
            }
        }
    }
}
