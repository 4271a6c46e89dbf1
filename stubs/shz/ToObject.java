// Stand-in for the maker's core library.
package shz;

import java.util.Map;

import org.springframework.beans.BeanUtils;
import org.springframework.beans.DirectFieldAccessor;
import org.springframework.core.convert.support.DefaultConversionService;

public final class ToObject {
    public static <T> T parse(Object o, Class<T> cls) {
        return DefaultConversionService.getSharedInstance().convert(o, cls);
    }

    public static <T> T copyProperty(Map<String, ?> map, Class<T> cls) {
        T t = BeanUtils.instantiateClass(cls);
        DirectFieldAccessor accessor = new DirectFieldAccessor(t);
        accessor.setConversionService(DefaultConversionService.getSharedInstance());
        map.forEach((k, v) -> {
            if (accessor.isWritableProperty(k)) accessor.setPropertyValue(k, v);
        });
        return t;
    }
}
