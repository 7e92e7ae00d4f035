/*
 * Declares a callback that turns an okhttp3 route and response into a request, plus a shared
 * instance that always returns null.
 */
package b5;

public interface b_2 {
    okhttp3.Request a(okhttp3.Route req, okhttp3.Response res);

    b_2 a = new b_2() {
        @Override
        public okhttp3.Request a(okhttp3.Route req, okhttp3.Response res) {
            return null;
        }
    };
}
