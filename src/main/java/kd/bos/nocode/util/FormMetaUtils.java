/*
 * Creates a no-code or custom form model from request parameters and registers it in an app.
 * createModel builds the designer content either from a template through createFromTemplate or as
 * a blank model, stamps the form number into the form and entity metadata, and saves it. It then
 * writes the app, unit and form relation row and, when menu info is given, a menu through
 * MenuMetaUtils, all inside one transaction that is marked for rollback on any exception. The
 * outcome and errors go into the caller's RestApiSaveItemData, and template rules are copied only
 * after the transaction closes and only on success.
 */
package kd.bos.nocode.util;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.entity.OrmLocaleValue;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.designer.dao.DesignerData;
import kd.bos.entity.devportal.AppFunctionPacketElement;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.metadata.dao.MetadataDao;
import kd.bos.metadata.devportal.AppMetadata;
import kd.bos.metadata.entity.EntityMetadata;
import kd.bos.metadata.exception.ErrorInfo;
import kd.bos.metadata.form.FormMetadata;
import kd.bos.nocode.design.NoCodeDesignerData;
import kd.bos.nocode.mservice.NoCodeRuleService;
import kd.bos.nocode.restapi.api.result.RestApiSaveItemData;
import kd.bos.nocode.restapi.api.result.RestApiSaveRowErrorData;
import kd.bos.nocode.servicehelper.ServiceFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.devportal.AppMetaServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

import org.apache.commons.collections4.MapUtils;

/**
 * @Description 表单元数据工具类
 */
public class FormMetaUtils {
    private static final Log log = LogFactory.getLog(FormMetaUtils.class);

    protected static final String MODEL_TYPE = "modelType";
    protected static final String NAME = "name";
    protected static final String NUMBER = "number";

    private static final String ID = "id";
    private static final String ID_CAPITAL = "Id";
    private static final String ENTITY_ID = "EntityId";
    /**
     * Transaction name passed to TX.required in createModel, so the designer save, the relation
     * row and the menu save run under the same handle.
     */
    private static final String NO_CODE_DESIGNER_DATA_SERVICE = "nocode_DesignerDataService";

    private static final String SUCCESS = "success";
    private static final String ERRORS = "errors";
    private static final String BOS_DEVPORTAL_PLUGIN = "bos-devportal-plugin";
    private static final String DUPLICATEENTRY = "Duplicate entry";
    private static final String BIZ_APPID = "bizappid";

    private static final String TEMPLATEID = "templateId";

    private static final String BIZAPP = "bizapp";
    private static final String BIZUNIT = "bizunit";
    private static final String FORM = "form";

    private static final String FORM_META = "formmeta";
    private static final String ENTITY_META = "entitymeta";
    private static final String ITEMS = "Items";
    private static final String TABLE_NAME = "TableName";
    private static final String MENU_INFO = "menuInfo";


