/*
 * Routes servlet requests whose URI contains ".do" to handler methods and writes each handler's
 * result back to the response. Most handlers read request parameters, forward them to a remote
 * no-code or metadata service through one of the dispatch helpers, and write the returned string
 * or JSON-serialized object. doAction creates a fresh NoCodeAction for every request and picks the
 * handler by the first matching URI substring in a fixed chain. Handlers share only the static
 * constants, the logger and the HTTP timeout settings. getAccessToken is the one handler that
 * makes its own HTTP call, exchanging a signed token for a login reply. importMetaByApp parses a
 * multipart upload into a RestApiFile before dispatching it.
 */
package kd.bos.nocode;

import com.alibaba.fastjson.JSON;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import kd.bos.action.AllowGuest;
import kd.bos.actiondispatcher.ActionUtil;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.qing.QingData;
import kd.bos.entity.qing.QingMeta;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.login.utils.JWTUtils;
import kd.bos.nocode.restapi.common.result.RestApiFile;
import kd.bos.nocode.restapi.servlet.utils.ApiStreamUtil;
import kd.bos.nocode.servicehelper.DispatchApiServiceHelper;
import kd.bos.nocode.utils.NcHttpClientUtils;
import kd.bos.nocode.utils.OpenApiAuthUtil;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.session.SessionManager;
import kd.bos.url.UrlService;
import kd.bos.web.actions.MetadataAction;

import org.apache.commons.fileupload.FileItem;
import org.apache.commons.fileupload.FileUploadException;
import org.apache.commons.fileupload.disk.DiskFileItemFactory;
import org.apache.commons.fileupload.servlet.ServletFileUpload;

public class NoCodeAction {
    /**
     * Request parameter name for the target application, also used directly by getQingMeta and
     * getQingData.
     */
    public static final String APP_ID = "appId";
    /**
     * Service name that the getQing* handlers call for metadata, paged data and filters.
     */
    public static final String NO_CODE_QING_SERVICE = "NoCodeQingService";
    public static Log logger = LogFactory.getLog(NoCodeAction.class);
    private static final String NOCODE_DEBUG_SERVICE = "NoCodeDebugService";
    private static final String NOCODE_DESIGN_METADATA_SERVICE = "NoCodeDesignMetadataService";

    private static final String FORM_ID = "formId";
    private static final String FORM_ID_1 = "formid";
    private static final String METADATA_SERVICE_PREFIX = "kd.bos.service";
    private static final String METADATA_SERVICE = "MetadataService";
    private static final String ENTITY_ID = "entityId";
    private static final String CACHE = "cache";
    private static final String MESSAGE_FORMID_IS_NULL = "formId is null";
    private static final String MESSAGE_APPID_IS_NULL = "appId is null";
    private static final String UTF_8 = "utf-8";

    /**
     * Response header name under which getMetadata returns the session's CSRF token.
     */
    private static  final String KD_CSRF_TOKEN = "kd-csrf-token";


    /**
     * Matches ".do" anywhere in the URI, not only as a suffix, so "/a.do/b" is treated as an
     * action call too.
     */
    public static boolean isActionCall(HttpServletRequest request) {
        String actionPath = request.getRequestURI();
        if (actionPath.contains(".do")) {
            return true;
        }
        return false;
    }

