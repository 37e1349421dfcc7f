/*
 * Holds the triggerProcess text of a user-input workflow node, exposed through one plain getter
 * and setter.
 */
package kd.bos.nocode.ext.metadata.wf.nodes;

/**
 * 流程中的用户填写节点：提交后按逗号分隔的流程模型 id 触发流程
 */
public class NoCodeWfNodeUserInput {

    private String triggerProcess;

    public String getTriggerProcess() {
        return triggerProcess;
    }

    public void setTriggerProcess(String triggerProcess) {
        this.triggerProcess = triggerProcess;
    }
}
