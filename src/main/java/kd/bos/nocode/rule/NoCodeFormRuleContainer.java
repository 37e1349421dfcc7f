/*
 * Runs the no-code rules of one form view. getRules loads the rules from the designer document
 * once and caches them for the life of the container. After data loads, form rules (type "0") run
 * on the head entity. After a field changes, rules that depend on it run, either directly or
 * through a referenced-bill table. A new entry row runs the business rules (type "1") that affect
 * fields of that entry. Every path goes through raise, which builds the execution context and
 * counts nesting depth.
 */
package kd.bos.nocode.rule;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntryType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.RowDataEntity;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.rule.RaiseEventSource;
import kd.bos.entity.rule.RaiseEventSource.RaiseEventType;
import kd.bos.entity.rule.RuleContainer;
import kd.bos.form.IFormView;
import kd.bos.form.rule.FormRuleExecuteContext;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.metadata.dao.MetadataDao;
import kd.bos.nocode.ext.property.NoCodeRefBillTableProp;
import kd.bos.nocode.utils.NcEntityTypeUtil;

/**
 * 无代码表单的规则容器。规则保存在表单设计文档的 "rules" 中，每条规则：
 * {"ruleType":"0"(表单规则)|"1"(业务规则), "preCondition": 文本或 JSON, "depFldKeys":"a,entry.b",
 * "affectFldKeys":"c", "trueActions":[{"actionType":"1","fieldName":"c"}]}。
 * 数据载入后执行表单规则；字段值改变后执行依赖该字段的规则。
 */
public class NoCodeFormRuleContainer extends RuleContainer {
    private static final Log logger = LogFactory.getLog(NoCodeFormRuleContainer.class);
    /**
     * When running a rule sets a field that raises another rule on this container, raise calls
     * nest. Each nested call adds one to depth, and once depth reaches 8 further rules are
     * skipped.
     */
    private static final int MAX_DEPTH = 8;

    private final IFormView view;
    /**
     * null until the first getRules call; after that the list is reused, so this container does
     * not see later edits to the design.
     */
    private List<NoCodeBR> rules;
    /**
     * Current nesting of raise. It is restored in a finally block, so a rule that throws still
     * leaves it balanced.
     */
    private int depth;

    public NoCodeFormRuleContainer(IFormView view) {
        this.view = view;
    }

    public List<NoCodeBR> getRules() {
        if (rules == null) {
            rules = new ArrayList<>();
            // Rules are read from the designer document of the id that NcEntityTypeUtil returns
            // for the view's entity.
            String formId = NcEntityTypeUtil.getRealBillEntityId(view.getEntityId());
            Map<String, Object> document = MetadataDao.loadDesignerMetadata(formId, RequestContext.get().getLang());
            Object saved = document == null ? null : document.get("rules");
            // A missing document, or a "rules" value that is not a list, gives an empty list. The
            // empty list is still cached, so there is no reload.
            for (Map<String, Object> item : saved instanceof List ? (List<Map<String, Object>>) saved : Collections.<Map<String, Object>>emptyList()) {
                NoCodeBR rule = new NoCodeBR();
                // String.valueOf turns a missing ruleType into "null", which is neither "0" nor
                // "1", so such a rule runs only on property changes.
                rule.setRuleType(String.valueOf(item.get("ruleType")));
                Object preCondition = item.get("preCondition");
                // A structured precondition is serialized back to JSON, so the rule always holds
                // it as text.
                rule.setPreCondition(preCondition == null || preCondition instanceof String ? (String) preCondition : SerializationUtils.toJsonString(preCondition));
                rule.setDepFldKeys((String) item.get("depFldKeys"));
                // Defaults to "" because the raise methods call contains, startsWith and split on
                // it without a null check. depFldKeys may stay null, because dependsOn tests for
                // blank.
                rule.setAffectFldKeys(item.get("affectFldKeys") == null ? "" : (String) item.get("affectFldKeys"));
                if (item.get("trueActions") instanceof List) {
                    rule.setTrueActions((List<Map<String, Object>>) item.get("trueActions"));
                }
                rules.add(rule);
            }
        }
        return rules;
    }

    /**
     * Form rules start from the control states the view caches on its first update.
     */
    @Override
    public void raiseDataLoaded() {
        if (view.getPageCache().get("currentStatus") == null) {
            view.updateView();
        }
        DynamicObject head = view.getModel().getDataEntity();
        for (NoCodeBR rule : getRules()) {
            if ("0".equals(rule.getRuleType())) {
                // The head is passed as row 0, and the Init source carries no property.
                raise(rule, new RaiseEventSource(RaiseEventType.Init, null), new RowDataEntity(0, head));
            }
        }
    }

