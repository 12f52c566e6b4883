// Stand-in for the platform's service dispatch: a service of another application is the replacement class
// kd.bos.servicehelper.apps.<appId>.<serviceName> in stubs/; any other is this module's, found through its ServiceFactory.
package kd.bos.servicehelper;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import kd.mpscmm.msplan.mservice.ServiceFactory;

public class DispatchServiceHelper {

    /**
     * cloudId is ignored, and the service is found from appId and serviceName alone. The platform
     * routes the call by cloud and app.
     */
    public static Object invokeBizService(String cloudId, String appId, String serviceName, String methodName, Object... params) {
        return invoke(service(appId, serviceName), methodName, params);
    }

    /**
     * factoryPrefix is ignored here. Lookup is the same as in invokeBizService.
     */
    public static Object invokeService(String factoryPrefix, String appId, String serviceName, String methodName, Object... params) {
        return invoke(service(appId, serviceName), methodName, params);
    }

    public static Object service(String appId, String serviceName) {
        try {
            return Class.forName("kd.bos.servicehelper.apps." + appId + "." + serviceName).getDeclaredConstructor().newInstance();
        } catch (ClassNotFoundException e) {
            return ServiceFactory.getService(serviceName);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The public method of that name whose parameters take the arguments. */
    public static Method method(Class<?> clazz, String methodName, Object[] params) {
        for (Method m : clazz.getMethods()) {
            if (m.getName().equals(methodName) && m.getParameterCount() == params.length) {
                Class<?>[] types = m.getParameterTypes();
                boolean fits = true;
                for (int i = 0; i < types.length && fits; i++) {
                    fits = params[i] == null ? !types[i].isPrimitive() : wrap(types[i]).isInstance(params[i]);
                }
                if (fits) {
                    return m;
                }
            }
        }
        throw new IllegalArgumentException("no method " + clazz.getName() + "." + methodName + " for the arguments");
    }

    private static Object invoke(Object service, String methodName, Object[] params) {
        Object[] args = params == null ? new Object[0] : params;
        try {
            return method(service.getClass(), methodName, args).invoke(service, args);
        } catch (InvocationTargetException e) {
            throw e.getCause() instanceof RuntimeException ? (RuntimeException) e.getCause() : new IllegalStateException(e.getCause());
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }

    private static Class<?> wrap(Class<?> type) {
        if (!type.isPrimitive()) {
            return type;
        }
        return type == int.class ? Integer.class : type == long.class ? Long.class : type == boolean.class ? Boolean.class
                : type == double.class ? Double.class : type == float.class ? Float.class : type == short.class ? Short.class
                : type == byte.class ? Byte.class : Character.class;
    }
}