    /**
     * Each branch tests a substring of the URI, and the first match wins. None of the listed names
     * contains another, so the order of the branches does not change which handler runs. A URI
     * that matches no branch gets no output. IOExceptions from a handler are logged and swallowed
     * here, while unchecked exceptions propagate to the caller.
     */
    public static void doAction(HttpServletRequest request, HttpServletResponse response) {
        NoCodeAction action = new NoCodeAction();
        try {
            if (request.getRequestURI().contains("help.do")) {
                action.help(request, response);
            }else if(request.getRequestURI().contains("getWfDomainModel.do")){
                action.getWfDomainModel(request, response);
            } else if (request.getRequestURI().contains("getMetadata.do")) {
                action.getMetadata(request, response);
            } else if (request.getRequestURI().contains("getJarInfo.do")) {
                action.getJarInfo(request, response);
            } else if (request.getRequestURI().contains("getFormMetadata.do")) {
                action.getFormMetadata(request, response);
            } else if (request.getRequestURI().contains("getEntityMetadata.do")) {
                action.getEntityMetadata(request, response);
            } else if (request.getRequestURI().contains("getEntityType.do")) {
                action.getEntityType(request, response);
            } else if (request.getRequestURI().contains("getEntityOperate.do")) {
                action.getEntityOperate(request, response);
            } else if (request.getRequestURI().contains("getControl.do")) {
                action.getControl(request, response);
            } else if (request.getRequestURI().contains("getTableInfo.do")) {
                action.getTableInfo(request, response);
            } else if (request.getRequestURI().contains("exportMetaByApp.do")) {
                action.exportMetaByApp(request, response);
            } else if (request.getRequestURI().contains("exportJsonMetaByApp.do")) {
                action.exportJsonMetaByApp(request, response);
            } else if (request.getRequestURI().contains("importMetaByApp.do")) {
                action.importMetaByApp(request, response);
            } else if (request.getRequestURI().contains("getQingMeta.do")) {
                action.getQingMeta(request, response);
            } else if (request.getRequestURI().contains("getQingData.do")) {
                action.getQingData(request, response);
            } else if (request.getRequestURI().contains("getQingQFilter.do")) {
                action.getQingQFilter(request, response);
            } else if(request.getRequestURI().contains("fixupData.do")){
                action.fixupData(request, response);
            }else if(request.getRequestURI().contains("getDomainModel.do")){
                action.getDomainModel(request,response);
            }else if(request.getRequestURI().contains("clearInvalidWfInfo.do")){
                action.clearInvalidWfInfo(request, response);
            }else if(request.getRequestURI().contains("getAccessToken.do")){
                action.getAccessToken(request, response);
            }
        } catch (IOException e) {
            logger.warn(e);
        }
    }

    /**
     * Connection timeout in milliseconds for the login call in getAccessToken. It is read once at
     * class load from the system property "httpclient.connectionTimeout" and defaults to 30000 (30
     * s) when the property is unset.
     */
    private static int default_connectionTimeout = Integer.getInteger("httpclient.connectionTimeout",30000);

    /**
     * Read timeout in milliseconds, taken from "httpclient.readTimeout" with a default of 60000
     * (60 s). It is passed alongside the connection timeout to the login call.
     */
    private static int default_readTimeout = Integer.getInteger("httpclient.readTimeout",60000);

    /**
     * Decodes the "sign" parameter as a JWT, using the key from OpenApiAuthUtil.getOrCreateSC, and
     * reads phone, accountId and tenantId from its claims. It posts these with the fixed app id
     * "nocode" and the same key as appSecret to the login endpoint, then relays the JSON reply.
     * Every path writes JSON: either the relayed reply or errorMap.
     */
    @AllowGuest
    @SuppressWarnings("unchecked")
    private void getAccessToken(HttpServletRequest request, HttpServletResponse response) throws IOException {
        response.setContentType("application/json");
        // Pre-filled with errorCode "999" and a default localized message, so any failure path can
        // write it as is. Later stages only overwrite the message.
        Map<String, Object> errorMap = new HashMap<>();
        errorMap.put("errorCode","999");
        errorMap.put("message", ResManager.loadKDString("获取授权失败","NoCodeAction_0","bos-nocode-core"));
        String userPhone = null;
        String accountId = null;
        String tenantId = null;
        try {
            String sign = request.getParameter("sign");
            Map<String, String> requestInfo = JWTUtils.getJWTClaimsByKey(OpenApiAuthUtil.getOrCreateSC(), sign);
            userPhone = requestInfo.get("phone");
            accountId = requestInfo.get("accountId");
            tenantId = requestInfo.get("tenantId");
        }catch (Exception e){
            errorMap.put("message", ResManager.loadKDString("请求参数解析失败，请检查","NoCodeAction_1","bos-nocode-core"));
            response.getOutputStream().write(SerializationUtils.toJsonString(errorMap).getBytes(StandardCharsets.UTF_8));
            return;
        }
        Map<String, String> header = new HashMap<>();
        Map<String, Object> body = new HashMap<>();
        body.put("user", userPhone);
        body.put("appId", "nocode");
        body.put("appSecret", OpenApiAuthUtil.getOrCreateSC());
        body.put("tenantid", tenantId);
        body.put("accountId", accountId);
        body.put("usertype", "Mobile");
        String res = null;
        // The login URL is built by appending "/api/login.do" to the domain context URL of the
        // current deployment.
        String urlCosmic = UrlService.getDomainContextUrl();
        String getAccessTokenUrl = urlCosmic+"/api/login.do";
        boolean success = false;
        try {
            // success is set only when postjson returns without throwing. The timeouts come from
            // the two static fields above.
            res = NcHttpClientUtils.postjson(getAccessTokenUrl, header, body, default_connectionTimeout, default_readTimeout, true);
            success = true;
        }catch (Exception e){
            logger.info("et:"+ e.getMessage(), e);
            // The exception's own message replaces the default text, so the client sees why the
            // call failed.
            errorMap.put("message", e.getMessage());
        }
        try{
            // An empty reply body also falls through to errorMap, and in that case the message is
            // still the default one.
            if(success && StringUtils.isNotEmpty(res)){
                Map<String, Object> resp = (Map<String, Object> )SerializationUtils.fromJsonString(res, Map.class);
                // errorCode "0" is added only when status is a Boolean true. A reply such as
                // {"status":false} is re-serialized and relayed without any errorCode.
                if(resp.get("status") instanceof Boolean && (boolean)resp.get("status")){
                    resp.put("errorCode", "0");
                }
                res = SerializationUtils.toJsonString(resp);
                response.getOutputStream().write(res.getBytes(StandardCharsets.UTF_8));
            }else{
                response.getOutputStream().write(SerializationUtils.toJsonString(errorMap).getBytes(StandardCharsets.UTF_8));
            }
        }catch (Exception e){
            logger.info("et:"+ e.getMessage(), e);
            response.getOutputStream().write(SerializationUtils.toJsonString(errorMap).getBytes(StandardCharsets.UTF_8));
        }
    }


