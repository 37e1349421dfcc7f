/*
 * Resolves a service name to one shared instance of its implementation. The name is looked up in a
 * fixed table of class names, and on first use the class is created through its no-argument
 * constructor by reflection. Later calls for the same name return the cached object. A name
 * missing from the table throws KDBizException before any class is loaded.
 */
package kd.bos.nocode.servicehelper;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;

/**
 * 按服务名取得无代码服务的实现（每个实现一个实例）
 */
public class ServiceFactory {
    /**
     * Filled only in the static initializer and only read afterwards, so a plain HashMap is used.
     */
    private static final Map<String, String> SERVICES = new HashMap<>();
    /**
     * computeIfAbsent on a ConcurrentHashMap creates each instance at most once, even under
     * concurrent calls. Because one instance serves all callers, an implementation must cope with
     * concurrent use.
     */
    private static final Map<String, Object> INSTANCES = new ConcurrentHashMap<>();

    static {
        SERVICES.put("NoCodeDefValueCalculatorService", "kd.bos.nocode.mservice.impl.NoCodeDefValueCalculatorServiceImpl");
        SERVICES.put("NoCodeRuleService", "kd.bos.nocode.mservice.impl.NoCodeRuleServiceImpl");
        SERVICES.put("NoCodeRefBillTableService", "kd.bos.nocode.mservice.impl.NoCodeRefBillTableServiceImpl");
        SERVICES.put("NoCodeQingService", "kd.bos.nocode.mservice.impl.NoCodeQingServiceImpl");
        SERVICES.put("QueryRestApiService", "kd.bos.nocode.restapi.service.QueryRestApiServiceImpl");
        SERVICES.put("TreeQueryRestApiService", "kd.bos.nocode.restapi.service.TreeQueryRestApiServiceImpl");
        SERVICES.put("SubmitRestApiService", "kd.bos.nocode.restapi.service.SubmitRestApiServiceImpl");
        SERVICES.put("UnSubmitRestApiService", "kd.bos.nocode.restapi.service.UnSubmitRestApiServiceImpl");
        SERVICES.put("AuditRestApiService", "kd.bos.nocode.restapi.service.AuditRestApiServiceImpl");
        SERVICES.put("UnAuditRestApiService", "kd.bos.nocode.restapi.service.UnAuditRestApiServiceImpl");
        SERVICES.put("EnableRestApiService", "kd.bos.nocode.restapi.service.EnableRestApiServiceImpl");
        SERVICES.put("DisableRestApiService", "kd.bos.nocode.restapi.service.DisableRestApiServiceImpl");
        SERVICES.put("SvgDirectRestApiService", "kd.bos.nocode.restapi.service.SvgDirectRestApiServiceImpl");
        SERVICES.put("NoCodeDebugService", "kd.bos.nocode.mservice.NoCodeDebugService");
        SERVICES.put("NoCodeDesignMetadataService", "kd.bos.nocode.mservice.NoCodeDesignMetadataService");
        SERVICES.put("NoCodeWfDesignerService", "kd.bos.nocode.mservice.NoCodeWfDesignerService");
    }

    private ServiceFactory() {
    }

    public static Object getService(String serviceName) {
        // Only the names put in the static block resolve; any other name, including null, fails
        // here.
        String className = SERVICES.get(serviceName);
        if (className == null) {
            throw new KDBizException(ResManager.loadKDString("服务 %1$s 不存在", "ServiceFactory_0", "bos-nocode-core",
                    serviceName));
        }
        return INSTANCES.computeIfAbsent(serviceName, k -> {
            try {
                // getDeclaredConstructor needs a no-argument constructor. If the class is missing,
                // has no such constructor or the constructor cannot be accessed, the result is a
                // ReflectiveOperationException.
                return Class.forName(className).getDeclaredConstructor().newInstance();
            } catch (ReflectiveOperationException e) {
                // Because the mapping function throws, no entry is stored, so the next call for
                // the name tries to create the instance again.
                throw new KDBizException(ResManager.loadKDString("服务 %1$s 创建失败", "ServiceFactory_1",
                        "bos-nocode-core", serviceName), e);
            }
        });
    }
}
