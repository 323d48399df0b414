// Stand-in for androidlinq's Linq, written from the SDK's calls.
package br.com.zbra.androidlinq;

import java.util.Objects;

public final class Linq {

    private Linq() {
    }

    /**
     * A query over the elements of the source, read each time the query is run.
     */
    public static <T> Stream<T> stream(Iterable<T> source) {
        Objects.requireNonNull(source, "source");
        return new Stream<>(() -> java.util.stream.StreamSupport.stream(source.spliterator(), false));
    }
}
