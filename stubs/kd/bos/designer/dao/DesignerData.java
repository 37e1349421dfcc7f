package kd.bos.designer.dao;

import java.util.HashMap;
import java.util.Map;

import kd.bos.metadata.dao.MetadataDao;

/** Stand-in for the platform's DesignerData: saves a designer document (see MetadataDao for the format). */
public class DesignerData {
    public Map<String, Object> save(Map<String, Object> content) {
        Map<String, Object> result = new HashMap<>();
        result.put("id", MetadataDao.saveDesignerMetadata(content));
        result.put("success", true);
        return result;
    }
}
