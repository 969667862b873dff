package data;

import app.log.DataListener;

/**
 * 调用方对服务器应答的处理者。
 */
public interface DataHandler extends DataListener {
}
