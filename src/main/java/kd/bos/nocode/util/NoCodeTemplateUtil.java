/*
 * Stores and queries no-code template configurations for forms and whole apps, along with the user
 * and org visibility lists attached to them. saveFormTemplate and saveAppTemplate stamp a type
 * onto the config map and pass it to saveTemplate. saveTemplate either loads an existing record by
 * id or builds a new one, copies cleaned fields onto it, then writes the record and its visibility
 * rows in a fresh transaction. New form templates are also linked into the first function packet
 * of their app. Visibility lookups fill a caller-supplied set with user matches first, then with
 * org matches that skip ids already present. Other helpers block edits to template apps, find or
 * create the hidden app that holds form templates, and bump a usage counter.
 */
package kd.bos.nocode.util;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.devportal.AppFunctionPacketElement;
import kd.bos.isv.ISVService;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.metadata.devportal.AppMetadata;
import kd.bos.nocode.constant.TemplateTypeEnum;
import kd.bos.nocode.restapi.api.params.RestApiParam;
import kd.bos.nocode.restapi.common.exception.RestApiException;
import kd.bos.nocode.restapi.common.util.StringUtil;
import kd.bos.nocode.utils.FormMetaUtil;
import kd.bos.nocode.utils.NcAppVersionUtil;
import kd.bos.nocode.utils.NcEntityTypeUtil;
import kd.bos.nocode.utils.NoCodePermHelper;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DBServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.devportal.AppMetaServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.bos.util.StringUtils;

public class NoCodeTemplateUtil {
    public static final String PROP_TYPE = "type";
    /**
     * These codes come from TemplateTypeEnum and are both written to the record's type property
     * and compared against it after saving.
     */
    public static final String TYPE_FORM = TemplateTypeEnum.FORM.getCode();
    public static final String TYPE_APP = TemplateTypeEnum.APP.getCode();
    private static final String PROP_ID = "id";
    private final static String PROP_APPID = "appid";
    private final static String PROP_FORMID = "formid";
    private static final String PROP_NAME = "name";
    private static final String PROP_DESC = "desc";
    private static final String PROP_NUMBER = "number";
    private static final String PROP_IMAGE = "image";
    private static final String PROP_ICON = "icon";
    private static final String PROP_TAG = "tag";
    private final static String PROP_ORG = "org";
    private static final String PROP_DOMAINS = "domains";
    private final static String PROP_TRADES = "trades";

    private static final Log log = LogFactory.getLog(NoCodeTemplateUtil.class);

    /**
     * Requires platform-manage permission. It then adds to the nested templateConfig map, in
     * place, the app id taken from bizappid, the form id taken from the content's own id, and the
     * form type.
     */
    public static void saveFormTemplate(Map<String,Object> content){
        NoCodePermHelper.verifyPlatManage();
        Map<String,Object> config = (Map<String, Object>) content.get("templateConfig");
        config.put(PROP_APPID, content.get("bizappid"));
        config.put(PROP_FORMID, content.get("id"));
        config.put(PROP_TYPE, TYPE_FORM);
        saveTemplate(config);
    }

    /**
     * Tags the caller's map as an app template in place before saving it.
     */
    public static void saveAppTemplate(Map<String,Object> dataMap){
        dataMap.put(PROP_TYPE, TYPE_APP);
        saveTemplate(dataMap);
    }

