// Stand-in for the platform's transaction handle: commits on close unless marked for rollback.
package kd.bos.db.tx;

public interface TXHandle extends AutoCloseable {

    void markRollback();

    @Override
    void close();
}
