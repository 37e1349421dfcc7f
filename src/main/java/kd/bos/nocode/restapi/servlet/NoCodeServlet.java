/*
 * Serves the no-code platform over HTTP, with GET and POST both going through doAction inside a
 * trace span that is tagged when a RequestContext exists. Versioned API paths run the REST
 * pipeline. That pipeline sets a per-request RestApiContext and parses the parameters, then either
 * invokes a direct service by reflection or executes the request, retrying permission-management
 * calls. Errors are logged and written as an error result, and the context is closed in every
 * case. Action calls go to NoCodeAction, and any other path gets an HTML shell page, or a
 * no-license page when the user fails the license check.
 */
package kd.bos.nocode.restapi.servlet;

import java.io.IOException;
import java.io.OutputStreamWriter;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.util.Map;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.id.ID;
import kd.bos.license.api.LicenseCheckResult;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.nocode.NoCodeAction;
import kd.bos.nocode.restapi.action.operation.RestApiExecute;
import kd.bos.nocode.restapi.api.DirectRestApiService;
import kd.bos.nocode.restapi.api.model.RestApiRequest;
import kd.bos.nocode.restapi.api.params.RestApiParam;
import kd.bos.nocode.restapi.api.result.RestApiQueryResult;
import kd.bos.nocode.restapi.api.result.RestApiServiceData;
import kd.bos.nocode.restapi.api.result.RestApiServiceResult;
import kd.bos.nocode.restapi.common.constant.ApiVersion;
import kd.bos.nocode.restapi.common.constant.HttpMethod;
import kd.bos.nocode.restapi.common.util.Pair;
import kd.bos.nocode.restapi.common.util.StringUtil;
import kd.bos.nocode.restapi.servlet.context.ParameterHelper;
import kd.bos.nocode.restapi.servlet.context.RestApiContext;
import kd.bos.nocode.restapi.servlet.result.ResultProcessUtil;
import kd.bos.nocode.utils.NcRetryUtil;
import kd.bos.nocode.utils.NoCodePermHelper;
import kd.bos.servicehelper.license.LicenseServiceHelper;
import kd.bos.trace.TraceSpan;
import kd.bos.trace.Tracer;
import kd.bos.trace.reporter.apicall.APICallTagInject;
import kd.bos.trace.reporter.topology.TopologyTagInject;
import kd.bos.url.UrlService;
import kd.bos.util.ExceptionUtils;
import kd.bos.util.NetAddressUtils;

public class NoCodeServlet extends HttpServlet {
    private static final long serialVersionUID = 183748932942092L;

    private static final Log LOG = LogFactory.getLog(NoCodeServlet.class);
    /**
     * Read once per servlet instance and used as the local address in API-call trace tags.
     */
    private final String localIp = NetAddressUtils.getLocalIpAddress();

    /**
     * License group the current user must belong to for the index page, unless a share link or the
     * dev tenant applies.
     */
    private static final Long licenseGroupId = 640L;

    @Override
    public void doGet(HttpServletRequest req, HttpServletResponse resp) {
        doAction(req, resp, HttpMethod.GET);
    }

    @Override
    protected void doPost(HttpServletRequest req, HttpServletResponse resp) {
        doAction(req, resp, HttpMethod.POST);
    }

