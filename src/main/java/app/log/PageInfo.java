package app.log;

import org.json.JSONObject;

/**
 * 页面信息接口，用于访问有关当前页面的信息。
 */
public interface PageInfo {

    /**
     * 返回页面的标题。
     */
    String title();

    /**
     * 返回页面的路径。
     */
    String path();

    /**
     * 将页面信息转换为JSON对象。
     */
    JSONObject toJson();
}
