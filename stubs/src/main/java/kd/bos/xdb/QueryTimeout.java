// Stand-in for the platform's query timeout scope: while open, the statements of this thread time out after its seconds.
package kd.bos.xdb;

public class QueryTimeout implements AutoCloseable {

    private final Runnable onClose;

    public QueryTimeout(Runnable onClose) {
        this.onClose = onClose;
    }

    @Override
    public void close() {
        onClose.run();
    }
}