    /**
     * Forwards entityNumber and pkId to the debug service for the resolved app and writes the
     * returned string. Missing parameters are forwarded as null.
     */
    private void clearInvalidWfInfo(HttpServletRequest request, HttpServletResponse response) throws IOException {
        String entityNumber = request.getParameter("entityNumber");
        String pkId = request.getParameter("pkId");
        String appId = getAppId(request);
        String result = (String)DispatchApiServiceHelper.invokeApiService("kd.bos.nocode.servicehelper", appId, NOCODE_DEBUG_SERVICE, "clearInvalidWfInfo", new Object[]{entityNumber, pkId});
        ActionUtil.writeResponseResult(response, result);
    }

    /**
     * Reads appId straight from the request with no "bos" fallback, so a missing appId reaches the
     * dispatch call as null. The QingMeta result is written as JSON.
     */
    @AllowGuest
    public void getQingMeta(HttpServletRequest request, HttpServletResponse response) throws IOException {
        String appId = request.getParameter(APP_ID);
        String formId = request.getParameter(FORM_ID);
        QingMeta result = (QingMeta) DispatchApiServiceHelper.invokeApiService("kd.bos.nocode.servicehelper", appId, NO_CODE_QING_SERVICE,
                "getQingMeta", new Object[]{appId, formId});
        ActionUtil.writeResponseResult(response, SerializationUtils.toJsonString(result));
    }

    /**
     * pageNo and pageSize go through Integer.parseInt, so a missing or non-numeric value throws
     * NumberFormatException. That exception is not an IOException, so it passes through doAction.
     * filters is forwarded as the raw request string.
     */
    @AllowGuest
    public void getQingData(HttpServletRequest request, HttpServletResponse response) throws IOException {
        String appId = request.getParameter(APP_ID);
        String formId = request.getParameter(FORM_ID);
        String filters = request.getParameter("filters");
        int pageNo = Integer.parseInt(request.getParameter("pageNo"));
        int pageSize = Integer.parseInt(request.getParameter("pageSize"));
        QingData result = (QingData) DispatchApiServiceHelper.invokeApiService("kd.bos.nocode.servicehelper", appId, NO_CODE_QING_SERVICE,
                "getQingData", new Object[]{appId, formId, filters, pageNo, pageSize});
        ActionUtil.writeResponseResult(response, SerializationUtils.toJsonString(result));
    }

