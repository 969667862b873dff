package app.log;

import java.util.Map;

/**
 * 参数提供者接口，用户可通过实现此接口向SDK提供自定义参数。
 */
public interface ParamsProvider {

    /**
     * 返回自定义参数。
     *
     * @return 自定义参数映射，key为参数名，value为参数值
     */
    Map<String, String> getParams();
}
