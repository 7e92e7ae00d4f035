/*
 * AccessEntry subclass that adds nothing beyond passing its index up.
 */
package com.garreno.si_comfort.backend;

public class DefaultCodeEntry extends AccessEntry {
    public DefaultCodeEntry(int index) {
        super(index);
    }
}
