/*
 * Receives a traced call's input and output, which the default setters discard, and then records
 * the call together with its failure, if any.
 */
package shz.spring.trace;

import org.slf4j.LoggerFactory;

import shz.PRException;

public interface OperationType<I, O> {
    default void setIn(I in) {
    }

    default void setOut(O out) {
    }

    void record(Trace<I, O> trace, PRException cause);

    default void log(Throwable t) {
        LoggerFactory.getLogger(getClass()).error("record failed", t);
    }
}