    /**
     * Unlike the other getQing* handlers, this one uses DispatchServiceHelper.invokeService with
     * the fixed app "bos" and reads the filter from "filterStr". The resulting QFilter is
     * serialized to JSON.
     */
    @AllowGuest
    public void getQingQFilter(HttpServletRequest request, HttpServletResponse response) throws IOException {
        String formId = request.getParameter(FORM_ID);
        String filters = request.getParameter("filterStr");
        QFilter result = (QFilter) DispatchServiceHelper.invokeService("kd.bos.nocode.servicehelper", "bos", NO_CODE_QING_SERVICE,
                "getQFilter", new Object[]{formId,filters});
        ActionUtil.writeResponseResult(response, SerializationUtils.toJsonString(result));
    }

    /**
     * Returns the last path segment with a leading slash. For example "a/b/ierp" splits into [a,
     * b, ierp] and gives "/ierp". split drops trailing empty strings, so "a/b/" gives "/b".
     */
    private String getRelaRoot(String domainUrl) {
        String[] split = domainUrl.split("/");
        return "/" + split[split.length - 1];
    }


    /**
     * Takes no request parameters and calls the workflow designer service with an empty argument
     * array.
     */
    public void getWfDomainModel(HttpServletRequest request, HttpServletResponse response) throws IOException{
        String result = (String) DispatchApiServiceHelper.invokeApiService("NoCodeWfDesignerService", "getWfDomainModel", new Object[0]);
        ActionUtil.writeResponseResult(response, result);
    }




    /**
     * Loads the client form metadata for the "fid" parameter from the fixed "bos" app. The CSRF
     * header must be added before writeResponseJson writes the body, because headers cannot change
     * once the response is committed.
     */
    public void getMetadata(HttpServletRequest request, HttpServletResponse response) throws IOException {
        String id = request.getParameter("fid");
        String appId = "bos";
        String metadata = (String) kd.bos.web.DispatchServiceHelper.invokeBOSServiceByAppId(appId, METADATA_SERVICE, "loadClientFormMeta", new Object[]{id});
        // The token is looked up by the global session id of the current RequestContext. The
        // header is added only when a token exists.
        String kdCsrfToken = SessionManager.getCSRFTokenValue(RequestContext.get().getGlobalSessionId());
        if (kd.bos.util.StringUtils.isNotEmpty(kdCsrfToken)) {
            response.addHeader(KD_CSRF_TOKEN, kdCsrfToken);
        }
        ActionUtil.writeResponseJson(response, metadata);

    }

    /**
     * Serves the classpath resource "/nocodemetahelp.html", resolved through MetadataAction, as
     * text. Lines are rejoined by getContent.
     */
    public void help(HttpServletRequest request, HttpServletResponse response) throws IOException {
        try (InputStream in = MetadataAction.class.getResourceAsStream("/nocodemetahelp.html")) {
            ActionUtil.writeResponseResult(response, getContent(in));
        }
    }

    /**
     * Forwards the "jarname" parameter to the debug service and writes back the string it returns.
     */
    @AllowGuest
    public void getJarInfo(HttpServletRequest request, HttpServletResponse response) throws IOException {
        String jarname = request.getParameter("jarname");
        String appId = getAppId(request);
        String jarInfo = (String)DispatchApiServiceHelper.invokeApiService("kd.bos.nocode.servicehelper", appId, NOCODE_DEBUG_SERVICE, "getJarInfo", new Object[]{jarname});
        ActionUtil.writeResponseResult(response, jarInfo);
    }

    /**
     * Forwards the "tag" parameter to the debug service's fixupData and writes back the string
     * result.
     */
    public void fixupData(HttpServletRequest request, HttpServletResponse response) throws IOException {
        String tag = request.getParameter("tag");
        String appId = getAppId(request);
        String result = (String)DispatchApiServiceHelper.invokeApiService("kd.bos.nocode.servicehelper", appId, NOCODE_DEBUG_SERVICE, "fixupData", new Object[]{tag});
        ActionUtil.writeResponseResult(response, result);
    }



    /**
     * Accepts either "formId" or "formid", and "formId" wins when both are present. With neither,
     * it writes the plain-text message "formId is null" instead of JSON. The service result is
     * cast to CharSequence for writeResponseJson.
     */
    @AllowGuest
    public void getFormMetadata(HttpServletRequest request, HttpServletResponse response) throws IOException {
        String formId = request.getParameter(FORM_ID);
        if (formId == null) {
            formId = request.getParameter(FORM_ID_1);
        }
        if (formId == null) {
            ActionUtil.writeResponseResult(response, MESSAGE_FORMID_IS_NULL);
            return;
        }
        String appId = getAppId(request);

        ActionUtil.writeResponseJson(response, (CharSequence)DispatchApiServiceHelper.invokeApiService("kd.bos.nocode.servicehelper", appId, NOCODE_DEBUG_SERVICE, "getFormMetadata", new Object[]{formId}));
    }

