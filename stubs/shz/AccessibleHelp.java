// Stand-in for the maker's core library.
package shz;

import java.lang.reflect.Method;
import java.lang.reflect.Type;
import java.lang.reflect.TypeVariable;

import org.springframework.beans.BeanUtils;
import org.springframework.core.ResolvableType;

public final class AccessibleHelp {
    public static Class<?> getParameterizedType(Class<?> c, Class<?> parent, String name) {
        TypeVariable<?>[] variables = parent.getTypeParameters();
        for (int i = 0; i < variables.length; i++)
            if (variables[i].getName().equals(name)) return ResolvableType.forClass(c).as(parent).resolveGeneric(i);
        return null;
    }

    public static <T> T newObject(Class<T> cls) {
        return BeanUtils.instantiateClass(cls);
    }

    public static Method getMethod(Class<?> cls, String name, Class<?>... parameterTypes) throws NoSuchMethodException {
        return cls.getMethod(name, parameterTypes);
    }

    public static Class<?> typeToClass(Type type) {
        return type instanceof Class ? (Class<?>) type : null;
    }

    public static boolean isCommon(Class<?> cls) {
        return BeanUtils.isSimpleValueType(cls);
    }
}
