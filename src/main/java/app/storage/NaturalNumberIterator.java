/*
 * Iterator that never ends and yields 0, 1, 2 and so on; the consumer must decide when to stop.
 */
package app.storage;

import java.util.Iterator;

import kotlin.jvm.internal.markers.KMappedMarker;

public final class NaturalNumberIterator implements Iterator<Integer>, KMappedMarker {
    private int value;

    NaturalNumberIterator() {}

    @Override
    public boolean hasNext() {
        // Always true, so a plain loop over it runs forever.
        return true;
    }

    @Override
    public Integer next() {
        int i = this.value;
        this.value = i + 1;
        // Returns the current value before incrementing, so the first call returns 0; past
        // Integer.MAX_VALUE it wraps to negative.
        return i;
    }

    @Override
    public void remove() {
        throw new UnsupportedOperationException("Operation is not supported for read-only collection");
    }
}
