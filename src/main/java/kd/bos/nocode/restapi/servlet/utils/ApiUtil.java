/*
 * Case-insensitive substring checks for a media type, either in the current request's Accept
 * header or in a given Content-Type value.
 */
package kd.bos.nocode.restapi.servlet.utils;

import javax.servlet.http.HttpServletRequest;

import kd.bos.nocode.restapi.servlet.context.RestApiContext;

public class ApiUtil {
    private ApiUtil() {
    }

    /** 当前请求的 Accept 头是否含该类型 */
    public static boolean isAcceptType(String type) {
        HttpServletRequest req = RestApiContext.getRequest();
        String accept = req == null ? null : req.getHeader("Accept");
        // This is a substring match, so "json" matches "application/json;charset=UTF-8". A missing
        // request or a missing header gives false.
        return accept != null && accept.toLowerCase().contains(type.toLowerCase());
    }

    public static boolean isContentType(String type, String contentType) {
        // A null contentType gives false; type itself must not be null.
        return contentType != null && contentType.toLowerCase().contains(type.toLowerCase());
    }
}
