// Stand-in for the maker's core library.
package shz;

import java.lang.reflect.InvocationTargetException;

public class PRException extends RuntimeException {
    public PRException(Throwable cause) {
        super(cause);
    }

    public static PRException of(Throwable t) {
        if (t instanceof InvocationTargetException) t = ((InvocationTargetException) t).getTargetException();
        return t instanceof PRException ? (PRException) t : new PRException(t);
    }
}
