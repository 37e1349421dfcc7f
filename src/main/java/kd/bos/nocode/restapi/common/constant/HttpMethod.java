/*
 * Names the two request methods the API distinguishes, GET and POST.
 */
package kd.bos.nocode.restapi.common.constant;

public enum HttpMethod {
    GET, POST
}
