/*
 * Removes script markup from text in two strengths: content is stripped and then entity-escaped,
 * while parameters are stripped and lose their angle brackets. Both apply the same three patterns
 * in the same order: script blocks, then event attributes, then script protocols.
 */
package kd.bos.nocode.restapi.common.util;

import java.util.regex.Pattern;

public class StringUtil {
    /**
     * DOTALL with a lazy body lets one match span lines but stop at the first closing tag.
     */
    private static final Pattern SCRIPT = Pattern.compile("<\\s*script[^>]*>.*?<\\s*/\\s*script\\s*>",
            Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
    /**
     * Removes only the attribute name and equals sign, e.g. "onclick=", leaving the attribute's
     * value text in place.
     */
    private static final Pattern EVENT = Pattern.compile("\\bon\\w+\\s*=", Pattern.CASE_INSENSITIVE);
    private static final Pattern JS_PROTOCOL = Pattern.compile("(java|vb)script\\s*:", Pattern.CASE_INSENSITIVE);

    private StringUtil() {
    }

    public static boolean isEmpty(String s) {
        return s == null || s.isEmpty();
    }

    /** 去掉脚本块、事件属性和脚本协议，再转义尖括号和引号；null 原样返回 */
    public static String cleanXSSContent(String value) {
        if (value == null) {
            return null;
        }
        String s = SCRIPT.matcher(value).replaceAll("");
        s = EVENT.matcher(s).replaceAll("");
        s = JS_PROTOCOL.matcher(s).replaceAll("");
        // Escaping runs after the pattern removal because the patterns need the raw angle brackets
        // to match.
        return s.replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;").replace("'", "&#39;");
    }

    /** 名称类参数：只去掉脚本内容与尖括号，不做实体转义；null 原样返回 */
    public static String cleanXSSParam(String value) {
        if (value == null) {
            return null;
        }
        String s = SCRIPT.matcher(value).replaceAll("");
        s = EVENT.matcher(s).replaceAll("");
        s = JS_PROTOCOL.matcher(s).replaceAll("");
        return s.replace("<", "").replace(">", "");
    }
}