    /**
     * The presence of an id key decides between update and insert. With an id, the record must
     * already exist or a RestApiException is thrown, and only name, desc, domains, trades, image,
     * icon, tag and visibility change. Without an id, a new record gets a generated id plus
     * source, app, form, creator, creation time, type and org, and these fields are set only at
     * creation.
     */
    public static void saveTemplate(Map<String,Object> config){

        DynamicObject dao;
        boolean add = false;
        if(config.containsKey(PROP_ID)){
            Object id = config.get(PROP_ID);
            dao = BusinessDataServiceHelper.loadSingle(id, "bos_nocode_templateconfig");
            if(dao == null){
                throw new RestApiException("template id: "+id+" not found");
            }
        }else{
            add = true;
            dao = BusinessDataServiceHelper.newDynamicObject("bos_nocode_templateconfig");
            dao.set(PROP_ID, DBServiceHelper.genGlobalLongId());
            dao.set("sourceid", config.get("sourceId"));
            dao.set(PROP_APPID, config.get(PROP_APPID));
            dao.set(PROP_FORMID, config.get(PROP_FORMID));
            dao.set("createdate", System.currentTimeMillis());
            dao.set("creator", RequestContext.get().getCurrUserId());
            dao.set(PROP_TYPE, config.get(PROP_TYPE));
            // The IERP user gets a fixed localized org label. Any other user gets the localized
            // name of the root org unit, loaded from cache.
            if (RequestContext.get().getUserName().equals("IERP")) {
                dao.set("org", ResManager.loadKDString("星云官方", "NoCodeTemplateUtil_0", "bos-nocode-core"));
            }else {
                long org = OrgUnitServiceHelper.getRootOrgId();
                DynamicObject bosOrg = BusinessDataServiceHelper.loadSingleFromCache(org,"bos_org");
                dao.set(PROP_ORG,bosOrg.getLocaleString("name").toString());
            }
        }

        // 名字
        String name = StringUtil.cleanXSSParam((String)config.get(PROP_NAME));
        // A name must be present in config, since it is cast and cleaned directly. Names longer
        // than 50 characters keep 47 characters and gain an ellipsis, so a 60-character name is
        // stored as exactly 50.
        if(name.length() > 50){
            name = name.substring(0, 47) + "...";
        }

        // 模板描述
        String desc = (String)config.get(PROP_DESC);
        // An empty or null description is stored as given. Otherwise it is cleaned and capped the
        // same way, keeping 497 characters plus the ellipsis for 500.
        if(StringUtils.isNotEmpty(desc)) {
            desc = StringUtil.cleanXSSParam(desc);
            if (desc.length() > 500) {
                desc = desc.substring(0, 497) + "...";
            }
        }
        dao.set(PROP_NAME, name);
        dao.set(PROP_DESC, desc);
        // Domains and trades are replaced wholesale only when their key is present. An empty list
        // clears them, and an absent key leaves the stored rows untouched. Each entry becomes a
        // row that references base data by id.
        if(config.containsKey(PROP_DOMAINS)) {
            DynamicObjectCollection domains = dao.getDynamicObjectCollection(PROP_DOMAINS);
            domains.clear();
            for (String domain : (Iterable<String>)config.get(PROP_DOMAINS)) {
                DynamicObject td = new DynamicObject(domains.getDynamicObjectType());
                td.set("fbasedataid_id", domain);
                domains.add(td);
            }
        }
        if(config.containsKey(PROP_TRADES)) {
            DynamicObjectCollection trades = dao.getDynamicObjectCollection(PROP_TRADES);
            trades.clear();
            for (String trade : (Iterable<String>)config.get(PROP_TRADES)) {
                DynamicObject td = new DynamicObject(trades.getDynamicObjectType());
                td.set("fbasedataid_id", trade);
                trades.add(td);
            }
        }
        if(config.containsKey(PROP_IMAGE)) {
            dao.set(PROP_IMAGE, config.get(PROP_IMAGE));
        }
        if(config.containsKey(PROP_ICON)) {
            dao.set(PROP_ICON, config.get(PROP_ICON));
        }

        if(config.containsKey(PROP_TAG)) {
            dao.set(PROP_TAG, config.get(PROP_TAG));
        }

        // These sets stay empty when users or orgs are absent, and saveNoCodeTemplate then deletes
        // all existing visibility rows for the template. Ids may arrive as numbers or strings,
        // since both pass through String.valueOf and then Long.parseLong. Duplicates collapse in
        // the set.
        Set<Long> oids = new HashSet<>();
        Set<Long> uids = new HashSet<>();
        if (config.containsKey("users")){
            List<Map<String,Object>> users = (List<Map<String,Object>>)config.get("users");
            uids = users.stream().map(u->String.valueOf(u.get("id"))).map(Long::parseLong).collect(Collectors.toSet());
        }
        if(config.containsKey("orgs")) {
            List<Map<String,Object>> orgs = (List<Map<String,Object>>)config.get("orgs");
            oids = orgs.stream().map(u->String.valueOf(u.get("id"))).map(Long::parseLong).collect(Collectors.toSet());
        }
        saveNoCodeTemplate(dao,uids,oids);

        // 创建表单模板时将新表单加入导航组
        if(add && TYPE_FORM.equals(dao.getString("type"))){
            try (TXHandle h = TX.requiresNew()) {
                try {
                    DynamicObject dObject = BusinessDataServiceHelper.newDynamicObject("bos_devportal_unitrelform");
                    String appid = dao.getString("appid");
                    AppMetadata appMetadata = AppMetaServiceHelper.loadAppMetadataById(appid,false);
                    AppFunctionPacketElement appFunctionPacketElement = appMetadata.getAppFunctionPackets().get(0);
                    String bizUnitId = appFunctionPacketElement.getId();
                    dObject.set("bizapp", appid);
                    dObject.set("bizunit", bizUnitId);
                    dObject.set("form", dao.get("formid"));
                    SaveServiceHelper.save(new DynamicObject[]{dObject});
                } catch (Exception ex) {
                    h.markRollback();
                    throw new RestApiException(ex);
                }
            }
        }
    }

