// Stand-in for androidlinq's Selector, written from the SDK's calls.
package br.com.zbra.androidlinq.delegate;

public interface Selector<T, R> {

    R select(T value);
}
