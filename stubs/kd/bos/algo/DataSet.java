package kd.bos.algo;

import java.util.Iterator;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;

/** Stand-in for the platform's DataSet: a forward-only set of query rows. */
public class DataSet implements Iterator<Row>, Iterable<Row>, AutoCloseable {
    private final Iterator<DynamicObject> rows;

    public DataSet(List<DynamicObject> rows) {
        this.rows = rows.iterator();
    }

    @Override
    public boolean hasNext() {
        return rows.hasNext();
    }

    @Override
    public Row next() {
        return new Row(rows.next());
    }

    @Override
    public Iterator<Row> iterator() {
        return this;
    }

    /**
     * Empty here; the platform's DataSet frees its query resources when closed.
     */
    @Override
    public void close() {
    }
}