    /**
     * entityId is forwarded without a null check, so a missing parameter reaches the service as
     * null.
     */
    @AllowGuest
    public void getEntityMetadata(HttpServletRequest request, HttpServletResponse response) throws IOException {
        String entityId = request.getParameter(ENTITY_ID);
        String appId = getAppId(request);
        ActionUtil.writeResponseJson(response, (CharSequence)DispatchApiServiceHelper.invokeApiService("kd.bos.nocode.servicehelper", appId, NOCODE_DEBUG_SERVICE, "getEntityMetadata", new Object[]{entityId}));
    }

    /**
     * With a non-blank operKey, it loads that single operation, whose result is cast to
     * CharSequence and written as is. Otherwise it loads all operations of the entity and
     * serializes the result with fastjson before writing it.
     */
    public void getEntityOperate(HttpServletRequest request, HttpServletResponse response) throws IOException {
        String entityId = request.getParameter(ENTITY_ID);
        String operKey = request.getParameter("operKey");
        String appId = getAppId(request);
        if (StringUtils.isNotBlank(operKey)) {
            ActionUtil.writeResponseJson(response, (CharSequence) kd.bos.web.DispatchServiceHelper.invokeBOSServiceByAppId(appId, METADATA_SERVICE, "loadEntityOperationMeta", new Object[]{entityId, operKey}));
        } else {
            ActionUtil.writeResponseJson(response, JSON.toJSONString(kd.bos.web.DispatchServiceHelper.invokeBOSServiceByAppId(appId, METADATA_SERVICE, "loadEntityAllOperationMeta", new Object[]{entityId})));
        }
    }

    /**
     * Only a cache value equal to "true", ignoring case, selects the cached load. "TRUE" uses the
     * cache, while "1" or an absent value reloads the entity metadata.
     */
    public void getEntityType(HttpServletRequest request, HttpServletResponse response) throws IOException {
        String entityId = request.getParameter(ENTITY_ID);
        String cache = request.getParameter(CACHE);
        String appId = getAppId(request);
        if (StringUtils.isNotEmpty(cache) && cache.equalsIgnoreCase("true")) {
            ActionUtil.writeResponseJson(response, (CharSequence)DispatchApiServiceHelper.invokeApiService(METADATA_SERVICE_PREFIX, appId, METADATA_SERVICE, "loadEntityMetaFromCache", new Object[]{entityId}));
        } else {
            ActionUtil.writeResponseJson(response, (CharSequence)DispatchApiServiceHelper.invokeApiService(METADATA_SERVICE_PREFIX, appId, METADATA_SERVICE, "loadEntityMeta", new Object[]{entityId}));
        }
    }

    /**
     * Uses the same formId/formid fallback and the same plain-text reply as getFormMetadata, but
     * dispatches through the BOS metadata service for the resolved app.
     */
    public void getControl(HttpServletRequest request, HttpServletResponse response) throws IOException {
        String formId = request.getParameter(FORM_ID);
        if (formId == null) {
            formId = request.getParameter(FORM_ID_1);
        }
        if (formId == null) {
            ActionUtil.writeResponseResult(response, MESSAGE_FORMID_IS_NULL);
            return;
        }
        String appId = getAppId(request);
        ActionUtil.writeResponseJson(response, (CharSequence)kd.bos.web.DispatchServiceHelper.invokeBOSServiceByAppId(appId, METADATA_SERVICE, "getControls", new Object[]{formId}));
    }

    /**
     * Reads the stream as UTF-8 line by line and appends '\n' after each line. Line endings are
     * normalized and a final newline is always added: "a\r\nb" becomes "a\nb\n". An empty stream
     * gives "".
     */
    private static String getContent(InputStream in) throws IOException {
        BufferedReader br = new BufferedReader(new InputStreamReader(in, UTF_8));
        String line = null;
        StringBuilder sb = new StringBuilder();
        while ((line = br.readLine()) != null) {
            sb.append(line);
            sb.append('\n');
        }
        in.close();
        return sb.toString();
    }

