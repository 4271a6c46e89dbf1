// Stand-in for the maker's core library.
package shz;

import org.springframework.util.ObjectUtils;

public final class Validator {
    public static boolean isEmpty(Object o) {
        return ObjectUtils.isEmpty(o);
    }
}
