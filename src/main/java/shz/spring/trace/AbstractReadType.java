/*
 * Holds the input and output handed to an operation type, so that record implementations can read
 * them back through the getters. Both stay null until they are set.
 */
package shz.spring.trace;

public abstract class AbstractReadType<I, O> implements OperationType<I, O> {
    private I in;
    private O out;

    @Override
    public void setIn(I in) {
        this.in = in;
    }

    @Override
    public void setOut(O out) {
        this.out = out;
    }

    public I getIn() {
        return in;
    }

    public O getOut() {
        return out;
    }
}
