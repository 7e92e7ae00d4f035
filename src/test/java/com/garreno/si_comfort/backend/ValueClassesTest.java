package com.garreno.si_comfort.backend;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

public class ValueClassesTest {

    @Test
    public void versionsCompareNumericallyElementByElement() {
        assertTrue(new VersionNumber("1.2").isOlderThan(new VersionNumber("1.10")));
        assertEquals(new VersionNumber("1.2"), new VersionNumber("1.2.0"));
        assertTrue(new VersionNumber("1.2").isOlderThan(new VersionNumber("1.2.1")));
        assertEquals("1.2.3", new VersionNumber("1.02.3*").format());
        assertEquals(Arrays.asList(1, 2), VersionNumber.parse("1.2.beta.4"));
    }

    @Test
    public void ipAddressesParseBothFormsAndOrderUnsigned() {
        IpAddress dotted = new IpAddress("192.0.2.200");
        assertEquals("C00002C8", dotted.toHexString());
        assertEquals("192.0.2.200", new IpAddress("c00002c8").toDottedString());
        assertTrue(new IpAddress("192.0.2.20").isLessThan(dotted));
        assertEquals(0, dotted.compareTo(new IpAddress("C00002C8")));
        assertEquals("0.0.0.0", new IpAddress("not an address").toDottedString());
    }

    @Test
    public void compositeListReadsAndChangesItsListsInOrder() {
        List<Object> first = new ArrayList<>(Arrays.asList("a", "b"));
        List<Object> empty = new ArrayList<>();
        List<Object> last = new ArrayList<>(Arrays.asList("c", "d"));
        CompositeList all = new CompositeList(first, empty, last);

        assertEquals(4, all.size());
        assertEquals("c", all.get(2));
        assertEquals(3, all.indexOf("d"));
        all.add("e");
        assertEquals(Arrays.asList("c", "d", "e"), last);
        assertArrayEquals(new Object[]{"a", "b", "c", "d", "e"}, all.toArray());

        assertTrue(all.removeAll(Arrays.asList("b", "e")));
        assertEquals(Arrays.asList("a"), first);
        assertEquals(Arrays.asList("c", "d"), last);
        assertTrue(all.retainAll(Arrays.asList("a", "d")));
        assertEquals(Arrays.asList("a", "d"), new ArrayList<Object>(Arrays.asList(all.toArray())));
        assertFalse(all.contains("c"));
    }
}
