/*
 * Groups workflow constants as nested enums. Each FireTypeEnum constant carries the string code
 * returned by getCode, while ExpressionCtxType constants carry no code.
 */
package kd.bos.nocode.constant;

/**
 * 零代码工作流常量
 */
public class WfConsts {

    /**
     * 流程触发方式：新增提交、修改提交、新增和修改提交
     */
    public enum FireTypeEnum {
        NEWSUBMIT("newSubmit"), EDITSUBMIT("editSubmit"), NEWANDEDITSUBMIT("newAndEditSubmit");

        private final String code;

        FireTypeEnum(String code) {
            this.code = code;
        }

        public String getCode() {
            return code;
        }
    }

    /**
     * 表达式上下文类型：默认或消息通知
     */
    public enum ExpressionCtxType {
        DEFAULT, NOTIFY
    }
}
