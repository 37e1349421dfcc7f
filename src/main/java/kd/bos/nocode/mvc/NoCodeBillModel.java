/*
 * Bill data model that passes entity id, page id and service map to FormDataModel unchanged.
 */
package kd.bos.nocode.mvc;

import java.util.Map;

import kd.bos.mvc.form.FormDataModel;

/**
 * 零代码单据的数据模型：使用视图的服务（零代码默认值、规则容器）
 */
public class NoCodeBillModel extends FormDataModel {

    public NoCodeBillModel(String entityId, String pageId, Map<Class<?>, Object> services) {
        super(entityId, pageId, services);
    }
}
