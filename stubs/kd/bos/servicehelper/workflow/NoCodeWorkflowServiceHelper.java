package kd.bos.servicehelper.workflow;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

/** Stand-in for the platform's NoCodeWorkflowServiceHelper: records each process it is asked to start. */
public class NoCodeWorkflowServiceHelper {
    private static final Log logger = LogFactory.getLog(NoCodeWorkflowServiceHelper.class);
    private static final List<Map<String, Object>> STARTED = new ArrayList<>();

    /** Starts the processes of a bill's form that are set to fire on the given trigger mode. */
    public static void tryTriggerProcessByTriggerMode(String entityNumber, String businessKey, String triggerMode) {
        record("entityNumber", entityNumber, businessKey, triggerMode);
    }

    /** Starts the process of a model id on a bill. */
    public static void tryTriggerProcess(Long modelId, String businessKey, String operation) {
        record("modelId", modelId, businessKey, operation);
    }

    private static void record(String by, Object target, String businessKey, String trigger) {
        Map<String, Object> start = new LinkedHashMap<>();
        start.put(by, target);
        start.put("businessKey", businessKey);
        start.put("trigger", trigger);
        logger.info("process start requested: " + start);
        synchronized (STARTED) {
            STARTED.add(start);
        }
    }

    /** The process starts asked for so far, oldest first. */
    public static List<Map<String, Object>> getStartedProcesses() {
        synchronized (STARTED) {
            return new ArrayList<>(STARTED);
        }
    }
}
