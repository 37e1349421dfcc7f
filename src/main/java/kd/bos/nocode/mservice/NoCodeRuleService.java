package kd.bos.nocode.mservice;

/**
 * 无代码表单规则服务。
 */
public interface NoCodeRuleService {

    /**
     * Copies every rule of the source form to the target form, which gets new rule ids.
     */
    void copyRules(String sourceFormId, String targetFormId);
}
