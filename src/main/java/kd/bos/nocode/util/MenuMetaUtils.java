/*
 * Creates or updates app menu entries inside an AppMetadata from loosely typed row maps.
 * executeSave turns each row into an AppMenuElement, resolving the linked form through
 * parseFormIdAndNumber, the parent through parseParentId and the order through parseSeq. It
 * appends new elements to the app's menu list without persisting them, so changes live only in the
 * passed AppMetadata. saveMenuInfo wraps a single insert around executeSave and then saves the
 * whole AppMetadata, turning any row or save failure into a RestApiException.
 */
package kd.bos.nocode.util;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.devportal.AppMenuElement;
import kd.bos.metadata.devportal.AppMetadata;
import kd.bos.nocode.ext.util.FormMetadataUtils;
import kd.bos.nocode.restapi.api.result.RestApiSaveItemData;
import kd.bos.nocode.restapi.api.result.RestApiSaveRowErrorData;
import kd.bos.nocode.restapi.common.exception.RestApiException;
import kd.bos.nocode.restapi.common.util.Pair;
import kd.bos.nocode.restapi.common.util.StringUtil;
import kd.bos.nocode.utils.FormMetaUtil;
import kd.bos.servicehelper.devportal.AppMetaServiceHelper;

import org.apache.commons.collections4.MapUtils;

/**
* @Description 菜单元数据工具类
*
*/
public class MenuMetaUtils {

    private static final String KEY_SUCCESS = "success";
    private static final String MESSAGE = "message";
    private static final String PROP_NAME = "name";
    private static final String PROP_FORMID = "formId";
    private static final String PROP_FORMNUMBER = "formNumber";
    private static final String PROP_PARENTID = "parentId";
    private static final String PROP_SEQ = "seq";

    /**
     * Adds one menu for a form, persists the app and returns the new menu id. menuInfo is changed
     * in place: formId and name are overwritten with the arguments, so the menu is named after the
     * form.
     */
    public static String saveMenuInfo(String formName, String formId, AppMetadata appMetadata, Map<String, Object> menuInfo) {
        if (MapUtils.isEmpty(menuInfo)) {
            throw new RestApiException( ResManager.loadKDString("菜单信息不能为空","MenuMetaUtils_0","bos-nocode-core"));
        }
        menuInfo.put(PROP_FORMID, formId);
        menuInfo.put(PROP_NAME, formName);
        List<Map<String, Object>> sourceList = new ArrayList(1);
        sourceList.add(menuInfo);

        // With a single row, executeSave yields exactly one result, whether the row succeeds or
        // fails.
        RestApiSaveItemData saveMenuItemData = executeSave(sourceList, true, appMetadata).get(0);
        if (Objects.isNull(saveMenuItemData)) {
            throw new RestApiException( ResManager.loadKDString("保存菜单异常","MenuMetaUtils_1","bos-nocode-core"));
        }
        if (!saveMenuItemData.isBillStatus()) {
            // The row messages of all errors are joined with commas into one exception message.
            String errMsg = saveMenuItemData.getErrors().stream().flatMap((e) -> {
                return e.getRowMsg().stream();
            }).collect(Collectors.joining(","));
            throw new RestApiException( ResManager.loadKDString("保存菜单异常: ","MenuMetaUtils_2","bos-nocode-core") + errMsg);
        }
        Map<String, Object> saveMenuResult = AppMetaServiceHelper.save(appMetadata);
        // An empty result map counts as success. Otherwise success is read as a boolean string,
        // and a false value raises the returned message.
        if (saveMenuResult.size() > 0 && !Boolean.parseBoolean(saveMenuResult.get(KEY_SUCCESS).toString())) {
            throw new RestApiException(saveMenuResult.get(MESSAGE).toString());
        }
        return saveMenuItemData.getId();
    }



