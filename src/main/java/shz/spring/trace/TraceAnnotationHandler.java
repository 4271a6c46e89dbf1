/*
 * Ties an annotation type to the Trace it produces and holds the current OperationType per thread.
 * A value that is not removed stays on that thread for whatever runs on it next.
 */
package shz.spring.trace;

import java.lang.annotation.Annotation;

public abstract class TraceAnnotationHandler<A extends Annotation> {
    private final ThreadLocal<OperationType<?, ?>> type = new ThreadLocal<>();

    public abstract Class<A> annotationType();

    public abstract Trace<?, ?> trace(A annotation);

    public void setType(OperationType<?, ?> operationType) {
        type.set(operationType);
    }

    public OperationType<?, ?> getType() {
        return type.get();
    }

    public void remove() {
        type.remove();
    }
}
