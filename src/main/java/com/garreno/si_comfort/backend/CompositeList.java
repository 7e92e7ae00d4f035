/*
 * Presents several lists as one list, in constructor order: size, positional reads, search and
 * iteration span all of them, while add and addAll append only to the last list. Set, clear,
 * positional add, subList and positioned list iterators throw UnsupportedOperationException.
 * CompositeListIterator walks the lists one after another and supplies the elements for indexOf,
 * lastIndexOf, removeAll, retainAll and toArray. The lists are referenced rather than copied, so
 * changes made to them directly show through.
 */
package com.garreno.si_comfort.backend;

import java.lang.reflect.Array;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.NoSuchElementException;

public class CompositeList implements List {
    /**
     * Drains each underlying list's own iterator before moving to the next list, so remove acts on
     * the list that produced the last element.
     */
    public class CompositeListIterator implements Iterator {
        private Iterator current;
        private int position;

        private void advance() {
            current = lists[position].iterator();
        }

        public CompositeListIterator() {
            position = 0;
            current = null;
            advance();
        }

        @Override
        public boolean hasNext() {
            // Skips exhausted or empty lists by advancing and recursing. The recursion depth grows
            // with each consecutive empty list.
            if (current.hasNext()) {
                return true;
            } else if (position < lists.length - 1) {
                position += 1;
                advance();
                return hasNext();
            } else {
                return false;
            }
        }

        @Override
        public Object next() {
            if (!hasNext()) {
                throw new NoSuchElementException();
            } else {
                return current.next();
            }
        }

        @Override
        public void remove() {
            current.remove();
        }
    }

    private final List[] lists;

    private int index;

    /**
     * At least one list is expected: index points at the last one, and both add and the iterator
     * read lists by position.
     */
    public CompositeList(List... lists) {
        this.lists = lists;
        index = lists.length - 1;
    }

    @Override
    public void add(int location, Object object) {
        throw new UnsupportedOperationException("Cannot change all underlying lists.");
    }

    @Override
    public boolean add(Object object) {
        return lists[index].add(object);
    }

    @Override
    public boolean addAll(Collection collection) {
        return lists[index].addAll(collection);
    }

    @Override
    public boolean addAll(int location, Collection collection) {
        // Converts a composite position into a position in the last list by subtracting the sizes
        // of the earlier lists. With sizes [2,3], location 4 becomes 4-(5-3)=2.
        return lists[index].addAll(location - (size() - lists[index].size()), collection);
    }

    @Override
    public void clear() {
        throw new UnsupportedOperationException("Cannot change all underlying lists.");
    }

    @Override
    public boolean contains(Object object) {
        for (List list : lists) {
            if (list.contains(object)) {
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean containsAll(Collection collection) {
        boolean result = true;
        for (Object obj : collection) {
            result = result && contains(obj);
        }
        return result;
    }

    @Override
    public Object get(int location) {
        // upper is the running end of each list. With sizes [2,3] and location 3, the first list
        // fails (3<2 is false), and the second gives upper=5, so the call reads get(3-2)=get(1).
        int size = 0;
        int upper = 0;
        for (List list : lists) {
            size = list.size();
            upper += size;
            if (location < upper) {
                return list.get(location - (upper - size));
            }
        }
        throw new IndexOutOfBoundsException();
    }

    @Override
    public int indexOf(Object object) {
        int index = 0;
        for (Object obj : this) {
            if (obj.equals(object)) {
                return index;
            }
            index++;
        }

        return -1;
    }

    @Override
    public boolean isEmpty() {
        for (List list : lists) {
            if (!list.isEmpty()) {
                return false;
            }
        }
        return true;
    }

    @Override
    public Iterator iterator() {
        return new CompositeListIterator();
    }

    @Override
    public int lastIndexOf(Object object) {
        // Scans the whole view and keeps the position of the last match, counted across all the
        // lists.
        int index = 0;
        int result = -1;
        for (Object obj : this) {
            if (obj.equals(object)) {
                result = index;
            }
            index++;
        }
        return result;
    }

    @Override
    public ListIterator listIterator() {
        return null;
    }

    @Override
    public ListIterator listIterator(int location) {
        throw new UnsupportedOperationException("No iterator class that matches this chain.");
    }

    @Override
    public boolean remove(Object object) {
        // Removes only the first occurrence, from the earliest list that holds it.
        for (List list : lists) {
            if (list.remove(object)) {
                return true;
            }
        }
        return false;
    }

    @Override
    public Object remove(int location) {
        return null;
    }

    @Override
    public boolean removeAll(Collection collection) {
        boolean result = false;
        // Deletes through the iterator, so each removal goes to the underlying list's iterator;
        // that list must support removal.
        Iterator it = this.iterator();
        while (it.hasNext()) {
            Object obj = it.next();
            if (collection.contains(obj)) {
                it.remove();
                result = true;
            }
        }

        return result;
    }

    @Override
    public boolean retainAll(Collection collection) {
        boolean result = false;
        Iterator it = this.iterator();
        while (it.hasNext()) {
            Object obj = it.next();
            if (!collection.contains(obj)) {
                it.remove();
                result = true;
            }
        }

        return result;
    }

    @Override
    public Object set(int location, Object object) {
        throw new UnsupportedOperationException("Cannot change all underlying lists.");
    }

    @Override
    public int size() {
        int size = 0;
        for (List list : lists) {
            size += list.size();
        }

        return size;
    }

    @Override
    public List subList(int start, int end) {
        throw new UnsupportedOperationException("Referenced lists can't be split.");
    }

    @Override
    public Object[] toArray() {
        return toArray(new Object[size()]);
    }

    @Override
    public Object[] toArray(Object[] array) {
        try {
            final int size = size();
            // Reuses the given array when it is large enough; otherwise it allocates one of the
            // same component type. Slots past size are left as they were.
            final Object[] result =
                    array.length >= size ? array : (Object[])Array.newInstance(
                            array.getClass().getComponentType(), size);

            final Iterator it = iterator();
            for (int i = 0; i < size; ++i) {
                result[i] = (Object)it.next();
            }

            return result;
        }
        catch (final ClassCastException e) {
            final ArrayStoreException storeError = new ArrayStoreException();
            storeError.initCause(e);
            throw storeError;
        }
    }

}
