package kd.bos.designer.dao;

import java.util.HashMap;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.exception.KDBizException;
import kd.bos.metadata.dao.MetadataDao;

/**
 * Stand-in for the platform's DesignerData: saves a new designer document (see MetadataDao for the format); a number
 * already taken is refused with the database's "Duplicate entry" error.
 */
public class DesignerData {
    public Map<String, Object> save(Map<String, Object> content) {
        Object id = content.get("id");
        if (id != null && MetadataDao.loadDesignerMetadata(id.toString(), RequestContext.get().getLang()) != null) {
            throw new KDBizException("Duplicate entry '" + id + "' for key 'PRIMARY'");
        }
        Map<String, Object> result = new HashMap<>();
        result.put("id", MetadataDao.saveDesignerMetadata(content));
        result.put("success", true);
        return result;
    }
}