    /**
     * Builds or updates one menu element per row and adds a new one to appMetadata's menu list
     * without saving. Row errors are caught and recorded per row. The exception is an invalid parent,
     * which ends the whole batch: later rows get no result, so the list can be shorter than the
     * input.
     */
    public static List<RestApiSaveItemData> executeSave(List<Map<String, Object>> sourceDatas, boolean isInsert, AppMetadata appMetadata) {
        List<RestApiSaveItemData> results = new ArrayList(sourceDatas.size());
        String id = null;
        int len = sourceDatas.size();

        for(int i = 0; i < len; ++i) {
            RestApiSaveItemData apiSaveData = new RestApiSaveItemData();
            Map<String, Object> dataMap = sourceDatas.get(i);
            try {
                // Names longer than 50 characters are cut to 47 plus three dots, so a 60-character
                // name becomes exactly 50 characters.
                String propName = StringUtil.cleanXSSParam((String)dataMap.get(PROP_NAME));
                propName = propName.length()>50?(propName.substring(0, 47)+"..."):propName;
                LocaleString name = new LocaleString(propName);
                Pair<String, String> idAndNumber = parseFormIdAndNumber(dataMap);
                String formId = idAndNumber.getKey();
                String formNumber = idAndNumber.getValue();
                AppMenuElement appMenuElement = null;

                if (isInsert) {
                    appMenuElement = new AppMenuElement();
                    // A new menu uses one generated id as both its id and its number. It starts
                    // visible and takes its visibility from enabled when that is present.
                    id = FormMetaUtil.genIdUrlFriendly();
                    appMenuElement.setId(id);
                    appMenuElement.setVisible(Boolean.TRUE.toString());
                    Boolean enabled = (Boolean)dataMap.get("enabled");
                    if (Objects.nonNull(enabled)) {
                        appMenuElement.setVisible(enabled.toString());
                    }
                    appMenuElement.setNumber(id);
                    // custom is set by FormMetaUtils for custom-model forms and gives menu type
                    // custom; otherwise the element's default type stays.
                    boolean custom = (Boolean) dataMap.getOrDefault("custom", Boolean.FALSE);
                    if (custom) {
                        appMenuElement.setMenuType("custom");
                    }
                } else {
                    // Updates look the element up by the row's id. An unknown id leaves it null,
                    // and the row then fails with the exception caught below.
                    id = (String)dataMap.get("id");
                    appMenuElement = appMetadata.getMapMenus().get(id);
                }

                // On update, a changed name, compared ignoring case with the current locale value,
                // is also written to the linked form, provided a form with that number exists.
                if (!isInsert && !propName.equalsIgnoreCase(appMenuElement.getName().getLocaleValue()) && FormMetadataUtils.existByFormNumber(formNumber)) {
                    FormMetadataUtils.setFormName(formId, name, appMenuElement.getMenuType());
                }

                // Caption, name and description all get the same truncated name.
                appMenuElement.setFormNumber(formNumber);
                appMenuElement.setFormId(formId);
                appMenuElement.setParameter(getParameter(dataMap));
                appMenuElement.setCaption(name);
                appMenuElement.setName(name);
                appMenuElement.setDescription(name);
                // The parent is resolved after the element has already been modified. An
                // unresolvable parent returns at once, so earlier rows keep their changes and any
                // new elements already appended stay in the app's menu list.
                String parentId = parseParentId(dataMap, isInsert, appMetadata);
                if (parentId == null) {
                    apiSaveData.setBillStatus(false);
                    RestApiSaveRowErrorData rowError = new RestApiSaveRowErrorData();
                    HashSet<String> msg = new HashSet(1);
                    msg.add( ResManager.loadKDString("parentId有误:","MenuMetaUtils_3","bos-nocode-core") + parentId);
                    rowError.setRowMsg(msg);
                    apiSaveData.getErrors().add(rowError);
                    results.add(apiSaveData);
                    return results;
                }

                // seq is computed from the row's raw parentId, not from the resolved parent.
                Short seq = parseSeq(dataMap, isInsert, appMetadata);
                appMenuElement.setParentId(parentId);
                appMenuElement.setSeq(seq);
                // Only new elements are appended; updates are applied to the element fetched from
                // getMapMenus.
                if (isInsert) {
                    appMetadata.getAppMenus().add(appMenuElement);
                }
                apiSaveData.setId(id);
                apiSaveData.setBillStatus(true);
            } catch (Exception e) {
                // Any other failure, such as a failed cast or a seq out of short range, is
                // recorded on this row only and the loop continues.
                apiSaveData.addError(e);
                apiSaveData.setBillStatus(false);
            }

            results.add(apiSaveData);
        }

        return results;
    }

    /**
     * Only an image entry is kept, serialized as a JSON object with key image; without one the
     * parameter is an empty string.
     */
    private static String getParameter(Map<String, Object> dataMap) {
        String image = "image";
        if (dataMap.containsKey(image)) {
            Map<String, Object> paramMap = new HashMap(1);
            paramMap.put(image, dataMap.get(image));
            return SerializationUtils.toJsonString(paramMap);
        } else {
            return "";
        }
    }

