/*
 * Holds an app id and channel fixed at construction, plus an optional tag set later. AppLogImpl
 * passes the tag to DataStorage to pick its storage.
 */
package app.log;

/**
 * SDK 的基本配置：app id、渠道和 tag。
 */
public class ConfigInfo {

    private final String appId;
    private final String channel;
    private String tag;

    public ConfigInfo(String appId, String channel) {
        this.appId = appId;
        this.channel = channel;
    }

    public String getAppId() {
        return appId;
    }

    public String getChannel() {
        return channel;
    }

    public String getTag() {
        return tag;
    }

    public void setTag(String tag) {
        this.tag = tag;
    }
}