    @Override
    public void raisePropertyChanged(IDataEntityProperty property, ChangeData changeData) {
        for (NoCodeBR rule : getRules()) {
            String affect = rule.getAffectFldKeys();
            // The rule runs once for the change when it depends on the field directly. It also
            // runs once when the dependency goes through a table and the affected key is a head
            // field (no "."). Otherwise a dependency through a table reruns the rule on every row
            // of the affected entry.
            if (dependsOn(rule, property, false) || !affect.contains(".") && dependsOn(rule, property, true)) {
                raise(rule, new RaiseEventSource(RaiseEventType.PropertyChanged, property), changeData);
            } else if (dependsOn(rule, property, true)) {
                // A table formula reached only through the table's reference resets each row.
                DynamicObjectCollection rows = view.getModel().getEntryEntity(affect.split("\\.")[0]);
                for (int i = 0; i < rows.size(); i++) {
                    raise(rule, new RaiseEventSource(RaiseEventType.ItemReset, property), new RowDataEntity(i, rows.get(i)));
                }
            }
        }
    }

    /**
     * A new row gets the formulas of its table computed.
     */
    @Override
    public void raiseEntryRowCreated(String entryKey, int rowIndex) {
        // rowIndex must be a valid index into the entry's rows.
        DynamicObject row = view.getModel().getEntryEntity(entryKey).get(rowIndex);
        for (NoCodeBR rule : getRules()) {
            // The dot in the prefix keeps entry "a" from matching an affected key such as "ab.x".
            if ("1".equals(rule.getRuleType()) && rule.getAffectFldKeys().startsWith(entryKey + ".")) {
                raise(rule, new RaiseEventSource(RaiseEventType.PropertyChanged, null), new RowDataEntity(rowIndex, row));
            }
        }
    }

    private void raise(NoCodeBR rule, RaiseEventSource source, RowDataEntity rowData) {
        // Past the limit the rule is skipped with only a warning; nothing is thrown.
        if (depth >= MAX_DEPTH) {
            logger.warn("rule depth exceeded on " + view.getEntityId() + ": " + rule.getDepFldKeys());
            return;
        }
        FormRuleExecuteContext context = new FormRuleExecuteContext(view);
        // The same row goes into both the event source and the context's data entities.
        source.getDataEntities().add(rowData);
        context.getRaiseEventSources().add(source);
        context.getDataEntities().add(rowData);
        // Depth rises only around execute, so any raise that happens inside a rule sees the nested
        // count.
        depth++;
        try {
            rule.execute(context);
        } finally {
            depth--;
        }
    }

    /**
     * A key depends on a field named by it, on its first segment ("ref.name" on ref), on an entry
     * field ("entry.qty" on qty of entry); viaTable asks for the reference behind a referenced-bill table.
     */
    private boolean dependsOn(NoCodeBR rule, IDataEntityProperty property, boolean viaTable) {
        // No keys or no property means no dependency, so that kind of rule never runs on a change.
        if (StringUtils.isBlank(rule.getDepFldKeys()) || property == null) {
            return false;
        }
        String name = property.getName();
        IDataModel model = view.getModel();
        for (String key : rule.getDepFldKeys().split(",")) {
            // Keys are trimmed, so "a, entry.qty" works. The first segment of "entry.qty" is
            // "entry".
            String first = key.trim().split("\\.")[0];
            if (!viaTable && (name.equalsIgnoreCase(first) || name.equalsIgnoreCase(key.trim()))) {
                return true;
            }
            // Changing qty inside entry matches the key "entry.qty" through its parent's name,
            // even though its own name is not the first segment.
            if (!viaTable && property.getParent() instanceof EntryType && key.trim().equalsIgnoreCase(property.getParent().getName() + "." + name)) {
                return true;
            }
            IDataEntityProperty table = model.getProperty(first);
            // Example: for key "reftab.x", where reftab is a referenced-bill table whose ref bill
            // key is "customer", a change to "customer" counts as a dependency through the table.
            if (viaTable && table instanceof NoCodeRefBillTableProp && name.equalsIgnoreCase(((NoCodeRefBillTableProp) table).getRefBillKey())) {
                return true;
            }
        }
        return false;
    }
}
