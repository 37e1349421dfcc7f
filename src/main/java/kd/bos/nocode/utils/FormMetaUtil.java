package kd.bos.nocode.utils;

import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicComplexProperty;
import kd.bos.entity.devportal.AppFunctionPacketElement;
import kd.bos.metadata.dao.MetadataDao;
import kd.bos.metadata.devportal.AppMetadata;
import kd.bos.servicehelper.DBServiceHelper;

public class FormMetaUtil {

    /**
     * A new unique id made of digits and upper-case letters only, so it can stand in a URL unescaped.
     */
    public static String genIdUrlFriendly() {
        return Long.toString(DBServiceHelper.genGlobalLongId(), 36).toUpperCase();
    }

    /**
     * Builds the metadata of a new app from its bos_devportal_bizapp row: same id, number and name, the row's other
     * values kept as app info, and one function packet named after the app.
     */
    public static AppMetadata createNewAppMeta(DynamicObject app) {
        AppMetadata meta = new AppMetadata();
        meta.setId(app.getString("id"));
        meta.setNumber(app.getString("number"));
        meta.setName(app.getLocaleString("name"));
        for (IDataEntityProperty p : app.getDynamicObjectType().getProperties()) {
            if (!(p instanceof DynamicCollectionProperty) && !(p instanceof DynamicComplexProperty)) {
                meta.getAppInfo().put(p.getName(), app.get(p));
            }
        }
        AppFunctionPacketElement packet = new AppFunctionPacketElement();
        packet.setId(genIdUrlFriendly());
        packet.setNumber(meta.getNumber());
        packet.setName(meta.getName());
        meta.getAppFunctionPackets().add(packet);
        return meta;
    }

    /**
     * Forms are saved under their number, so a number names its own form id; null when no such form exists.
     */
    public static String getFormIdByNumber(String number) {
        Map<String, Object> doc = MetadataDao.loadDesignerMetadata(number, RequestContext.get().getLang());
        return doc == null ? null : number;
    }

    /**
     * The form's number (its formmeta Key, else its id); null when no such form exists.
     */
    public static String getFormNumberById(String formId) {
        Map<String, Object> doc = MetadataDao.loadDesignerMetadata(formId, RequestContext.get().getLang());
        if (doc == null) {
            return null;
        }
        Object key = doc.get("formmeta") instanceof Map ? ((Map<String, Object>) doc.get("formmeta")).get("Key") : null;
        return key == null ? formId : key.toString();
    }
}
