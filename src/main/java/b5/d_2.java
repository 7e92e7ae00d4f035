/*
 * Declares a cloneable operation whose b method produces an okhttp3 response or throws
 * IOException.
 */
package b5;

import java.io.IOException;

public interface d_2 extends Cloneable {
    okhttp3.Response b() throws IOException;
}
