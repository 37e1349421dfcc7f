package kd.bos.mvc.bill;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

import kd.bos.bill.BillOperationStatus;
import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.IFormView;
import kd.bos.form.MessageTypes;
import kd.bos.form.control.Control;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.operate.formop.NewEntry;
import kd.bos.metadata.dao.MetadataDao;
import kd.bos.metadata.dao.converter.FormMetadataConverter;
import kd.bos.metadata.form.ControlAp;
import kd.bos.metadata.form.FormMetadata;
import kd.bos.mvc.form.FormDataModel;

/**
 * Stand-in for the platform's BillView: the page of an open bill form. It holds the show parameter,
 * page cache, services, data model, status and the actions recorded for the client (notifications,
 * messages, control states, refreshed values), and runs the form's operations on the model's data.
 */
public class BillView implements IFormView {
    private static final Map<String, IFormView> VIEWS = new ConcurrentHashMap<>();
    protected Map<Class<?>, Object> services = new HashMap<>();
    private final Map<String, String> pageCache = new HashMap<>();
    private final Map<String, Control> controls = new HashMap<>();
    private final List<Map<String, Object>> clientActions = new ArrayList<>();
    private FormShowParameter formShowParameter;
    private FormDataModel model;
    private OperationStatus status = OperationStatus.ADDNEW;
    private BillOperationStatus billStatus = BillOperationStatus.ADDNEW;

    /** Binds the view to its show parameter and page, and creates its services. */
    public void initialize(FormShowParameter parameter) {
        this.formShowParameter = parameter;
        if (StringUtils.isBlank(parameter.getPageId())) {
            parameter.setPageId(UUID.randomUUID().toString().replace("-", ""));
        }
        VIEWS.put(parameter.getPageId(), this);
        initiService();
    }

    /** Creates the model, loads the bill of the show parameter's key (or new data) and refreshes the view. */
    public void loadData() {
        model = createDataModel();
        Object pkId = formShowParameter instanceof BillShowParameter ? ((BillShowParameter) formShowParameter).getPkId() : null;
        if (pkId == null || StringUtils.isBlank(pkId.toString())) {
            model.createNewData();
            setStatus(OperationStatus.ADDNEW);
        } else {
            model.load(pkId);
            setStatus(formShowParameter.getStatus() == OperationStatus.VIEW ? OperationStatus.VIEW : OperationStatus.EDIT);
        }
        updateView();
    }

    /** Removes the page from the open pages. */
    public void close() {
        VIEWS.remove(getPageId());
    }

    protected void initiService() {
        IClientViewProxy proxy = (name, param) -> {
            Map<String, Object> action = new LinkedHashMap<>();
            action.put("action", name);
            action.put("param", param);
            clientActions.add(action);
        };
        addService(IClientViewProxy.class, proxy);
    }

    public void addService(Class<?> type, Object service) {
        services.put(type, service);
    }

    @Override
    public <T> T getService(Class<T> type) {
        return type.cast(services.get(type));
    }

    protected FormDataModel createDataModel() {
        return new FormDataModel(getEntityId(), getPageId(), services);
    }

    /** The actions sent to the client so far, oldest first. */
    public List<Map<String, Object>> getClientActions() {
        return clientActions;
    }

    private void addAction(String name, Object param) {
        getService(IClientViewProxy.class).addAction(name, param);
    }

    @Override
    public String getPageId() {
        return formShowParameter.getPageId();
    }

    @Override
    public String getFormId() {
        return formShowParameter.getFormId();
    }

    @Override
    public String getEntityId() {
        return formShowParameter.getFormId();
    }

    @Override
    public IDataModel getModel() {
        return model;
    }

    @Override
    public Map<String, String> getPageCache() {
        return pageCache;
    }

    @Override
    public FormShowParameter getFormShowParameter() {
        return formShowParameter;
    }

    @Override
    public IFormView getParentView() {
        String parentPageId = formShowParameter.getParentPageId();
        return parentPageId == null ? null : VIEWS.get(parentPageId);
    }

    @Override
    public OperationStatus getStatus() {
        return status;
    }

    @Override
    public void setStatus(OperationStatus value) {
        this.status = value;
        formShowParameter.setStatus(value);
    }

    public BillOperationStatus getBillStatus() {
        return billStatus;
    }

    public void setBillStatus(BillOperationStatus billStatus) {
        this.billStatus = billStatus;
        if (formShowParameter instanceof BillShowParameter) {
            ((BillShowParameter) formShowParameter).setBillStatus(billStatus);
        }
    }

    /**
     * The runtime control of a key: the own control class named by the designer item's _Type_ without an
     * "Ap" suffix (package kd.bos.nocode.ext.form.control) when there is one, else a plain Control.
     */
    @Override
    public Control getControl(String key) {
        return controls.computeIfAbsent(key, k -> {
            Control control = new Control();
            String apType = null;
            for (ControlAp<?> ap : loadFormMetadata().getItems()) {
                if (k.equalsIgnoreCase(ap.getKey())) {
                    apType = String.valueOf(ap.getType()).replaceAll("Ap$", "");
                }
            }
            if (apType != null) {
                try {
                    Object c = Class.forName("kd.bos.nocode.ext.form.control." + apType).getDeclaredConstructor().newInstance();
                    if (c instanceof Control) {
                        control = (Control) c;
                    }
                } catch (ReflectiveOperationException | LinkageError e) {
                    // no own runtime control for this element
                }
            }
            control.setKey(k);
            control.setView(this);
            return control;
        });
    }

