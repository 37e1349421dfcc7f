/*
 * Single-method contract; its implementation hands both arguments to TableMetaUtils unchanged.
 */
package kd.bos.nocode.mservice;

import java.util.List;

/**
 * 关联表格服务：被关联表单修改后，同步引用它的表单中的表格字段。
 */
public interface NoCodeRefBillTableService {

    void updateTableMetas(List<String> formIds, String refFormId);
}
