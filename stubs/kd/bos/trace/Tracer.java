// Stand-in for the host platform: starts the spans of a distributed trace.
package kd.bos.trace;

public class Tracer {
    public static TraceSpan create(String type, String name) {
        return new TraceSpan(type + "." + name);
    }
}
