package app.coroutines;

/**
 * Base class for dispatchers; subclasses decide where a block runs via dispatch.
 */
public abstract class CoroutineDispatcher extends i4.a_2 implements i4.e_2 {

    /**
     * One shared key lets a context lookup find any dispatcher subclass under the same entry.
     */
    public static final DispatcherKey Key = new DispatcherKey(null);

    public CoroutineDispatcher() {
        super(i4.e_2.i);
    }

    public abstract void dispatch(i4.f_2 context, Runnable block);

    /**
     * By default every block is dispatched; subclasses return false to run it in place.
     */
    public boolean needsDispatch(i4.f_2 context) {
        return true;
    }

    public CoroutineDispatcher limitedParallelism(int parallelism) {
        a5.d_2.a(parallelism);
        return new a5.c_2(this, parallelism);
    }

    @Override
    public final void b(i4.d_2 continuation) {
        android.support.v4.media.session.b_2.a(continuation);
        throw null;
    }

    @Override
    public i4.f_2.b_2 get(i4.f_2.c_2 key) {
        return i4.e_2.a_2.a(this, key);
    }

    @Override
    public i4.f_2 minusKey(i4.f_2.c_2 key) {
        return i4.e_2.a_2.b(this, key);
    }

    @Override
    public String toString() {
        return g_2.a(this) + '@' + g_2.b(this);
    }

    public static final class DispatcherKey extends i4.b_2 {

        private DispatcherKey() {
            super(i4.e_2.i, DispatcherCast.INSTANCE);
        }

        public DispatcherKey(r4.f_2 marker) {
            this();
        }


        // Returns the element as a dispatcher, or null when it is none
        static final class DispatcherCast extends r4.i_2 implements q4.l_2 {
            public static final DispatcherCast INSTANCE = new DispatcherCast();

            DispatcherCast() {
                super(1);
            }

            /**
             * Any context element that is not a dispatcher yields null.
             */
            public final CoroutineDispatcher cast(i4.f_2.b_2 element) {
                return element instanceof CoroutineDispatcher ? (CoroutineDispatcher) element : null;
            }

            @Override
            public Object f(Object o) {
                return cast((i4.f_2.b_2) o);
            }
        }
    }
}
