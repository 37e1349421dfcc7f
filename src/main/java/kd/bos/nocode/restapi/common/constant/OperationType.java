/*
 * Lists the operations a URL can name, each with its lowercase op code and a default display name
 * that is localised on demand.
 */
package kd.bos.nocode.restapi.common.constant;

import kd.bos.dataentity.resource.ResManager;

/**
 * URL 中的操作码与平台操作
 */
public enum OperationType {
    QUERY("query", "查询"),
    TREE_QUERY("treequery", "树形查询"),
    SAVE("save", "保存"),
    DELETE("delete", "删除"),
    SUBMIT("submit", "提交"),
    UNSUBMIT("unsubmit", "撤销"),
    AUDIT("audit", "审核"),
    UNAUDIT("unaudit", "反审核"),
    ENABLE("enable", "启用"),
    DISABLE("disable", "禁用"),
    APPENDENTRYROWS("appendentryrows", "子单据体追加"),
    DELETEENTRYROWS("deleteentryrows", "子单据体删除"),
    IMAGE("image", "图片"),
    ATTACHMENT("attachment", "附件"),
    BATCH("batch", "批量操作"),
    PRINT("print", "打印");

    private final String op;
    private final String name;

    OperationType(String op, String name) {
        this.op = op;
        this.name = name;
    }

    public String getOp() {
        return op;
    }

    public String getName() {
        // The stored name is only the default text; the resource key comes from the constant name,
        // e.g. AUDIT looks up OperationType_AUDIT, so renaming a constant changes its key.
        return ResManager.loadKDString(name, "OperationType_" + name(), "bos-nocode-core");
    }

    /** 按操作码（不区分大小写）或常量名查找，找不到时为 null */
    public static OperationType fromOp(String op) {
        for (OperationType t : values()) {
            // Either form matches, so "treequery", "TREE_QUERY" and "TreeQuery" all give
            // TREE_QUERY; null matches nothing and ends as null.
            if (t.op.equalsIgnoreCase(op) || t.name().equalsIgnoreCase(op)) {
                return t;
            }
        }
        return null;
    }
}
