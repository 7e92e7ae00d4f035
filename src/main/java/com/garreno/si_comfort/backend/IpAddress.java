/*
 * Holds an IPv4 address as four bytes, parsed from either eight hex digits or dotted-decimal text.
 * Addresses are compared as unsigned values, byte by byte from the first octet.
 */
package com.garreno.si_comfort.backend;

import keyless.ByteUtils;

import java.util.Locale;

public class IpAddress implements Comparable {
    private byte[] bytes = new byte[4];

    private void clear() {
        for (int i = 0; i < 4; ++i) {
            bytes[i] = 0;
        }
    }

    public int compare(IpAddress comparison) {
        byte[] bComp = comparison.getBytes();

        for (int i = 0; i < bytes.length; ++i) {
            if ((bComp[i] & 255) > (bytes[i] & 255)) {
                return -1;
            } else if ((bComp[i] & 255) < (bytes[i] & 255)) {
                return 1;
            }
        }
        return 0;
    }

    @Override
    public int compareTo(Object another) {
        // Any argument that is not an IpAddress throws ClassCastException.
        return this.compare((IpAddress) another);
    }

    /**
     * @return Address in dotted decimal notation
     */
    public String toDottedString() {
        StringBuilder str = new StringBuilder();
        for (byte b : bytes) {
            str.append(String.format(Locale.ROOT, "%d.", b & 255));
        }
        // Drops the trailing dot left by the loop.
        str.deleteCharAt(str.length() - 1);
        return str.toString();
    }

    /**
     * @return Address as an uppercase hex string
     */
    public String toHexString() {
        StringBuilder str = new StringBuilder();
        for (byte b : bytes) {
            str.append(String.format("%02x", b));
        }
        return str.toString().toUpperCase(Locale.ROOT);
    }

    public byte[] getBytes() {
        // Returns the internal array, so changing it changes this address.
        return bytes;
    }

    public boolean isLessThan(IpAddress comparison) {
        return compare(comparison) < 0;
    }

    public IpAddress(String address) {
        if (address.matches("[0-9a-fA-F]{8}")) {
            bytes = ByteUtils.fromHex(address);
        } else if (address.matches("(\\d{1,3}\\.?){4}")) {
            String[] parts = address.split("\\.");
            for (int i = 0; i < 4; ++i) {
                bytes[i] = (byte) Integer.parseInt(parts[i]);
            }
        } else {
            // Input that matches neither form yields 0.0.0.0.
            clear();
        }
    }

    public IpAddress() {
        clear();
    }
}
