/*
 * Count aggregate function: it counts how many of the referenced records still exist in the
 * referenced form. It accepts a field of any type, provided the form and the field exist.
 */
package kd.bos.nocode.func;

import kd.bos.entity.MainEntityType;
import kd.bos.entity.formula.ExpressionContext;
import kd.bos.entity.function.BOSUDFunction;
import kd.bos.nocode.utils.NcEntityTypeUtil;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 计数函数 count：引用记录的条数
 */
public class CountFunc extends AggregateFuncBase {

    /**
     * No-argument constructor. A function bound to an expression context comes from getInstance.
     */
    public CountFunc() {
    }

    public CountFunc(ExpressionContext expContext) {
        this.expContext = expContext;
    }

    /**
     * A new instance is made for each expression context, so the context is never shared.
     */
    @Override
    public BOSUDFunction getInstance(ExpressionContext expContext) {
        return new CountFunc(expContext);
    }

    @Override
    public String getName() {
        return AggregateFuncEnum.count.getCode();
    }

    @Override
    protected Object calc(String billEntityId, String propKey, String mulRefBillValue) {
        // Ids parsed from the multi-reference value are queried in the real bill entity. The
        // result is the number of rows found, so ids of records that no longer exist are not
        // counted.
        QFilter[] filters = {new QFilter("id", "in", getPkIds(mulRefBillValue, NcEntityTypeUtil.getDataEntityType(billEntityId)))};
        return QueryServiceHelper.query(NcEntityTypeUtil.getRealBillEntityNumber(billEntityId), "id", filters, null).size();
    }

    /**
     * 计数不限字段类型：只检查表单与字段是否存在
     */
    @Override
    protected String checkPropKey(String billEntityId, String propKey) {
        MainEntityType dt = NcEntityTypeUtil.getDataEntityType(billEntityId);
        // Returns null when the form and the field exist. Otherwise it returns whatever the base
        // check gives.
        return dt != null && dt.findProperty(propKey) != null ? null : super.checkPropKey(billEntityId, propKey);
    }

    @Override
    protected Object calc(Object[] objects) {
        // A null array counts as 0.
        return objects == null ? 0 : objects.length;
    }
}
