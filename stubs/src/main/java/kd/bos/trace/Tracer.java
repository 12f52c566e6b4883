// Stand-in for the platform's tracer: spans are no-ops here.
package kd.bos.trace;

public class Tracer {

    public static TraceSpan create(String type, String name) {
        return () -> { };
    }
}
