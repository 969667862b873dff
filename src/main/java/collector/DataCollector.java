package collector;

import app.log.DeviceInfoProvider;

/**
 * 调用方提供的设备标识来源，非 null 的标识优先。
 */
public interface DataCollector extends DeviceInfoProvider {
}
