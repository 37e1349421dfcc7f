package kd.bos.entity.rule;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/** Stand-in for the platform's AbstractRule: a rule's pre-condition, dependent fields and actions, run by execute. */
public abstract class AbstractRule {
    private String preCondition;
    private String depFldKeys;
    private List<Map<String, Object>> trueActions = new ArrayList<>();

    public String getPreCondition() {
        return preCondition;
    }

    public void setPreCondition(String preCondition) {
        this.preCondition = preCondition;
    }

    public String getDepFldKeys() {
        return depFldKeys;
    }

    public void setDepFldKeys(String depFldKeys) {
        this.depFldKeys = depFldKeys;
    }

    public List<Map<String, Object>> getTrueActions() {
        return trueActions;
    }

    public void setTrueActions(List<Map<String, Object>> trueActions) {
        this.trueActions = trueActions;
    }

    public abstract void execute(RuleExecuteContext executeContext);
}
