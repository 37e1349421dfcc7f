package kd.bos.web;

/** Stand-in for the platform's web DispatchServiceHelper: calls a platform service (package kd.bos.service) by name. */
public class DispatchServiceHelper {
    private DispatchServiceHelper() {
    }

    public static Object invokeBOSServiceByAppId(String appId, String serviceName, String methodName, Object... args) {
        return kd.bos.servicehelper.DispatchServiceHelper.invokeService("kd.bos.service", appId, serviceName,
                methodName, args);
    }
}
