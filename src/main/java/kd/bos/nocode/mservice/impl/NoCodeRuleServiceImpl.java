/*
 * Copies rules between forms' designer documents, both loaded in the request's language; nothing
 * happens unless both exist and the source holds a "rules" list. Each rule is copied through a
 * JSON round trip, so the copies share no objects with the source document, and a rule that
 * carries an "id" gets a fresh one while others keep their content. The target's rules are then
 * replaced wholesale and saved.
 */
package kd.bos.nocode.mservice.impl;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;

import kd.bos.context.RequestContext;
import kd.bos.metadata.dao.MetadataDao;
import kd.bos.nocode.mservice.NoCodeRuleService;
import kd.bos.nocode.utils.FormMetaUtil;

/**
 * 规则保存在表单设计文档的 "rules" 中；复制时目标表单的规则被替换为源表单规则的副本。
 */
public class NoCodeRuleServiceImpl implements NoCodeRuleService {
    private static final String RULES = "rules";

    @Override
    public void copyRules(String sourceFormId, String targetFormId) {
        String lang = RequestContext.get().getLang();
        Map<String, Object> source = MetadataDao.loadDesignerMetadata(sourceFormId, lang);
        Map<String, Object> target = MetadataDao.loadDesignerMetadata(targetFormId, lang);
        if (source == null || target == null || !(source.get(RULES) instanceof List)) {
            return;
        }
        List<Map<String, Object>> rules = new ArrayList<>();
        for (Object rule : (List<?>) source.get(RULES)) {
            Map<String, Object> copy = JSON.parseObject(JSON.toJSONString(rule));
            if (copy.containsKey("id")) {
                copy.put("id", FormMetaUtil.genIdUrlFriendly());
            }
            rules.add(copy);
        }
        target.put(RULES, rules);
        MetadataDao.saveDesignerMetadata(target);
    }
}
