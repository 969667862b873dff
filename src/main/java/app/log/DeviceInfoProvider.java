package app.log;

import annotation.Nullable;

/**
 * 设备信息提供者接口。
 */
public interface DeviceInfoProvider {

    /**
     * @return 设备标识符字符串，可能为null
     */
    @Nullable
    public String getDeviceId();

    /**
     * @return 安装标识符字符串，可能为null
     */
    @Nullable
    public String getInstallId();
}