    private void doAction(HttpServletRequest req, HttpServletResponse resp, HttpMethod method) {
        // The span covers every dispatch branch and is closed by try-with-resources when doAction
        // returns or throws.
        try (TraceSpan traceSpan = Tracer.create("nocode", req.getRequestURI())) {
            RequestContext current = RequestContext.get();
            // Trace tags are only added when a request context exists; dispatch still happens
            // without one.
            if (current != null) {
                String destAppId = req.getHeader("cqappid");
                TopologyTagInject.setWebTag(traceSpan.getInnerSpan(), TopologyTagInject.getClient(current.getClient())
                        , destAppId);
                APICallTagInject.setHttpTag(traceSpan.getInnerSpan(),
                        req.getRemoteAddr(),
                        localIp,
                        "http",
                        req.getRequestURI(),
                        destAppId);
            }

            if (isApi(req)) {
                String apiUrl = ParameterHelper.getApiUrl(req);
                RestApiContext apiContext = new RestApiContext(req, resp, apiUrl);
                apiContext.setMethod(method);

                // Set before the no-argument ParameterHelper calls below and released in the
                // finally block, whatever the outcome.
                RestApiContext.set(apiContext);
                try {
                    ParameterHelper.processParameter();
                    // 直连 API
                    Pair<Boolean, DirectRestApiService> isDirect = ParameterHelper.isDirectRequest(apiUrl);
                    RestApiRequest<Map<String, Object>> restApiRequest = ParameterHelper.getRestApiRequest();
                    if (isDirect.getKey()) {
                        final DirectRestApiService ins = isDirect.getValue();
                        // Finds a public execute(RestApiParam) on the service's runtime class; its
                        // return value is ignored and processResult is not called on this path.
                        final Method m = ins.getClass().getMethod("execute", RestApiParam.class);
                        m.setAccessible(true);
                        m.invoke(ins, new RestApiParam(restApiRequest));
                    } else {
                        // Permission-management requests go through NcRetryUtil with a limit of 5
                        // and a predicate, so an empty or denying answer can be re-executed.
                        if (restApiRequest.getUrl().endsWith("/perm/manage")) {
                            RestApiServiceData<RestApiServiceResult> result = NcRetryUtil.withRetry(() ->
                                RestApiExecute.execute(restApiRequest)
                            , 5, r -> {
                                RestApiQueryResult data = (RestApiQueryResult) r.getResponse().getData();
                                // A null result or zero rows counts as not accepted.
                                if (data == null || data.getRows().size() == 0) {
                                    return false;
                                }
                                final Map<String, Object> set = data.getRows().get(0);
                                // The first row is accepted when either its "use" or its "manage"
                                // flag is true.
                                return (Boolean) set.get("use") || (Boolean) set.get("manage");
                            });
                            ResultProcessUtil.processResult(result, req);
                        } else {
                            RestApiServiceData<RestApiServiceResult> result = RestApiExecute.execute(restApiRequest);
                            ResultProcessUtil.processResult(result, req);
                        }
                    }
                } catch (Exception e) {
                    LOG.warn(e);
                    RestApiContext.getContext().setException(e);
                    ResultProcessUtil.processException(req);
                } finally {
                    RestApiContext.close();
                }
            } else if (NoCodeAction.isActionCall(req)) {
                NoCodeAction.doAction(req, resp);
            } else {
                doHistory(req, resp);
            }
        }

    }

    /**
     * Strips one leading slash and adds a trailing slash before testing both version prefixes, so
     * "/" + apiUrl and apiUrl classify the same way.
     */
    private boolean isApi(HttpServletRequest req) {
        String apiUrl = ParameterHelper.getApiUrl(req);
        if (apiUrl.startsWith("/")) {
            apiUrl = apiUrl.substring(1);
        }
        if (!apiUrl.endsWith("/")) {
            apiUrl = apiUrl + "/";
        }
        return apiUrl.startsWith(ApiVersion.TWO.getName()) || apiUrl.startsWith(ApiVersion.ONE.getName());
    }

    /**
     * 跳转到无代码web 框架下的history页
     */
    public static void doHistory(HttpServletRequest req, HttpServletResponse servletResponse) {
        // The HTML is written through a UTF-8 writer; an IOException is only logged at debug level
        // and the response is left as written so far.
        servletResponse.setContentType("text/html");
        try (OutputStreamWriter writer = new OutputStreamWriter(servletResponse.getOutputStream(), StandardCharsets.UTF_8)) {
            boolean hasLis = hasLicense(req);
            if (!hasLis) {
                LOG.debug("nocode license userid:" + RequestContext.get().getCurrUserId());
            }
            writer.write(hasLis ? getNocodeIndexHtml(req) : getNoLicenseHtml(req));

            writer.flush();
        } catch (IOException e) {
            LOG.debug(ExceptionUtils.getExceptionStackTraceMessage(e));
        }
    }

    /**
     * Grants access in three ways, checked in order: a valid share id in the URI, the dev tenant,
     * or membership in licenseGroupId.
     */
    private static boolean hasLicense(final HttpServletRequest req) {
        if (req.getRequestURI().indexOf("/share/") != -1) {
            // The share id is whatever follows the last "/share/", e.g. "/ncp/share/abc" splits to
            // ["/ncp", "abc"], giving "abc"; split drops a trailing empty string, so "/a/share/"
            // yields "/a".
            String[] split = req.getRequestURI().split("/share/");
            String shareId = split[split.length - 1];
            if (NoCodePermHelper.isValidShareId(shareId)) {
                return true;
            }
        }
        boolean dev = "tenant_devcore_dev".equals(RequestContext.get().getTenantId());
        if (dev) {
            return true;
        }
        LicenseCheckResult licenseCheckResult = LicenseServiceHelper.checkUserInGroup(RequestContext.get().getCurrUserId(), licenseGroupId);
        return licenseCheckResult.getHasLicense();
    }