    /**
     * 创建一个表单模型，modelType为DynamicFormModel（自定义）或NoCodeModel
     *
     * @param parameters   包含表单模型创建信息的参数Map
     * @param saveItemData 用于存储保存结果的数据对象
     */
    public static void createModel(Map<String, Object> parameters, RestApiSaveItemData saveItemData) {
        // Parameter id carries the form number: it becomes the id of the content, of formmeta and
        // of entitymeta, and the suffix of the table name.
        String bizAppId = (String) parameters.get(BIZ_APPID);
        String number = (String) parameters.get(ID);
        // A missing custom flag means NoCodeModel. A non-Boolean value fails this cast before the
        // transaction opens, so that exception leaves createModel uncaught.
        boolean custom = (Boolean) parameters.getOrDefault("custom", Boolean.FALSE);
        if (custom) {
            parameters.put(MODEL_TYPE, "DynamicFormModel");
        } else {
            parameters.put(MODEL_TYPE, "NoCodeModel");
        }

        // Every catch below calls markRollback, so a failure anywhere, including in the relation
        // row or menu save, undoes the whole creation.
        try (TXHandle tx = TX.required(NO_CODE_DESIGNER_DATA_SERVICE);) {
            try {
                Map<String, Object> content = null;
                Map<String, Object> saveResult = null;
                NoCodeDesignerData designerData = new NoCodeDesignerData();

                boolean fromTemplate = false;
                if (parameters.get(TEMPLATEID) != null) {
                    // content is still null here, and createFromTemplate hands it back unchanged
                    // when no template config matches, which falls through to the blank model
                    // below.
                    content = createFromTemplate(parameters, content, designerData, bizAppId);
                    fromTemplate = true;
                }
                if (content == null) {
                    content = designerData.createBlankModel(parameters);
                }

                content.put(ID, number);

                // The form and the entity metadata are both keyed by the number so that the entity
                // binds to the form: formmeta gets Id and EntityId, and entitymeta gets Id.
                Map<String, Object> formMeta = (Map) content.get(FORM_META);
                formMeta.put(ID_CAPITAL, number);
                formMeta.put(ENTITY_ID, number);

                Map<String, Object> entityMeta = (Map) content.get(ENTITY_META);
                entityMeta.put(ID_CAPITAL, number);
                if (!custom) {
                    // Only NoCode models get a physical table name, set on the first entity item;
                    // for number abc it becomes t_nc_abc. Template content had its TableName
                    // removed in createFromTemplate, so it is set here instead.
                    List<Map<String, Object>> entityItems = (List<Map<String, Object>>) entityMeta.get(ITEMS);
                    Map<String, Object> noCodeBillEntity = entityItems.get(0);
                    noCodeBillEntity.put(TABLE_NAME, String.format("%s%s", "t_nc_", number));
                }

                // Template content is saved with the fromTemplate flag. The custom path saves
                // through DesignerData and keeps no result, so saveResult stays null and the check
                // below treats it as success.
                if (fromTemplate) {
                    content.put("fromTemplate", true);
                    saveResult = designerData.save(content, true, false);
                } else {
                    if (custom) {
                        DesignerData dataDesigner = new DesignerData();
                        dataDesigner.save(content);
                    } else {
                        saveResult = designerData.save(content, false, false);
                    }
                }

                // 保存成功，执行保存菜单方法
                if (saveResult == null || saveResult.get(SUCCESS) == null ||
                        !Boolean.FALSE.equals(saveResult.get(SUCCESS)) || saveResult.get(ERRORS) == null) {
                    // The check above counts as failure only when the result holds success equal
                    // to FALSE together with non-null errors; a null result or any other shape
                    // continues here.
                    String formId = (String) content.get(ID);
                    // 1.所有表单都要保存关系表
                    AppMetadata appMetadata = AppMetaServiceHelper.loadAppMetadataById(bizAppId, false);
                    // The app's first function packet is taken as the business unit; an app
                    // without packets throws here and the transaction is rolled back.
                    AppFunctionPacketElement appFunctionPacketElement = appMetadata.getAppFunctionPackets().get(0);
                    String bizUnitId = appFunctionPacketElement.getId();
                    DynamicObject dObject = BusinessDataServiceHelper.newDynamicObject("bos_devportal_unitrelform");
                    dObject.set(BIZAPP, bizAppId);
                    dObject.set(BIZUNIT, bizUnitId);
                    dObject.set(FORM, formId);
                    SaveServiceHelper.save(new DynamicObject[]{dObject});

                    // 2.有菜单信息时增加菜单
                    Map<String, Object> menuInfo = (Map<String, Object>) parameters.get(MENU_INFO);
                    // enabled is copied into the menu info only when the caller sent it, and
                    // MenuMetaUtils then uses it for the menu's visibility.
                    if (parameters.containsKey("enabled") && menuInfo != null) {
                        menuInfo.put("enabled", parameters.get("enabled"));
                    }
                    // 2.1 保存菜单
                    String name = (String) parameters.get(NAME);
                    if (MapUtils.isNotEmpty(menuInfo)) {
                        // custom makes MenuMetaUtils give the menu the custom menu type. A failing
                        // menu save throws RestApiException, which the generic catch turns into a
                        // row error with rollback.
                        menuInfo.put("custom", custom);
                        MenuMetaUtils.saveMenuInfo(name, formId, appMetadata, menuInfo);
                    }

                    // On success the id and the number are the same value, the form number from
                    // parameter id.
                    saveItemData.setId(formId);
                    saveItemData.setNumber(number);
                    saveItemData.setBillStatus(true);
                } else {
                    saveItemData.setBillStatus(false);
                    RestApiSaveRowErrorData restApiSaveRowErrorData = new RestApiSaveRowErrorData();
                    HashSet<String> msgs = new HashSet<>(1);
                    // Only the first error is reported, and errors must be an ArrayList of
                    // ErrorInfo for this cast to hold.
                    msgs.add(((ArrayList<ErrorInfo>) saveResult.get(ERRORS)).get(0).getError());
                    restApiSaveRowErrorData.setRowMsg(msgs);
                    saveItemData.getErrors().add(restApiSaveRowErrorData);
                    // 保存失败时不复制模板规则
                    return;
                }
            } catch (NullPointerException e) {
                // A NullPointerException, such as from a missing formmeta or entitymeta map or a
                // null bizappid on the template path, is reported with a fixed localized message
                // pointing to the log instead of its own text.
                log.warn(e);
                tx.markRollback();
                saveItemData.setBillStatus(false);
                String msg = ResManager.loadKDString("创建失败，请查看日志调用链", "FormMetaUtils_0", BOS_DEVPORTAL_PLUGIN);
                if (msg.contains(DUPLICATEENTRY)) {
                    msg = ResManager.loadKDString("该表单编码【", "FormMetaUtils_1", BOS_DEVPORTAL_PLUGIN) +
                            number +
                            ResManager.loadKDString("】已存在", "FormMetaUtils_3", BOS_DEVPORTAL_PLUGIN) + msg;
                }
                RestApiSaveRowErrorData restApiSaveRowErrorData = new RestApiSaveRowErrorData();
                HashSet<String> msgs = new HashSet<>(1);
                msgs.add(msg);
                restApiSaveRowErrorData.setRowMsg(msgs);
                saveItemData.getErrors().add(restApiSaveRowErrorData);
            } catch (Exception ex) {
                log.warn(ex);
                tx.markRollback();
                saveItemData.setBillStatus(false);
                String msg = ex.getMessage();
                // A duplicate-entry message from the database is prefixed with localized text
                // naming the number; for number abc the row message says form code 【abc】 already
                // exists, followed by the original message.
                if (msg != null && msg.contains(DUPLICATEENTRY)) {
                    msg = ResManager.loadKDString("该表单编码【", "FormMetaUtils_1", BOS_DEVPORTAL_PLUGIN) +
                            number +
                            ResManager.loadKDString("】已存在", "FormMetaUtils_3", BOS_DEVPORTAL_PLUGIN) + msg;
                }
                RestApiSaveRowErrorData restApiSaveRowErrorData = new RestApiSaveRowErrorData();
                HashSet<String> msgs = new HashSet<>(1);
                msgs.add(msg);
                restApiSaveRowErrorData.setRowMsg(msgs);
                saveItemData.getErrors().add(restApiSaveRowErrorData);
            }
        }
        // Runs after the transaction handle has closed, only for a form that was created.
        if (saveItemData.isBillStatus() && parameters.get(TEMPLATEID) != null) {
            Object templateid = parameters.get(TEMPLATEID);
            // The template is loaded again here. If it is no longer found, rules are simply not
            // copied and the form stays created.
            DynamicObject templateConfig = BusinessDataServiceHelper.loadSingle(templateid, "bos_nocode_templateconfig");
            if (templateConfig == null) {
                return;
            }
            String sourceFormId = templateConfig.getString("formid");
            NoCodeRuleService ruleService = ((NoCodeRuleService) ServiceFactory.getService("NoCodeRuleService"));
            // Rules of the template's source form are copied onto the new form, which is addressed
            // by its number.
            ruleService.copyRules(sourceFormId, number);
        }
    }

