/*
 * Thin wrappers over DispatchServiceHelper.invokeService. The first two overloads fix the factory
 * package to kd.bos.nocode.servicehelper; the third passes every part through unchanged.
 */
package kd.bos.nocode.servicehelper;

import kd.bos.nocode.restapi.api.params.RestApiParam;
import kd.bos.servicehelper.DispatchServiceHelper;

/**
 * 按服务名调用无代码服务
 */
public class DispatchApiServiceHelper {
    private static final String FACTORY_PACKAGE = "kd.bos.nocode.servicehelper";
    private static final String DEFAULT_APP_ID = "bos";

    private DispatchApiServiceHelper() {
    }

    /** 调用接口服务的 execute(param) */
    public static Object invokeApiService(String serviceName, RestApiParam param) {
        // The param's app number selects the app. When it is null, the call goes to "bos".
        String appId = param.getAppNumber() == null ? DEFAULT_APP_ID : param.getAppNumber();
        // The whole param is handed over as the argument of the service's "execute" method.
        return DispatchServiceHelper.invokeService(FACTORY_PACKAGE, appId, serviceName, "execute", param);
    }

    public static Object invokeApiService(String serviceName, String methodName, Object[] args) {
        // The app is always "bos", whatever the arguments.
        return DispatchServiceHelper.invokeService(FACTORY_PACKAGE, DEFAULT_APP_ID, serviceName, methodName, args);
    }

    public static Object invokeApiService(String factoryPackage, String appId, String serviceName, String methodName,
            Object[] args) {
        return DispatchServiceHelper.invokeService(factoryPackage, appId, serviceName, methodName, args);
    }
}