    /**
     * 查询用户可见的模板
     * @param ret
     */
    public static void getUserTemplates(Set<Long> ret) {
        // Adds the ids of templates whose user visibility rows name the current user.
        // getOrgTemplates then reads the same set as its exclusion list, so this method must be
        // called first.
        long userId = RequestContext.get().getCurrUserId();
        QFilter filter = new QFilter("userId","=",userId);
        DynamicObject[] users = BusinessDataServiceHelper.load("bos_nocode_tpl_user", "templateid", filter.toArray());
        Set<Long> ids = Arrays.stream(users).map(e -> e.getLong("templateid")).collect(Collectors.toSet());
        ret.addAll(ids);
    }

    /**
     * 查询用户所在组织可以见的模板
     * 需要计算这个组织以及所有的下级组织
     * @param ret
     */
    public static void getOrgTemplates(Set<Long> ret) {
        // Loads every org visibility row for templates not yet in ret, then fetches the
        // subordinate org map for each distinct configured org. A template is added when the
        // current org appears in the list for its configured org. ret.contains is checked again
        // inside the loop because several rows can share one template.
        long orgId = RequestContext.get().getOrgId();
        QFilter filter = new QFilter("templateid","not in",ret);
        DynamicObject[] orgs = BusinessDataServiceHelper.load("bos_nocode_tpl_org","orgId,templateid",new QFilter[]{filter});
        Set<Long> collect = Arrays.stream(orgs).map(d -> d.getLong("orgId")).collect(Collectors.toSet());
        Map<Long, List<Long>> orgmap = OrgUnitServiceHelper.getAllSubordinateOrgMap(1L, new ArrayList<>(collect), true);

        for (DynamicObject org : orgs) {
            Long oid = org.getLong("orgId");
            Long templateid = org.getLong("templateid");
            // 这个用户所在的组织，在记录配置的根组织的下级组织中
            if(!ret.contains(templateid)){
                if( orgmap.get(oid).contains(orgId)){
                    ret.add(templateid);
                }
            }
        }
    }

    /**
     * Runs in a new transaction. It saves the template record, then replaces its visibility by
     * deleting all org and user rows for the template id and saving fresh ones built from oids and
     * uids. The deletes must run before the saves, or the new rows would be removed with the old.
     * Any exception marks rollback and is rethrown, and the handle is closed in every case.
     */
    private static void saveNoCodeTemplate(DynamicObject dao, Set<Long> uids,  Set<Long> oids) {
        TXHandle handle = TX.requiresNew();
        try {
            SaveServiceHelper.save(new DynamicObject[]{dao});

            List<DynamicObject> orgs = new ArrayList<>(oids.size());
            List<DynamicObject> users = new ArrayList<>(uids.size());

            for(Long oid:oids){
                DynamicObject org = BusinessDataServiceHelper.newDynamicObject("bos_nocode_tpl_org");
                org.set("orgid",oid);
                // The id was already set on dao, for inserts before this method was called, so it
                // is valid here.
                org.set("templateid",dao.getLong("id"));
                orgs.add(org);
            }
            for(Long uid:uids){
                DynamicObject user = BusinessDataServiceHelper.newDynamicObject("bos_nocode_tpl_user");
                user.set("userid",uid);
                user.set("templateid",dao.getLong("id"));
                users.add(user);
            }
            DeleteServiceHelper.delete("bos_nocode_tpl_org",new QFilter[]{new QFilter("templateid", "=", dao.getLong("id"))});
            DeleteServiceHelper.delete("bos_nocode_tpl_user",new QFilter[]{new QFilter("templateid", "=", dao.getLong("id"))});
            SaveServiceHelper.save(orgs.toArray(new DynamicObject[0]));
            SaveServiceHelper.save(users.toArray(new DynamicObject[0]));
        } catch (Exception e) {
            handle.markRollback();
            throw e;
        } finally {
            handle.close();
        }
    }

    /**
     * True when a template config with exactly this name and type exists.
     */
    public static boolean exist(Object name, Object type) {
        QFilter filter1 = new QFilter(PROP_NAME, "=", name);
        QFilter filter2 = new QFilter(PROP_TYPE, "=", type);
        return QueryServiceHelper.exists("bos_nocode_templateconfig", new QFilter[]{filter1, filter2});
    }

