/*
 * Describes the server-settings info request for BaseTask: a GET to the base URL plus
 * "/server_settings/info". It sends header X-Oss-Server-Info-Accept set to "1" and asks for the
 * response data to be kept.
 */
package jp.co.telvezo.smartfield.net.task;

import java.util.HashMap;
import java.util.Map;

import jp.co.telvezo.smartfield.net.RequestInfo;

/**
 * サーバ情報を取得するタスク.
 *
 */
public class ServerInfoTask extends BaseTask {

    /**
     * コンストラクタ.
     *
     * @param callback コールバック
     * @param url      URL
     * @param info     リクエスト情報
     */
    public ServerInfoTask(ICallback callback, String url, RequestInfo info) {
        super(callback, url, info);
    }

    @Override
    protected String getUrl() {
        // The suffix is appended as is: a base of "host/api" gives
        // "host/api/server_settings/info", and a trailing slash on the base would produce "//".
        return _url + "/server_settings/info";
    }

    @Override
    protected Map<String, String> getRequestHeaders() {
        Map<String, String> headers = new HashMap<>();
        headers.put("X-Oss-Server-Info-Accept", "1");
        return headers;
    }

    @Override
    protected String getRequestMethod() {
        return "GET";
    }

    @Override
    protected boolean needsResponseData() {
        return true;
    }

    @Override
    protected int getFlag() {
        return 12;
    }
}
