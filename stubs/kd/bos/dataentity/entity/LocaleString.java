package kd.bos.dataentity.entity;

import java.util.HashMap;
import java.util.Map;

import kd.bos.context.RequestContext;

/** Stand-in for the platform's LocaleString: a text per language; its plain value is the current language's (else zh_CN). */
public class LocaleString extends HashMap<String, String> {
    public LocaleString() {
    }

    public LocaleString(String value) {
        setLocaleValue(value);
    }

    public LocaleString(String lang, String value) {
        put(lang, value);
    }

    public static LocaleString fromMap(Map<String, String> map) {
        LocaleString s = new LocaleString();
        if (map != null) {
            map.forEach((k, v) -> s.put(k, v == null ? null : String.valueOf(v)));
        }
        return s;
    }

    public String getLocaleValue() {
        String v = get(RequestContext.get().getLang());
        return v != null ? v : get("zh_CN");
    }

    public void setLocaleValue(String value) {
        put(RequestContext.get().getLang(), value);
    }

    @Override
    public String toString() {
        String v = getLocaleValue();
        return v == null ? "" : v;
    }
}