    /**
     * Fills in whichever of form id and number is missing. Both given: used as is. Both blank: an
     * empty pair, meaning a menu without a form. Only the number given: its id is looked up, and
     * if none is found the value is taken as an id and its number is looked up instead. Only the
     * id given: the mirror of that.
     */
    private static Pair<String, String> parseFormIdAndNumber(Map<String, Object> dataMap) {
        String formId = (String)dataMap.get(PROP_FORMID);
        String formNumber = (String)dataMap.get(PROP_FORMNUMBER);
        if (StringUtils.isNotBlank(formId) && StringUtils.isNotBlank(formNumber)) {
            return new Pair(formId, formNumber);
        } else if (StringUtils.isBlank(formId) && StringUtils.isBlank(formNumber)) {
            return new Pair("", "");
        } else if (StringUtils.isBlank(formId)) {
            formId = FormMetaUtil.getFormIdByNumber(formNumber);
            if (StringUtils.isBlank(formId)) {
                formId = formNumber;
                formNumber = FormMetaUtil.getFormNumberById(formId);
                return new Pair(formId, formNumber);
            } else {
                return new Pair(formId, formNumber);
            }
        } else if (StringUtils.isBlank(formNumber)) {
            formNumber = FormMetaUtil.getFormNumberById(formId);
            if (StringUtils.isBlank(formNumber)) {
                formNumber = formId;
                formId = FormMetaUtil.getFormIdByNumber(formNumber);
                return new Pair(formId, formNumber);
            } else {
                return new Pair(formId, formNumber);
            }
        } else {
            return new Pair("", "");
        }
    }

    /**
     * Returns the row's parent, or null when it cannot be resolved. A blank parentId means the app
     * root (the AppMetadata id) on insert, and the existing element's parent on update. A given
     * parentId is accepted if it equals the app's bizappId ignoring case or names an existing
     * menu.
     */
    private static String parseParentId(Map<String, Object> dataMap, boolean isInsert, AppMetadata appMetadata) {
        String parentId = (String)dataMap.get(PROP_PARENTID);
        if (StringUtils.isBlank(parentId) && isInsert) {
            return appMetadata.getId();
        } else if (StringUtils.isBlank(parentId) && !isInsert) {
            String id = (String)dataMap.get("id");
            AppMenuElement appMenuElement = appMetadata.getMapMenus().get(id);
            return appMenuElement == null ? null : appMenuElement.getParentId();
        } else {
            AppMenuElement parentAppMenuElement = appMetadata.getMapMenus().get(parentId);
            if (parentId.equalsIgnoreCase(appMetadata.getBizappId())) {
                return parentId;
            } else {
                return parentAppMenuElement == null ? null : parentId;
            }
        }
    }

    /**
     * An explicit seq must be an Integer within short range. Otherwise an insert gets the next
     * number after the highest seq among its siblings, where a blank parentId means siblings under
     * the app root. Example: siblings with seq 1, 3 and 4 give 5, and no siblings give 1. A
     * maximum of 32767 gives 32768, which Short.parseShort rejects.
     */
    private static Short parseSeq(Map<String, Object> dataMap, boolean isInsert, AppMetadata appMetadata) {
        String parentId = (String)dataMap.get(PROP_PARENTID);
        if (dataMap.containsKey(PROP_SEQ) && dataMap.get(PROP_SEQ) != null) {
            Integer seq = (Integer)dataMap.get(PROP_SEQ);
            return Short.parseShort(seq.toString());
        } else if (isInsert) {
            Set<Short> seqs;
            if (StringUtils.isBlank(parentId)) {
                seqs = appMetadata.getAppMenus().stream().filter((m) -> {
                    return appMetadata.getId().equalsIgnoreCase(m.getParentId());
                }).map(AppMenuElement::getSeq).collect(Collectors.toSet());
                Short maxSeq = seqs.isEmpty() ? 0 : Collections.max(seqs);
                int iSeq = maxSeq.shortValue() + 1;
                return Short.parseShort(Integer.toString(iSeq));
            } else {
                seqs = appMetadata.getAppMenus().stream().filter((m) -> {
                    return parentId.equalsIgnoreCase(m.getParentId());
                }).map(AppMenuElement::getSeq).collect(Collectors.toSet());
                Short maxSeq = seqs.isEmpty() ? 0 : Collections.max(seqs);
                int iSeq = maxSeq.shortValue() + 1;
                return Short.parseShort(Integer.toString(iSeq));
            }
        } else {
            // On update the seq is kept unless the row names a different parent, ignoring case; in
            // that case the element goes after the last sibling under that parent.
            String id = (String)dataMap.get("id");
            AppMenuElement appMenuElement = appMetadata.getMapMenus().get(id);
            if (StringUtils.isNotBlank(parentId) && !parentId.equalsIgnoreCase(appMenuElement.getParentId())) {
                Set<Short> seqs = appMetadata.getAppMenus().stream().filter((m) -> {
                    return parentId.equalsIgnoreCase(m.getParentId());
                }).map(AppMenuElement::getSeq).collect(Collectors.toSet());
                Short maxSeq = seqs.isEmpty() ? 0 : Collections.max(seqs);
                int iSeq = maxSeq.shortValue() + 1;
                return Short.parseShort(Integer.toString(iSeq));
            } else {
                return appMenuElement.getSeq();
            }
        }
    }

}