    private FormMetadata loadFormMetadata() {
        Map<String, Object> designerMetadata = MetadataDao.loadDesignerMetadata(getFormId(), RequestContext.get().getLang());
        return (FormMetadata) new FormMetadataConverter().convertTo(designerMetadata);
    }

    /** Sends the values of all fields to the client. */
    @Override
    public void updateView() {
        if (model != null && model.getDataEntity() != null) {
            addAction("updateView", toMap(model.getDataEntity()));
        }
    }

    /** Sends the value of one field, or the rows of one entry, to the client. */
    @Override
    public void updateView(String key) {
        if (model == null || model.getDataEntity() == null || model.getProperty(key) == null) {
            return;
        }
        Map<String, Object> value = new LinkedHashMap<>();
        Object v = model.getValue(key);
        value.put(key, v instanceof DynamicObjectCollection ? toRows((DynamicObjectCollection) v) : plain(v));
        addAction("updateView", value);
    }

    private static Map<String, Object> toMap(DynamicObject obj) {
        Map<String, Object> map = new LinkedHashMap<>();
        for (IDataEntityProperty p : obj.getDataEntityType().getProperties()) {
            Object v = obj.get(p.getName());
            map.put(p.getName(), v instanceof DynamicObjectCollection ? toRows((DynamicObjectCollection) v) : plain(v));
        }
        return map;
    }

    private static List<Map<String, Object>> toRows(DynamicObjectCollection rows) {
        return rows.stream().map(BillView::toMap).collect(Collectors.toList());
    }

    private static Object plain(Object v) {
        return v instanceof DynamicObject ? ((DynamicObject) v).getPkValue() : v;
    }

    /** The operation of a key, built from the entity's operation metadata (type, name, parameter). */
    protected FormOperate getOperation(String operationKey) {
        Map<String, Object> meta = EntityMetadataCache.getDataEntityOperate(getEntityId(), operationKey);
        String type = meta == null || meta.get("type") == null ? operationKey : meta.get("type").toString();
        FormOperate operate = "newentry".equalsIgnoreCase(type) ? new NewEntry() : new FormOperate();
        operate.setView(this);
        operate.setOperateKey(operationKey);
        operate.setType(type);
        Object name = meta == null ? null : meta.get("name");
        if (name instanceof Map) {
            Map<?, ?> names = (Map<?, ?>) name;
            Object text = names.get(RequestContext.get().getLang());
            name = text != null ? text : names.get("zh_CN");
        }
        operate.setOperateName(new LocaleString(name == null ? operationKey : name.toString()));
        Object parameter = meta == null ? null : meta.get("parameter");
        if (parameter instanceof String && StringUtils.isNotBlank(parameter)) {
            parameter = SerializationUtils.fromJsonString((String) parameter, Map.class);
        }
        if (parameter instanceof Map) {
            ((Map<?, ?>) parameter).forEach((k, v) -> operate.getParameter().put(k.toString(), v));
        }
        return operate;
    }

    @Override
    public OperationResult invokeOperation(String operationKey, OperateOption option) {
        return getOperation(operationKey).invokeOperation(option);
    }

    /** A success shows its message; a failure shows its errors (or its message) as an error notification. */
    @Override
    public void showOperationResult(OperationResult operationResult, String operateName) {
        if (operationResult.isSuccess()) {
            if (StringUtils.isNotBlank(operationResult.getMessage())) {
                showSuccessNotification(operationResult.getMessage(), 2000);
            }
            return;
        }
        String errors = operationResult.getAllErrorOrValidateInfo().stream().map(IOperateInfo::getMessage)
                .filter(StringUtils::isNotBlank).collect(Collectors.joining("\n"));
        showErrorNotification(StringUtils.isNotBlank(errors) ? errors : operationResult.getMessage());
    }

    @Override
    public void showErrorNotification(String message) {
        addAction("showErrorNotification", message);
    }

    /**
     * The duration argument is ignored in this stub and only the message is recorded as a client
     * action, whereas the platform's view keeps the tip on screen for that many milliseconds.
     */
    public void showTipNotification(String message, int duration) {
        addAction("showTipNotification", message);
    }

    /**
     * As with the tip, this stub ignores the duration and records only the message, while the
     * platform's view shows the success notification for that many milliseconds.
     */
    public void showSuccessNotification(String message, int duration) {
        addAction("showSuccessNotification", message);
    }

    public void showMessage(String message, String detail, MessageTypes type) {
        Map<String, Object> box = new LinkedHashMap<>();
        box.put("message", message);
        box.put("detail", detail);
        box.put("type", type.name());
        addAction("showMessage", box);
    }
}
