package kd.bos.entity.rule;

import java.util.ArrayList;
import java.util.List;

/** Stand-in for the platform's RuleExecuteContext: the events that raised a rule and the data rows it runs on. */
public class RuleExecuteContext {
    private final List<RaiseEventSource> raiseEventSources = new ArrayList<>();
    private final List<Object> dataEntities = new ArrayList<>();

    public List<RaiseEventSource> getRaiseEventSources() {
        return raiseEventSources;
    }

    public List<Object> getDataEntities() {
        return dataEntities;
    }
}
