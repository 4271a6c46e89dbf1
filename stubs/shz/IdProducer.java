// Stand-in for the maker's core library.
package shz;

public interface IdProducer<T, I> {
    T next();
}
