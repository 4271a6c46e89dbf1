/*
 * Names the OperationType class that records a traced call.
 */
package shz.spring.trace;

public interface Trace<I, O> {
    Class<? extends OperationType<I, O>> type();
}
