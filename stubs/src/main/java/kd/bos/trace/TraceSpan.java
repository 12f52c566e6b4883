// Stand-in for the platform's trace span: does nothing here.
package kd.bos.trace;

public interface TraceSpan extends AutoCloseable {

    @Override
    void close();
}
