package kd.bos.nocode.mservice;

import java.util.List;
import java.util.Map;

import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.rule.RaiseEventSource;
import kd.bos.orm.query.QFilter;

/**
 * 默认值与规则的过滤条件计算。过滤条件每项为 {"fieldName":字段, "compareType":比较方式 id,
 * "value":[值或 {"fieldValue":值或 "${model.字段}"}]}。
 */
public interface NoCodeDefValueCalculatorService {

    /**
     * The conditions as a formula on the form's fields, true when all of them hold; blank for no
     * conditions.
     */
    String getFilterInfo(List<Map<String, Object>> filterInfos, String formId);

    /**
     * The record a query-form rule finds, as target field to value; null when none is found.
     */
    Map<String, Object> getQueryFormRecord(String expression, RaiseEventSource source, IDataModel model);

    /**
     * Replaces each "${model.key}" value by the model's value of the key.
     */
    void parseExpression(List<Map<String, Object>> filterInfos, IDataModel model);

    QFilter[] getFilters(List<Map<String, Object>> filterInfos, String formId);
}
