package kd.bos.service;

import kd.bos.exception.KDBizException;
import kd.bos.service.metadata.MetadataService;

/** Stand-in for the platform's ServiceFactory: the platform services by name or interface (here MetadataService). */
public class ServiceFactory {
    private static final MetadataService METADATA_SERVICE = new MetadataService();

    private ServiceFactory() {
    }

    public static Object getService(String serviceName) {
        if ("MetadataService".equals(serviceName)) {
            return METADATA_SERVICE;
        }
        throw new KDBizException("Service " + serviceName + " not found");
    }

    public static <T> T getService(Class<T> type) {
        return type.cast(getService(type.getSimpleName()));
    }
}
