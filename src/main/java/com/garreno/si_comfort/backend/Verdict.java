/*
 * Models an outcome that reports whether it is valid. MessageVerdict is always valid and carries a
 * message string.
 */
package com.garreno.si_comfort.backend;

public abstract class Verdict {

    public abstract boolean isValid();

    public static class MessageVerdict extends Verdict {

        private String message;

        public MessageVerdict(String message) {
            this.message = message;
        }

        @Override
        public boolean isValid() {
            return true;
        }

        public String getMessage() {
            return message;
        }
    }

}
