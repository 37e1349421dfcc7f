/*
 * Maps a URL version segment to its constant.
 */
package kd.bos.nocode.restapi.common.constant;

/**
 * API 版本，名称为 URL 中紧跟 servlet 路径的前缀（含结尾的 "/"）
 */
public enum ApiVersion {
    ONE("v1/"),
    TWO("v2/");

    private final String name;

    ApiVersion(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public static ApiVersion of(String segment) {
        for (ApiVersion v : values()) {
            // The slash is appended here, so of("v2") returns TWO, while of("v2/") finds nothing
            // and returns null.
            if (v.name.equals(segment + "/")) {
                return v;
            }
        }
        return null;
    }
}