    public static String getNocodeIndexHtml(HttpServletRequest request) {
        // Debug is on only when kdweb_debug equals "true", ignoring case.
        final boolean debug = "true".equalsIgnoreCase(request.getParameter("kdweb_debug"));
        // The CDN path is cleaned here and also escaped as a JS string literal where it is
        // inserted.
        final String cdn = StringUtil.cleanXSSContent(request.getParameter("kdweb_cdn"));
        final String domainUrl = UrlService.getDomainContextUrl();
        final StringBuilder sb = new StringBuilder();
        sb.append("<!DOCTYPE html>");
        sb.append("<html lang=\"en\">");
        sb.append("<head>");
        sb.append("    <meta charset=\"UTF-8\">");
        sb.append("    <meta http-equiv=\"X-UA-Compatible\" content=\"IE=edge\">");
        sb.append(
                "    <meta name=\"viewport\" content=\"width=device-width, initial-scale=1.0, minimum-scale=1.0, maximum-scale=1.0, user-scalable=no\">");
        sb.append("    <link rel=\"icon\" href=\"").append(getRelaRoot(domainUrl))
                .append("/public/thirdjs/image/favicon.ico\" type=\"image/x-icon\">");
        sb.append(ResManager.loadKDString("    <title>无代码平台</title>", "NoCodeServlet_0",
                "bos-nocode-core"));
        sb.append("    <script>");
        if (StringUtils.isNotBlank(cdn)) {
            sb.append("     window.__kd_cdnPath__ = '").append(escapeJsString(cdn)).append("';");
        }
        if (debug) {
            sb.append("     window.__kd_debug__ = true;");
        }
        // User and tenant ids come from RequestContext and are empty strings when no context is
        // set.
        sb.append("     window.__kd_nocode_userid__ = '").append(getCurrentUserId()).append("';");
        sb.append("     window.__kd_nocode_tenantid__ = '").append(getTenantId()).append("';");
        sb.append("    </script>");

        sb.append("    <script src=\"").append(getRelaRoot(domainUrl)).append("/ncp")
                .append("/nocode/js/startup.js?v=").append(Long.toString(ID.genLongId())).append("\"></script>");
        sb.append("</head>");
        sb.append("<body>");
        sb.append("  <div id=\"app\"></div>");
        sb.append("</body>");
        sb.append("</html>");
        return sb.toString();
    }

    public static String getNoLicenseHtml(HttpServletRequest request) {
        final String domainUrl = UrlService.getDomainContextUrl();
        // Computed once and reused for the icon and the image paths.
        final String relaRoot = getRelaRoot(domainUrl);
        final StringBuilder sb = new StringBuilder();
        sb.append("<!DOCTYPE html>");
        sb.append("<html lang=\"en\">");
        sb.append("<head>");
        sb.append("    <meta charset=\"UTF-8\">");
        sb.append("    <meta http-equiv=\"X-UA-Compatible\" content=\"IE=edge\">");
        sb.append(
                "    <meta name=\"viewport\" content=\"width=device-width, initial-scale=1.0, minimum-scale=1.0, maximum-scale=1.0, user-scalable=no\">");
        sb.append("    <link rel=\"icon\" href=\"").append(relaRoot)
                .append("/public/thirdjs/image/favicon.ico\" type=\"image/x-icon\">");
        sb.append(ResManager.loadKDString("    <title>无代码平台</title>", "NoCodeServlet_0",
                "bos-nocode-core"));

        sb.append("  <style>");
        sb.append("    html, body, div{ padding: 0; margin: 0; font-size: 14px; height: 100%; }");
        sb.append(
                "    div{ background-color:#F8FAFC; display: flex; justify-content: center; align-items: center; flex-direction: column; }");
        sb.append("  </style>");

        sb.append("</head>");
        sb.append("<body>");
        sb.append("  <div>");
        sb.append("    <img src=\"").append(relaRoot)
                .append("/ncp/images/noPermission.png\" width=\"224\" height=\"128\" alt=\"\">");
        sb.append(ResManager.loadKDString("    <p> 没有许可 </p>", "NoCodeServlet_1", "bos-nocode-core"));
        sb.append("  </div>");
        sb.append("</body>");
        sb.append("</html>");
        return sb.toString();
    }

    private static String escapeJsString(String value) {
        final StringBuilder out = new StringBuilder(value.length());
        for (char c : value.toCharArray()) {
            if (c < 0x20 || c == 0x2028 || c == 0x2029 || "'\"\\<>&/".indexOf(c) >= 0) {
                out.append(String.format("\\u%04x", (int) c));
            } else {
                out.append(c);
            }
        }
        return out.toString();
    }

    private static String getCurrentUserId() {
        if (RequestContext.get() == null) {
            return "";
        }
        return String.valueOf(RequestContext.get().getCurrUserId());
    }

    private static String getTenantId() {
        if (RequestContext.get() == null) {
            return "";
        }
        return String.valueOf(RequestContext.get().getTenantId());
    }

    private static String getRelaRoot(String domainUrl) {
        if (domainUrl == null) {
            return null;
        }
        final String url = domainUrl.replace("http://", "").replace("https://", "");
        final String[] split = url.split("/");
        if (split.length == 1) {
            return "";
        }
        return "/" + split[split.length - 1];
    }
}
