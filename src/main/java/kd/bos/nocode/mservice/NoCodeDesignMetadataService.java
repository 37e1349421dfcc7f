/*
 * Builds a JSON description of the form designer's palette: the element types allowed for a model
 * type, each with its implementing class and settable properties, plus the fields of a target form
 * when one is given. A blank or "NoCodeModel" model type selects only the types whose names start
 * with "NoCode", and any other model type selects the rest. Each element entry comes from
 * NoCodeWfDesignerService.element, so both designers list properties by one rule.
 */
package kd.bos.nocode.mservice;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.metadata.dao.MetadataDao;
import kd.bos.metadata.dao.converter.FormMetadataConverter;
import kd.bos.metadata.entity.EntityItem;
import kd.bos.metadata.entity.commonfield.Field;
import kd.bos.metadata.form.FormMetadata;

/**
 * 表单设计器可用的元素（modelType 为 NoCodeModel 时是无代码元素，否则是平台元素）及目标表单的字段
 */
public class NoCodeDesignMetadataService {
    /**
     * Layout-side element types, looked up with entitySide false; the entity-side list below is
     * looked up with true.
     */
    private static final String[] FORM_TYPES = {"NoCodeBillFormAp", "NoCodeFieldAp", "NoCodeEntryAp",
            "NoCodeRefBillTableGridAp", "NoCodeGroupContainerAp", "FormAp", "FieldAp"};
    private static final String[] ENTITY_TYPES = {"NoCodeBillEntity", "NoCodeRefBillTable", "NoCodeTextField",
            "NoCodeDecimalField", "NoCodeDateTimeField", "NoCodeRefBillField", "NoCodeMulRefBillField",
            "NoCodeAttachmentUploadField", "NoCodeDateRangeField", "MainEntity", "EntryEntity", "TextField",
            "DecimalField", "DateField", "BasedataField", "PictureField"};

    /**
     * Keys appear in the JSON in insertion order: modelType, formmeta, entitymeta, then "fields"
     * only when targetFormId is not blank. A target form without designer metadata still gets an
     * empty "fields" list, and only entity items that are Field instances are listed, so entities
     * such as entries are left out.
     */
    public String getNoCodeDomainModel(String modelType, String targetFormId) {
        boolean noCode = StringUtils.isBlank(modelType) || "NoCodeModel".equals(modelType);
        Map<String, Object> model = new LinkedHashMap<>();
        model.put("modelType", noCode ? "NoCodeModel" : modelType);
        model.put("formmeta", elements(FORM_TYPES, false, noCode));
        model.put("entitymeta", elements(ENTITY_TYPES, true, noCode));
        if (StringUtils.isNotBlank(targetFormId)) {
            Map<String, Object> doc = MetadataDao.loadDesignerMetadata(targetFormId, RequestContext.get().getLang());
            List<Map<String, Object>> fields = new ArrayList<>();
            if (doc != null) {
                FormMetadata fm = (FormMetadata) new FormMetadataConverter().convertTo(doc);
                for (EntityItem<?> item : fm.getEntityMetadata().getItems()) {
                    if (item instanceof Field) {
                        Map<String, Object> field = new LinkedHashMap<>();
                        field.put("key", item.getKey());
                        field.put("type", item.getType());
                        field.put("name", item.getName() == null ? null : item.getName().toString());
                        fields.add(field);
                    }
                }
            }
            model.put("fields", fields);
        }
        return JSON.toJSONString(model);
    }

    private static List<Map<String, Object>> elements(String[] types, boolean entitySide, boolean noCode) {
        List<Map<String, Object>> elements = new ArrayList<>();
        for (String type : types) {
            // Comparing the prefix test with noCode splits each array in two: with noCode true
            // "NoCodeFieldAp" is kept and "FieldAp" dropped, and with noCode false the reverse.
            if (type.startsWith("NoCode") == noCode) {
                elements.add(NoCodeWfDesignerService.element(type, FormMetadataConverter.elementClass(type, entitySide)));
            }
        }
        return elements;
    }
}