    /**
     * 查询所有模板应用ID, 模板应用不能修改
     */
    public static Set<String> queryTemplateAppIds() {
        return NcEntityTypeUtil.queryTemplateAppIds();
    }

    /**
     * 判断是否模板应用
     */
    public static boolean isTemplate(String appid){
        // Queries the full id set again on every call.
        return queryTemplateAppIds().contains(appid);
    }

    /**
     * 模板校验处理，保存修改有用
     * @param param
     */
    public static void templateCheck(RestApiParam param) {
        // Compares the request's app number against the set of template app ids and rejects the
        // change on a match.
        String appid = param.getAppNumber();
        Set<String> templates = queryTemplateAppIds();
        if(templates.contains(appid)){
            throw new RestApiException(ResManager.loadKDString("模板应用不支持修改", "NoCodeTemplateUtil_1", "bos-nocode-core"));
        }
    }

    /**
     * 查询或创建用于保存表单模板的应用
     * @return
     */
    public static String queryFormTemplateAppId(){
        // 1. get app
        QFilter filter = new QFilter("number", "=", "nocode_fromtemplate_app");
        // The fast path reads the app id from cache by its fixed number, and a miss falls into the
        // locked path below.
        DynamicObject app = BusinessDataServiceHelper.loadSingleFromCache("bos_devportal_bizapp", "id", new QFilter[]{filter});
        if(app == null){
            // Double-checked creation. The cache lookup may be stale, so existence is re-read from
            // the database under the class lock, and an existing app is loaded from there. The lock
            // only serialises callers within this JVM.
            synchronized (NoCodeTemplateUtil.class) {
                QFilter f = new QFilter("number", "=", "nocode_fromtemplate_app");
                boolean exists = QueryServiceHelper.exists("bos_devportal_bizapp", new QFilter[]{f});
                if(!exists) {
                    return createFormTemplateApp();
                }
                app = BusinessDataServiceHelper.loadSingle("bos_devportal_bizapp", "id", new QFilter[]{f});
            }
        }
        assert app != null;
        return app.getString("id");
    }

    /**
     * Builds the hidden app under the no-code business cloud, looked up by number, with a
     * generated URL-friendly id that is also the return value, then saves its metadata. A
     * non-empty result map whose success flag is false turns its message into a RestApiException.
     * An empty map counts as success.
     */
    private static String createFormTemplateApp(){

        // 2. create new template app
        QFilter filter = new QFilter("number", "=", "nocode");
        DynamicObject noCodeCloud = BusinessDataServiceHelper.loadSingle("bos_devportal_bizcloud", "id", new QFilter[]{filter});
        DynamicObject app = BusinessDataServiceHelper.newDynamicObject("bos_devportal_bizapp");
        String version = NcAppVersionUtil.getAppVersion();
        app.set("version", version);
        app.set("dbroute", "secd");
        app.set("bizcloud", noCodeCloud);
        app.set("usertype", 1);
        app.set("deploystatus", 2);
        app.set("mainformtype", 0);
        app.set("isv", ISVService.getISVInfo().getId());
        app.set("number", "nocode_fromtemplate_app");
        // 设置应用基本信息
        String id = FormMetaUtil.genIdUrlFriendly();
        app.set("id", id);
        app.set("name", ResManager.loadKDString("无代码表单模板隐藏应用", "NoCodeTemplateUtil_2", "bos-nocode-core"));
        app.set("description", ResManager.loadKDString("无代码表单模板隐藏应用", "NoCodeTemplateUtil_2", "bos-nocode-core"));
        AppMetadata appMetadata = FormMetaUtil.createNewAppMeta(app);
        Map<String, Object> resultMap = AppMetaServiceHelper.save(appMetadata);
        if (resultMap.size() > 0 && !Boolean.parseBoolean(resultMap.get("success").toString())) {
            throw new RestApiException(resultMap.get("message").toString());
        }
        return id;
    }

    /**
     * Increments the frequency column directly in SQL on the sys route, so templateid must parse
     * as a long. Any failure, including a parse error, is only logged at debug level, so the
     * counter never blocks a template use.
     */
    public static void addUseTimes(String templateid) {
        try {
            String sql = "update t_nocode_template_config set ffrequency = ffrequency + 1 where fid = ?";
            DB.execute(DBRoute.of("sys"), sql, new Object[]{Long.parseLong(templateid)});
        }catch (Exception e){
            log.debug("模板使用次数增加失败:" + e.getMessage());
        }
    }
}
