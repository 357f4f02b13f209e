package speed.vpnprivateinternet.network;

import a.a.a.a.e_2;

import com.a.a.a.f;

import org.json.JSONObject;

// Handles the answers to a request sent to two hosts: the first success is passed on,
// a failure only once both requests have failed.
public class ResponseHandler extends f {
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
    public void a(int statusCode, e_2[] headers, Throwable e, JSONObject response) {
        handleError(statusCode, e);
    }

    @Override
    public void a_(int statusCode, e_2[] headers, JSONObject response) {
        if (!finished) {
            onSuccess(statusCode, headers, response);
            finished = true;
        }
    }

    @Override
    public void a(int statusCode, e_2[] headers, String response, Throwable e) {
        handleError(statusCode, e);
    }

    public void onSuccess(int statusCode, e_2[] headers, JSONObject response) {
    }

    public void onFailure(int statusCode, Throwable e) {
    }
}
