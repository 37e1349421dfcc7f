/*
 * Base for the relation-form default-value executors. load queries the target form using the
 * configs map: it combines the filters that NoCodeDefValueCalculatorService builds from
 * filterInfos with an id-in filter on the given keys, takes its ordering from sortInfos and its
 * row limit from top, and runs the query through BusinessDataServiceHelper. tryParseNumberId lets
 * subclasses turn key strings into Long values where they parse.
 */
package kd.bos.nocode.rule;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.trace.EntityTraceSpan;
import kd.bos.dataentity.trace.EntityTracer;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.nocode.mservice.NoCodeDefValueCalculatorService;
import kd.bos.nocode.servicehelper.ServiceFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * 默认值填充关联表单--加载关联单据数据
 */
public class RelationFormExecutor {

    protected DynamicObject[] load(Map<String, Object> configs, IDataModel model, String target, Set<Object> pks,
        String selectField) {

        try (EntityTraceSpan span = EntityTracer.create("RelationFormExecutor", "load")) {

            // "top" must be a String when present. It defaults to a single row, and a non-numeric
            // value throws, which load reports and turns into null.
            String top = (String)configs.getOrDefault("top", "1");
            int topCount = Integer.parseInt(top);

            @SuppressWarnings("unchecked")
            List<Map<String, Object>> filterInfos =
                (List<Map<String, Object>>)configs.getOrDefault("filterInfos", Collections.emptyList());
            NoCodeDefValueCalculatorService service =
                (NoCodeDefValueCalculatorService)ServiceFactory.getService("NoCodeDefValueCalculatorService");
            // parseExpression gets the model and the filterInfos list before getFilters turns that
            // list into query filters for the target form.
            service.parseExpression(filterInfos, model);
            QFilter[] filters = service.getFilters(filterInfos, target);
            List<QFilter> filterList = new ArrayList<>(Arrays.asList(filters));
            // Restricts the query to the caller's keys on top of the configured filters.
            QFilter filter = new QFilter("id", "in", pks);
            filterList.add(filter);

            @SuppressWarnings("unchecked")
            List<Map<String, Object>> sortInfos =
                (List<Map<String, Object>>)configs.getOrDefault("sortInfos", Collections.emptyList());
            StringBuilder orderByBuilder = new StringBuilder();
            String orderBy = "";
            if (sortInfos != null) {
                // Only entries with a non-blank number and a non-null isAsc count. For example,
                // createtime/false then billno/true give "createtime desc,billno asc".
                for (Map<String, Object> map : sortInfos) {
                    String number = (String)map.get("number");
                    Boolean isAsc = (Boolean)map.get("isAsc");
                    if (StringUtils.isNotBlank(number) && isAsc != null) {
                        String sortType = isAsc.booleanValue() ? "asc" : "desc";
                        orderByBuilder.append(number).append(" ").append(sortType).append(",");
                    }
                }
                orderBy = StringUtils.removeEnd(orderByBuilder.toString(), ",");
            }
            // With no usable sort entries, the newest records by id come first.
            if (StringUtils.isBlank(orderBy)) {
                orderBy = "id desc";
            }

            span.addLocaleTag("formId", target);
            span.addLocaleTag("selectField", selectField);

            DynamicObject[] cols = BusinessDataServiceHelper.load(target, selectField, filterList.toArray(new QFilter[0]),
                orderBy, topCount);
            span.addLocaleTag("dataEntities", cols);
            return cols;

        } catch (Exception ex) {
            // Any failure is reported through a fresh span, and the caller receives null instead
            // of records.
            try (EntityTraceSpan span = EntityTracer.create("RelationFormExecutor", "load")) {
                span.throwException(ex);
            }
            return null;
        }
    }

    /**
     * "123" gives 123L, while "abc" or "12a" is returned unchanged as a String.
     */
    protected Object tryParseNumberId(String input) {
        try {
            return Long.parseLong(input);
        } catch (Exception ex) {
            return input;
        }
    }

}
