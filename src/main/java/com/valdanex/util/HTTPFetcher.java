/*
 * Runs a single GET or POST over Volley and hands the outcome to a PendingResult as an HTTPResult,
 * which can be turned into JSON. request builds a fresh uncached queue for each call, wraps the
 * method, headers and body in a FetcherRequest, and starts the queue. Whichever listener fires,
 * success or error, stops that queue and finishes the result. Only a failure with no HTTP response
 * at all is reported as an error; any response that arrived, whatever its status, is reported as a
 * plain status code and body.
 */
package com.valdanex.util;

import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.BasicNetwork;
import com.android.volley.toolbox.HttpHeaderParser;
import com.android.volley.toolbox.HurlStack;
import com.android.volley.toolbox.NoCache;
import com.google.common.base.Charsets;

import java.io.UnsupportedEncodingException;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class HTTPFetcher {

    public class HTTPResult {

        private final int mStatusCode;
        private final String mBody;
        private final Exception mError;
        HTTPResult(int statusCode, String body, Exception error) {
            mStatusCode = statusCode;
            mBody = body;
            mError = error;
        }

        /**
         * There are two shapes. With no error, the result is error false plus code and body; a 404
         * page, for example, gives {"error":false,"code":404,...}. With an error, it is error true
         * plus the exception message, with no code or body.
         */
        public JSONObject toJSON() throws JSONException {
            JSONObject json = new JSONObject();

            if (mError == null) {
                json.put("error", false);
                json.put("code", mStatusCode);
                json.put("body", mBody);
            } else {
                json.put("error", true);
                json.put("errorDescription", mError.getMessage());
            }

            return json;
        }

    }

    private class FetcherRequest extends Request<HTTPResult> {

        private final Response.Listener<HTTPResult> mSuccessListener;
        private final String mBody;
        private final Map<String, String> mHeaders;

        public FetcherRequest(String method, String uri, Map<String, String> headers, String body, Response.Listener<HTTPResult> successListener, Response.ErrorListener errorListener) throws UnsupportedMethodError {
            // The method string is mapped before the superclass is built, so an unsupported method
            // throws here and out of request.
            super(HTTPFetcher.methodConstantForString(method), uri, errorListener);

            mHeaders = headers;

            mBody = body;

            mSuccessListener = successListener;
        }

        @Override
        protected Response<HTTPResult> parseNetworkResponse(NetworkResponse response) {
            int statusCode = response.statusCode;
            String body;
            try {
                // Decodes with the charset named in the response headers, and a name the platform
                // cannot decode falls back to UTF-8. parseNetworkResponseBody repeats this for
                // error responses.
                body = new String(response.data, HttpHeaderParser.parseCharset(response.headers));
            } catch (UnsupportedEncodingException e) {
                body = new String(response.data, Charsets.UTF_8);
            }
            // The cache entry is supplied because Volley's Response requires one, though the queue
            // is built with NoCache.
            return Response.success(new HTTPResult(statusCode, body, null), HttpHeaderParser.parseCacheHeaders(response));
        }

        @Override
        protected void deliverResponse(HTTPResult response) {
            mSuccessListener.onResponse(response);
        }

        @Override
        public byte[] getBody() {
            return mBody.getBytes(Charsets.UTF_8);
        }

        @Override
        public Map<String, String> getHeaders() {
            return mHeaders;
        }

    }

    public static class UnsupportedMethodError extends Exception {
        UnsupportedMethodError(String message) {
            super(message);
        }
    }

    private static int methodConstantForString(String method) throws UnsupportedMethodError {
        // Case-insensitive: "Post" and "POST" both map to POST, and anything else, such as "put",
        // throws UnsupportedMethodError.
        String lowerMethod = method.toLowerCase();
        if (lowerMethod.equals("get")) {
            return Request.Method.GET;
        } else if (lowerMethod.equals("post")) {
            return Request.Method.POST;
        } else {
            throw new UnsupportedMethodError("Unsupported HTTP method: " + method);
        }
    }

    private static String parseNetworkResponseBody(NetworkResponse networkResponse) {
        String body;
        try {
            body = new String(networkResponse.data, HttpHeaderParser.parseCharset(networkResponse.headers));
        } catch (UnsupportedEncodingException e) {
            body = new String(networkResponse.data, Charsets.UTF_8);
        }
        return body;
    }

    /**
     * Perform an HTTP request and call back with the result
     *
     * @param method The HTTP method to use: "get" or "post" (case-insensitive)
     * @param uri The HTTP URI
     * @param headers The HTTP headers
     * @param body The HTTP request body
     * @param result The {@link PendingResult} object for calling back
     */
    public void request(String method, String uri, final Map<String, String> headers, final String body, final PendingResult<HTTPResult> result) throws UnsupportedMethodError {

        // Each call gets a new queue that uses HttpURLConnection through HurlStack and no cache;
        // it runs until one of the listeners stops it.
        final RequestQueue queue = new RequestQueue(new NoCache(), new BasicNetwork(new HurlStack()));

        FetcherRequest fetcherRequest = new FetcherRequest(method, uri, headers, body, new Response.Listener<HTTPResult>() {
            @Override
            public void onResponse(HTTPResult httpResult) {
                // The queue's only request is finished, so stopping it ends its dispatcher
                // threads.
                queue.stop();
                result.finishWithResult(httpResult);
            }
        }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError volleyError) {
                queue.stop();
                // Volley also reports statuses outside the success range as errors; those carry a
                // networkResponse and are passed on as ordinary results with a null error.
                NetworkResponse networkResponse = volleyError.networkResponse;
                if (networkResponse == null) {
                    // No network response means something went wrong with the connection.
                    result.finishWithResult(new HTTPResult(-1, "", volleyError));
                } else {
                    String resultBody = HTTPFetcher.parseNetworkResponseBody(networkResponse);
                    result.finishWithResult(new HTTPResult(networkResponse.statusCode, resultBody, null));
                }

            }
        });

        queue.add(fetcherRequest);
        queue.start();

    }

}
