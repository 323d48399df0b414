// Stand-in for androidlinq's Stream, written from the SDK's calls.
package br.com.zbra.androidlinq;

import br.com.zbra.androidlinq.delegate.Predicate;
import br.com.zbra.androidlinq.delegate.Selector;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.function.Supplier;
import java.util.stream.Collectors;

/**
 * A lazy query over java.util streams; each terminal call runs it again from the source, in the
 * source's order. Elements may be null.
 */
public final class Stream<T> {

    private final Supplier<java.util.stream.Stream<T>> source;

    Stream(Supplier<java.util.stream.Stream<T>> source) {
        this.source = source;
    }

    public Stream<T> where(Predicate<T> predicate) {
        return new Stream<>(() -> source.get().filter(predicate::apply));
    }

    public Stream<T> distinct() {
        return new Stream<>(() -> source.get().distinct());
    }

    /**
     * Sorted by the selected key, ascending; elements with equal keys keep their order.
     */
    public <R extends Comparable<R>> Stream<T> orderBy(Selector<T, R> selector) {
        return new Stream<>(() -> source.get().sorted(Comparator.comparing(selector::select)));
    }

    public T firstOrNull() {
        Iterator<T> iterator = source.get().iterator();
        return iterator.hasNext() ? iterator.next() : null;
    }

    public T firstOrNull(Predicate<T> predicate) {
        return where(predicate).firstOrNull();
    }

    /**
     * The elements in a new list that the caller may change.
     */
    public List<T> toList() {
        return source.get().collect(Collectors.toCollection(ArrayList::new));
    }
}