    /**
     * Builds designer content from the template's source form, renamed to the requested number and
     * name and moved to the target app. When no template config matches templateId it returns the
     * passed content unchanged, which lets the caller fall back to a blank model.
     */
    private static Map<String, Object> createFromTemplate(Map<String, Object> parameters, Map<String, Object> content, NoCodeDesignerData designerData, String bizAppId) {
        Object templateid = parameters.get(TEMPLATEID);
        DynamicObject templateConfig = BusinessDataServiceHelper.loadSingle(templateid, "bos_nocode_templateconfig");
        if (templateConfig != null) {
            String formid = templateConfig.getString("formid");
            // Designer metadata is loaded in the current request's language, and
            // generateTemplateMeta turns it into a FormMetadata for the new number.
            Map<String, Object> metadata = MetadataDao.loadDesignerMetadata(formid, RequestContext.get().getLang().toString());
            String number = (String) parameters.get(ID);
            FormMetadata formMeta = designerData.generateTemplateMeta(metadata, number);
            // The new form copies the template but is not marked as a template itself.
            formMeta.getEntityMetadata().getRootEntity().setTemplate(false);

            // 表单id
            String key = (String) parameters.get(ID);
            Object objName = parameters.get(NAME);
            LocaleString name = null;
            // name may arrive as a LocaleString, as an OrmLocaleValue copied language by language,
            // or as a plain string stored under zh_CN. Any other non-null type fails the String
            // cast and ends in createModel's generic catch.
            if (objName instanceof LocaleString) {
                name = (LocaleString) objName;
            } else if (objName instanceof OrmLocaleValue) {
                Map<String, String> localNameMap = new HashMap<>(16);
                for (String loId : ((OrmLocaleValue) objName).keySet()) {
                    localNameMap.put(loId, ((OrmLocaleValue) objName).get(loId));
                }
                name = LocaleString.fromMap(localNameMap);
            } else {
                name = new LocaleString("zh_CN", (String) objName);
            }
            formMeta.setKey(key);
            formMeta.setName(name);
            // 所属应用id
            setUpAppId(bizAppId, formMeta);

            // The design content is built in zh_CN, and its formmeta and entitymeta maps are the
            // ones createModel later stamps with the number.
            content = formMeta.buildDesignMeta("zh_CN");

            Map<String, Object> entityMetaMap = (Map<String, Object>) content.get("entitymeta");
            List<Map<String, Object>> entityItems = (List<Map<String, Object>>) entityMetaMap.get("Items");
            // The first item of both entitymeta and formmeta loses its TableName so that the
            // source form's table is not carried over; createModel then sets t_nc_ plus the number
            // for non-custom forms.
            Map<String, Object> noCodeBillEntity = entityItems.get(0);
            // 去除表名
            noCodeBillEntity.remove(TABLE_NAME);

            Map<String, Object> formMetaMap = (Map<String, Object>) content.get("formmeta");
            List<Map<String, Object>> formItems = (List<Map<String, Object>>) formMetaMap.get("Items");
            Map<String, Object> noCodeBillForm = formItems.get(0);
            // 去除表名
            noCodeBillForm.remove(TABLE_NAME);
        } else {
            // A missing template is only logged at debug level; no error reaches the caller from
            // here.
            log.debug("template:" + templateid + "not found");
        }
        return content;
    }

    /**
     * Moves the form and its entity metadata to bizAppId when it differs from the form's current
     * app. bizAppId must not be null, since equals is called on it.
     */
    private static void setUpAppId(String bizAppId, FormMetadata formMeta) {
        if (!bizAppId.equals(formMeta.getBizappId())) {
            formMeta.setBizappId(bizAppId);
            EntityMetadata entityMeta = formMeta.getEntityMetadata();
            entityMeta.setBizappId(bizAppId);
        }
    }
}
