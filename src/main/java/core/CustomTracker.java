/*
 * Sends a body with headers to a URL and returns the answer text; transport failures surface as
 * IOException.
 */
package core;

import java.io.IOException;
import java.util.Map;

/**
 * 网络客户端：发送请求体并返回应答体。
 */
public interface CustomTracker {

    String send(String url, byte[] body, Map<String, String> headers) throws IOException;
}
