/*
 * Keeps a default text, a resource ID and a system type, and passes all three to
 * ResManager.loadKDString on every call, so the text follows the current language at call time.
 */
package kd.bos.nocode.constant;

import kd.bos.dataentity.resource.ResManager;

/**
 * 枚举的多语言名称：按当前语言加载资源文本
 */
public class MultiLangEnumBridge {
    private final String description;
    private final String resourceID;
    private final String systemType;

    public MultiLangEnumBridge(String description, String resourceID, String systemType) {
        this.description = description;
        this.resourceID = resourceID;
        this.systemType = systemType;
    }

    public String loadKDString() {
        return ResManager.loadKDString(description, resourceID, systemType);
    }
}
