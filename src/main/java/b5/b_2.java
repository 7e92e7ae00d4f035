package b5;

public interface b_2 {
    w_2 a(a0_2 req, y_2 res);

    /**
     * This shared default instance always returns null for any arguments.
     */
    b_2 a = new b_2() {
        @Override
        public w_2 a(a0_2 req, y_2 res) {
            return null;
        }
    };
}
