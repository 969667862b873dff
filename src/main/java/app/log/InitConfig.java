/*
 * Adds an encryption switch to ConfigInfo. It starts false; when true, uploads are encrypted and
 * sent as octet-stream.
 */
package app.log;

/**
 * 初始化配置，另含加密开关。
 */
public class InitConfig extends ConfigInfo {

    private boolean encryptEnabled;

    public InitConfig(String appId, String channel) {
        super(appId, channel);
    }

    public boolean isEncryptEnabled() {
        return encryptEnabled;
    }

    public void setEncryptEnabled(boolean enabled) {
        encryptEnabled = enabled;
    }
}