    /**
     * Falls back to "bos" only when the parameter is absent. An empty value such as "?appId=" is
     * returned as "".
     */
    private String getAppId(HttpServletRequest request) {
        String appId = request.getParameter("appId");
        appId = appId == null ? "bos" : appId;
        return appId;
    }

    /**
     * Uses the same formId/formid fallback and plain-text error message as getFormMetadata, then
     * forwards to the debug service's getTableInfo.
     */
    @AllowGuest
    public void getTableInfo(HttpServletRequest request, HttpServletResponse response) throws IOException {
        String formId = request.getParameter(FORM_ID);
        if (formId == null) {
            formId = request.getParameter(FORM_ID_1);
        }
        if (formId == null) {
            ActionUtil.writeResponseResult(response, MESSAGE_FORMID_IS_NULL);
            return;
        }
        String appId = getAppId(request);
        ActionUtil.writeResponseJson(response, (CharSequence)DispatchApiServiceHelper.invokeApiService("kd.bos.nocode.servicehelper", appId, NOCODE_DEBUG_SERVICE, "getTableInfo", new Object[]{formId}));
    }

    /**
     * Rejects a blank appId outright rather than falling back to "bos". The service is expected to
     * return a download URL. A non-blank String produces an HTML page showing the URL as text and
     * as a link. Null, a non-String or a blank result produces a localized failure message.
     */
    public void exportMetaByApp(HttpServletRequest request, HttpServletResponse response) throws IOException {
        String appId = request.getParameter("appId");
        if (StringUtils.isBlank(appId)) {
            ActionUtil.writeResponseResult(response, MESSAGE_APPID_IS_NULL);
            return;
        }
        Object attUrl = DispatchApiServiceHelper.invokeApiService("kd.bos.nocode.servicehelper", appId, NOCODE_DEBUG_SERVICE, "exportMetaByApp", new Object[]{appId});
        if (attUrl instanceof String && !StringUtils.isBlank((String) attUrl)) {
            StringBuilder sb = new StringBuilder();
            sb.append("<!DOCTYPE html>");
            sb.append("<html lang=\"en\">");
            sb.append("<head>");
            sb.append("    <meta charset=\"UTF-8\">");
            sb.append("    <meta http-equiv=\"X-UA-Compatible\" content=\"IE=edge\">");
            sb.append("    <meta name=\"viewport\" content=\"width=device-width, initial-scale=1.0\">");
            sb.append("</head>");
            sb.append("<body>");
            sb.append("  <p >").append((String) attUrl).append("</p>");
            sb.append("  <a href=\"").append((String) attUrl).append("\">").append(ResManager.loadKDString("点击下载","NoCodeAction_3","bos-nocode-core")).append("</a>");
            sb.append("</body>");
            sb.append("</html>");
            // The content type is set before the writer obtains the output stream, so it takes
            // effect on the response.
            response.setContentType("text/html");

            // The writer encodes the page as UTF-8, matching the meta charset. Closing it also
            // closes the response stream. An IOException is logged and rethrown, and doAction then
            // logs it a second time.
            try (OutputStreamWriter writer = new OutputStreamWriter(response.getOutputStream(), UTF_8);) {
                writer.write(sb.toString());
                writer.flush();
            } catch (IOException e) {
                logger.warn(e);
                throw e;
            }
        } else {
            ActionUtil.writeResponseResult(response, ResManager.loadKDString("导出生成失败","NoCodeAction_2","bos-nocode-core"));
        }
    }

