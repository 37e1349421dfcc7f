package kd.bos.dataentity.resource;

import kd.bos.context.RequestContext;

/** Stand-in for the platform's ResManager: returns the given text itself, with %1$s-style arguments filled. */
public class ResManager {
    public static String loadKDString(String text, String key, String project, Object... args) {
        if (args == null || args.length == 0) {
            return text;
        }
        return String.format(text, args);
    }

    public static String getLanguage() {
        return RequestContext.get().getLang();
    }
}
