// Stand-in of a neighbouring module: the application context that hands out service beans.
package kd.wtc.wtbs.common.helper;

import java.lang.reflect.Constructor;
import java.util.HashMap;
import java.util.Map;

public class WTCAppContextHelper {
    private static final Map<Class<?>, Object> BEANS = new HashMap<>();

    private WTCAppContextHelper() {
    }

    /** The one instance of the class, made with its no-argument constructor on first request. */
    public static synchronized <T> T getBean(Class<T> beanClass) {
        Object bean = BEANS.get(beanClass);
        if (bean == null) {
            try {
                Constructor<T> constructor = beanClass.getDeclaredConstructor();
                constructor.setAccessible(true);
                bean = constructor.newInstance();
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException("Cannot create bean " + beanClass.getName(), e);
            }
            Object known = BEANS.putIfAbsent(beanClass, bean);
            bean = known == null ? bean : known;
        }
        return beanClass.cast(bean);
    }

    /** Beans are kept by class; the name only labels the bean. */
    public static <T> T getBean(String beanName, Class<T> beanClass) {
        return getBean(beanClass);
    }

    /** The WTC parameters, project settings included. */
    public static WTCParam getWTCParamWithProjectCompat() {
        return WTCParam.get();
    }
}
