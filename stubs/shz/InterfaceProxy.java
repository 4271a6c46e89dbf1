// Stand-in for the maker's core library.
package shz;

import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.function.Function;

public final class InterfaceProxy {
    public record Call(Method getMethod, Object[] getArgs) {
    }

    public static <S> S getProxy(Class<S> cls, Function<Call, Object> function) {
        return cls.cast(Proxy.newProxyInstance(cls.getClassLoader(), new Class<?>[]{cls},
                (proxy, method, args) -> function.apply(new Call(method, args))));
    }
}
