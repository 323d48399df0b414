// Stand-in for androidlinq's Predicate, written from the SDK's calls.
package br.com.zbra.androidlinq.delegate;

public interface Predicate<T> {

    boolean apply(T value);
}