    /**
     * Follows the same steps as exportMetaByApp, calling exportJsonMetaByApp on the service. It
     * builds the same HTML download page on success and the same failure message otherwise.
     */
    public void exportJsonMetaByApp(HttpServletRequest request, HttpServletResponse response) throws IOException {
        String appId = request.getParameter("appId");
        if (StringUtils.isBlank(appId)) {
            ActionUtil.writeResponseResult(response, MESSAGE_APPID_IS_NULL);
            return;
        }
        Object attUrl = DispatchApiServiceHelper.invokeApiService("kd.bos.nocode.servicehelper", appId, NOCODE_DEBUG_SERVICE, "exportJsonMetaByApp", new Object[]{appId});
        if (attUrl instanceof String && !StringUtils.isBlank((String) attUrl)) {
            StringBuilder sb = new StringBuilder();
            sb.append("<!DOCTYPE html>");
            sb.append("<html lang=\"en\">");
            sb.append("<head>");
            sb.append("    <meta charset=\"UTF-8\">");
            sb.append("    <meta http-equiv=\"X-UA-Compatible\" content=\"IE=edge\">");
            sb.append("    <meta name=\"viewport\" content=\"width=device-width, initial-scale=1.0\">");
            sb.append("</head>");
            sb.append("<body>");
            sb.append("  <p >").append((String) attUrl).append("</p>");
            sb.append("  <a href=\"").append((String) attUrl).append("\">").append(ResManager.loadKDString("点击下载","NoCodeAction_3","bos-nocode-core")).append("</a>");
            sb.append("</body>");
            sb.append("</html>");
            response.setContentType("text/html");

            try (OutputStreamWriter writer = new OutputStreamWriter(response.getOutputStream(), UTF_8);) {
                writer.write(sb.toString());
                writer.flush();
            } catch (IOException e) {
                logger.warn(e);
                throw e;
            }
        } else {
            ActionUtil.writeResponseResult(response, ResManager.loadKDString("导出生成失败","NoCodeAction_2","bos-nocode-core"));
        }
    }

    /**
     * Requires a multipart/form-data request. Parse errors are written back as their plain-text
     * message, and an upload with no parts gets a localized message. Only a parsed file is
     * dispatched, using the appId from the query parameters.
     */
    public void importMetaByApp(HttpServletRequest request, HttpServletResponse response) throws IOException {
        if (!ServletFileUpload.isMultipartContent(request)) {
            ActionUtil.writeResponseResult(response, ResManager.loadKDString("文件上传：multipart/form-data","NoCodeAction_4","bos-nocode-core"));
            return;
        } else {
            RestApiFile multipartContent = null;
            try {
                multipartContent = getMultipartContent(request);
            } catch (FileUploadException e) {
                ActionUtil.writeResponseResult(response, e.getMessage());
                return;
            }
            if (multipartContent == null) {
                ActionUtil.writeResponseResult(response, ResManager.loadKDString("文件上传获取失败","NoCodeAction_5","bos-nocode-core"));
                return;
            }
            String appId = getAppId(request);
            ActionUtil.writeResponseJson(response, (CharSequence)DispatchApiServiceHelper.invokeApiService("kd.bos.nocode.servicehelper", appId, NOCODE_DEBUG_SERVICE, "importMetaByApp", new Object[]{multipartContent}));
        }
    }

    /**
     * Parses every part with a default disk-backed factory but uses only the first part, whether
     * it is a file or a form field. It returns null when the request has no parts.
     */
    private static RestApiFile getMultipartContent(HttpServletRequest request) throws FileUploadException, IOException {
        DiskFileItemFactory diskFileItemFactory = new DiskFileItemFactory();
        ServletFileUpload sfu = new ServletFileUpload(diskFileItemFactory);
        List<FileItem> list = sfu.parseRequest(request);
        Iterator<FileItem> iterator = list.iterator();
        if (iterator.hasNext()) {
            FileItem fileItem = iterator.next();
            byte[] fileData = ApiStreamUtil.getBytesByFileItem(fileItem);
            // Temporary storage for all parts is released only after the first part's bytes have
            // been copied. Deleting earlier could lose disk-backed data before it is read.
            list.forEach(FileItem::delete);
            return new RestApiFile(fileItem.getName(), fileItem.getContentType(), false, fileData);
        } else {
            return null;
        }
    }

    /**
     * Forwards modelType and targetFormId to the design metadata service. Any exception, including
     * an unchecked one, is logged and rethrown as an IOException that carries only the message, so
     * doAction logs it instead of letting it propagate.
     */
    public void getDomainModel(HttpServletRequest request, HttpServletResponse response) throws IOException {
        try {
            String modelType = request.getParameter("modelType");
            String targetFormId = request.getParameter("targetFormId");
            String appId = getAppId(request);
            String result = (String)DispatchApiServiceHelper.invokeApiService("kd.bos.nocode.servicehelper", appId, NOCODE_DESIGN_METADATA_SERVICE, "getNoCodeDomainModel", new Object[]{modelType, targetFormId});
            ActionUtil.writeResponseResult(response, result);
        } catch (Exception ex) {
            logger.warn(ex);
            throw new IOException(ex.getMessage());
        }
    }
}
