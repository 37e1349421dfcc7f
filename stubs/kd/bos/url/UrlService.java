package kd.bos.url;

/**
 * Stand-in for the platform's UrlService: the domain URL of the web context, from the setting
 * {@code nocode.domainUrl} (default: this machine's web start, http://127.0.0.1:8080/ierp).
 */
public class UrlService {
    public static String getDomainContextUrl() {
        return System.getProperty("nocode.domainUrl", "http://127.0.0.1:8080/ierp");
    }
}
