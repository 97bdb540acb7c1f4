// Stand-in for the platform: the rows of a query, iterated once and closed.
package kd.bos.algo;

public interface DataSet extends Iterable<Row>, AutoCloseable {

    @Override
    void close();
}
