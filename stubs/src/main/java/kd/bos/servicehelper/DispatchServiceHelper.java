// Stand-in for the platform: calls a service of another app; the service is the stand-in class
// kd.bos.stub.service.<serviceName>, and each call (cloud, app, service, method, params) is recorded.
package kd.bos.servicehelper;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

public class DispatchServiceHelper {

    private static final List<Object[]> CALLS = new ArrayList<>();

    public static Object invokeBizService(String cloudId, String appId, String serviceName, String methodName, Object... params) {
        synchronized (CALLS) {
            CALLS.add(new Object[] {cloudId, appId, serviceName, methodName, params});
        }
        try {
            Class<?> service = Class.forName("kd.bos.stub.service." + serviceName);
            for (Method method : service.getMethods()) {
                if (method.getName().equals(methodName) && method.getParameterCount() == params.length) {
                    return method.invoke(service.getDeclaredConstructor().newInstance(), params);
                }
            }
            throw new IllegalStateException("no method " + methodName + " in service " + serviceName);
        } catch (InvocationTargetException e) {
            throw e.getCause() instanceof RuntimeException ? (RuntimeException) e.getCause() : new IllegalStateException(e.getCause());
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("no service " + cloudId + "/" + appId + "/" + serviceName, e);
        }
    }

    /** Stand-in internals: the calls made so far, {cloud, app, service, method, params}. */
    public static List<Object[]> calls() {
        synchronized (CALLS) {
            return new ArrayList<>(CALLS);
        }
    }
}
