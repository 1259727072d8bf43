// Stand-in for the Tune SDK's request listener (com.tune.TuneListener). The stand-in Tune calls the
// two enqueued callbacks; it never gets a server answer, so the other two are not called.
package com.tune;

import org.json.JSONObject;

public interface TuneListener {
    void enqueuedActionWithRefId(String refId);

    void enqueuedRequest(String url, JSONObject postData);

    void didSucceedWithData(JSONObject data);

    void didFailWithError(JSONObject error);
}
