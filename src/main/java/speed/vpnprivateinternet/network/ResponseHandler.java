package speed.vpnprivateinternet.network;

import cz.msebera.android.httpclient.Header;

import com.loopj.android.http.JsonHttpResponseHandler;

import org.json.JSONObject;

// Handles the answers to a request sent to two hosts: the first success is passed on,
// a failure only once both requests have failed.
public class ResponseHandler extends JsonHttpResponseHandler {
    private boolean finished = false;
    private boolean failedOnce = false;

    private void handleError(int statusCode, Throwable e) {
        if (!failedOnce) {
            failedOnce = true;
        } else {
            onFailure(statusCode, e);
        }
    }

    @Override
    public void onFailure(int statusCode, Header[] headers, Throwable e, JSONObject response) {
        handleError(statusCode, e);
    }

    @Override
    public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
        if (!finished) {
            onFirstSuccess(statusCode, headers, response);
            finished = true;
        }
    }

    @Override
    public void onFailure(int statusCode, Header[] headers, String response, Throwable e) {
        handleError(statusCode, e);
    }

    public void onFirstSuccess(int statusCode, Header[] headers, JSONObject response) {
    }

    public void onFailure(int statusCode, Throwable e) {
    }
}
