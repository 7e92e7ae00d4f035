package b5;

import java.io.IOException;

/**
 * Implementations must be Cloneable. b may throw IOException instead of returning.
 */
public interface d_2 extends Cloneable {
    y_2 b() throws IOException;
}
