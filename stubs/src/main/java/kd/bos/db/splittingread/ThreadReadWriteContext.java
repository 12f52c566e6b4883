// Stand-in for the platform's read-splitting scope of a thread: one database here, so there is nothing to route.
package kd.bos.db.splittingread;

public class ThreadReadWriteContext implements AutoCloseable {

    @Override
    public void close() {
    }
}
