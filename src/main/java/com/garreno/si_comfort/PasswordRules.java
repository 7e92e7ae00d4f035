package com.garreno.si_comfort;

/**
 * Password and SSID character rules of the devices, and the strength rating the password screens show.
 * Characters are compared in lowercase.
 */
public final class PasswordRules {

    public static final char[] ALLOWED_PASSWORD_CHARS = "abcdefghijklmnopqrstuvwxyz0123456789".toCharArray();

    public static final char[] EXTRA_PASSWORD_CHARS = "!#$%&()*+,-./:;<=>?@[]^_{|}~".toCharArray();

    public static final char[] FORBIDDEN_SSID_CHARS = "\"'\\`".toCharArray();

    private PasswordRules() {
    }

    /**
     * 0 weak (shorter than 8 or one kind of character), 1 medium, 2 strong (12 or more characters of
     * at least three kinds: lower case, upper case, digits, others).
     */
    public static int strengthLevel(String password) {
        boolean lower = false, upper = false, digit = false, other = false;
        for (char c : password.toCharArray()) {
            if (Character.isLowerCase(c)) lower = true;
            else if (Character.isUpperCase(c)) upper = true;
            else if (Character.isDigit(c)) digit = true;
            else other = true;
        }
        int kinds = (lower ? 1 : 0) + (upper ? 1 : 0) + (digit ? 1 : 0) + (other ? 1 : 0);
        if (password.length() < 8 || kinds < 2) return 0;
        return password.length() >= 12 && kinds >= 3 ? 2 : 1;
    }
}
