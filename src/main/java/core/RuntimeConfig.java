/*
 * Plain mutable holder read and written field by field; only uriPrefix and sessionTimeout start
 * with values, the rest start null or false.
 */
package core;

/**
 * 运行时可由 setter 修改的配置。
 */
public class RuntimeConfig {

    public String baseUrl;
    public String uriPrefix = "";
    public String userAgent;
    public String channel;
    public String locale;
    public String appName;
    public String versionName;
    /**
     * Thirty minutes in milliseconds: 30 × 60 × 1000 = 1,800,000.
     */
    public long sessionTimeout = 30 * 60 * 1000L;
    public String[] permissions;
    public boolean legacyMode;
    public boolean anonymous;
}
