package com.garreno.si_comfort.backend;

import java.util.ArrayList;
import java.util.List;

/**
 * Version made of integer elements compared left to right. Versions of different length can be
 * equal, so "1.2" equals "1.2.0".
 */
public class VersionNumber implements Comparable {
    private final List parts;

    /**
     * Parses a version string into an ordered list of integer elements.
     * A trailing * on an element is stripped before parsing; parsing stops
     * at the first element that is not a number.
     *
     * @param versionString Standard x.y.z.w format version string
     * @return List of numeric elements
     */
    public static List parse(String versionString) {
        if (versionString == null || versionString.isEmpty())
            return new ArrayList();

        try {
            List<Integer> parsed = new ArrayList<>();

            // "1.2.3*" gives [1, 2, 3], and "1.2.beta.4" gives [1, 2]. "2..3" gives [2] because
            // the empty element fails to parse.
            for (String s : versionString.split("[.]")) {
                try {
                    if (s.endsWith("*"))
                        s = s.substring(0, s.length() - 1);
                    parsed.add(Integer.valueOf(s));
                } catch (NumberFormatException e) {
                    return parsed;
                }
            }
            return parsed;
        } catch (Exception e) {
            // On any unexpected failure, return an empty list.
            return new ArrayList<Integer>();
        }
    }

    /**
     * When lengths differ, only the first surplus element decides. If it is zero the result is 0;
     * if it is positive the longer version ranks higher, so "1.2" against "1.2.1" returns -1.
     */
    public int compare(VersionNumber comparison) {
        int localSize = getParts().size();
        int compSize = comparison.getParts().size();
        int max = Math.max(localSize, compSize);
        for (int i = 0; i < max; ++i) {
            if (i >= localSize) {
                if (((int) comparison.getParts().get(i)) > 0) {
                    return -1;
                } else {
                    return 0;
                }
            } else {
                if (i < compSize) {
                    int comp = (Integer) getParts().get(i);
                    int curr = (Integer) comparison.getParts().get(i);
                    if (comp < curr) {
                        return -1;
                    } else if (comp > curr) {
                        return 1;
                    }
                } else {
                    if (((int) getParts().get(i)) > 0) {
                        return 1;
                    }
                    return 0;
                }
            }
        }
        return 0;
    }

    public List getParts() {
        return parts;
    }

    /**
     * Rebuilds the text from the parsed numbers, so a trailing * and leading zeros are lost:
     * "1.02*" formats as "1.2".
     */
    public String format() {
        String buf = "";

        for (int i = 0; i < parts.size(); ++i) {
            buf += "" + parts.get(i);
            if (i < parts.size() - 1)
                buf += ".";
        }
        return buf;
    }

    public boolean isOlderThan(VersionNumber comparison) {
        return (compare(comparison) < 0);
    }

    public VersionNumber(String version) {
        parts = parse(version);
    }

    @Override
    public int compareTo(Object another) {
        return compare((VersionNumber) another);
    }

    @Override
    public boolean equals(Object o) {
        if (o instanceof VersionNumber) {
            return compare((VersionNumber) o) == 0;
        }
        // Objects of other types fall back to identity comparison.
        return super.equals(o);
    }

    @Override
    public int hashCode() {
        // Only elements before the first non-positive one count, since equal versions share them.
        int hash = 1;
        for (Object part : parts) {
            int value = (Integer) part;
            if (value <= 0)
                break;
            hash = 31 * hash + value;
        }
        return hash;
    }
}
