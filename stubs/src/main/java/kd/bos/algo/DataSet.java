// Stand-in for the platform's DataSet: a query whose every operation makes a new query (see impl.SqlDataSet).
package kd.bos.algo;

import java.util.Map;

public interface DataSet extends Iterable<Row>, AutoCloseable {

    RowMeta getRowMeta();

    boolean hasNext();

    Row next();

    boolean isEmpty();

    DataSet copy();

    DataSet filter(String expr);

    DataSet filter(String expr, Map<String, Object> params);

    DataSet select(String fields);

    DataSet select(String... fields);

    DataSet orderBy(String[] fields);

    DataSet union(DataSet other);

    DataSet top(int count);

    DataSet limit(int start, int count);

    DataSet range(int from, int to);

    GroupbyDataSet groupBy(String[] fields);

    JoinDataSet join(DataSet other);

    JoinDataSet leftJoin(DataSet other);

    @Override
    void close();
}
