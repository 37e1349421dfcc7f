package kd.bos.form;

import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.metadata.dao.MetadataDao;

/** Stand-in for the platform's FormMetadataCache: form settings read from the form's designer document. */
public class FormMetadataCache {
    public static FormConfig getFormConfig(String formId) {
        Map<String, Object> doc = MetadataDao.loadDesignerMetadata(formId, RequestContext.get().getLang());
        if (doc == null) {
            return null;
        }
        Map<String, Object> form = (Map<String, Object>) doc.get("formmeta");
        Object entityId = form == null ? null : form.get("EntityId");
        return new FormConfig(formId, entityId == null ? formId : entityId.toString());
    }
}
