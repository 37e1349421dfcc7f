/*
 * Property of a reference to another form, which getBillEntityId names; loadRefBillObjects fetches
 * the referenced records by key.
 */
package kd.bos.nocode.property;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.MainEntityType;
import kd.bos.nocode.utils.NcEntityTypeUtil;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * 引用单据属性：单选和多选关联表单
 */
public interface INoCodeRefBillProp extends IDataEntityProperty {
    String getBillEntityId();

    /**
     * Loads the referenced records of a comma-joined key list with the given fields.
     */
    default DynamicObject[] loadRefBillObjects(String pks, String fields) {
        MainEntityType dt = NcEntityTypeUtil.getDataEntityType(getBillEntityId());
        List<Object> ids = new ArrayList<>();
        // Blank pieces are skipped, so "1,,2" gives two ids, each converted to the form's key
        // type; with no ids or no form type an empty array returns without a query.
        for (String pk : pks.split(",")) {
            if (StringUtils.isNotBlank(pk)) {
                ids.add(NcEntityTypeUtil.convertPKValueType(dt, pk));
            }
        }
        if (dt == null || ids.isEmpty()) {
            return new DynamicObject[0];
        }
        // id is always selected; blank fields or "id" select only id, while "name" selects
        // "id,name".
        String select = StringUtils.isBlank(fields) || "id".equals(fields) ? "id" : "id," + fields;
        return BusinessDataServiceHelper.load(NcEntityTypeUtil.getRealBillEntityNumber(getBillEntityId()), select,
                new QFilter[]{new QFilter("id", "in", ids)});
    }
}
