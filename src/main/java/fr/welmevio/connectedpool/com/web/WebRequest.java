/*
 * A Volley request whose answer body is parsed into a JSONObject. Callers fill headers, params and
 * optionally a file before queueing; Volley reads them when it sends the request. Volley then
 * calls getUrl, getHeaders, getBodyContentType and getBody, parses the answer in
 * parseNetworkResponse, and hands it to deliverResponse. The single params object becomes a query
 * string for GET and DELETE, and for POST, PUT and PATCH a JSON body or, when multipart, form
 * fields. Volley's response cache is turned off for every instance.
 */
package fr.welmevio.connectedpool.com.web;

import android.graphics.Bitmap;

import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.UUID;

/**
 * A request to the cloud or to a controller, answered by a JSON object. Its params are the JSON
 * body of a POST, or the query string of a GET or DELETE (Volley sends no body with those).
 */
public class WebRequest extends Request<JSONObject> {

    /**
     * May be null; deliverResponse checks for that.
     */
    private final Response.Listener<JSONObject> mListener;
    /**
     * Filled only by addHeaders; the content type comes from getBodyContentType, not from here.
     */
    private final Map<String, String> mHeaders = new HashMap<>();
    /**
     * Collects every addParams call, and a later value for the same key replaces the earlier one.
     */
    private final JSONObject mParams = new JSONObject();

    private boolean mMultiPart = false;
    /**
     * A random UUID per request, used as the multipart boundary in both the content type and the
     * body.
     */
    private final String mBoundary = UUID.randomUUID().toString();
    /**
     * The three file fields stay null until setFile gets a bitmap.
     */
    private String mFileField;
    private String mFileMimeType;
    private byte[] mFileData;

    public WebRequest(int method, String url, Response.Listener<JSONObject> listener, Response.ErrorListener errorListener) {
        super(method, url, errorListener);
        mListener = listener;
        setShouldCache(false);
    }

    /**
     * Headers with a null value are left out.
     */
    public void addHeaders(Map<String, String> headers) {
        for (Map.Entry<String, String> header : headers.entrySet()) {
            // Entries with a null key or value are skipped, and a repeated key replaces the stored
            // value.
            if (header.getKey() != null && header.getValue() != null)
                mHeaders.put(header.getKey(), header.getValue());
        }
    }

    /**
     * The keys are added to those already set; null adds nothing.
     */
    public void addParams(JSONObject params) {
        if (params == null)
            return;
        Iterator<String> keys = params.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            try {
                // If put rejects a value, that key is dropped silently and the remaining keys are
                // still copied.
                mParams.put(key, params.opt(key));
            } catch (JSONException ignored) {
            }
        }
    }

    /**
     * Package-private; in this package only WebConstants.createMultiPartRequest sets it.
     */
    void setMultiPart(boolean multiPart) {
        mMultiPart = multiPart;
    }

    /**
     * The image sent as the part named field of a multipart request, as PNG for "image/png" and
     * JPEG otherwise. A null bitmap sends no file.
     */
    public void setFile(String field, Bitmap bitmap, String mimeType) {
        if (bitmap == null)
            return;
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        // Quality 90 applies to JPEG; PNG is lossless and ignores it. A mime type other than
        // "image/png" is still encoded as JPEG but sent with the type as given. A second call
        // replaces the first file.
        bitmap.compress("image/png".equals(mimeType) ? Bitmap.CompressFormat.PNG : Bitmap.CompressFormat.JPEG, 90, stream);
        mFileField = field;
        mFileMimeType = mimeType;
        mFileData = stream.toByteArray();
    }

    @Override
    public Map<String, String> getHeaders() {
        return mHeaders;
    }

    private boolean hasBody() {
        // GET and DELETE carry no body, so their params go into the URL instead.
        return getMethod() == Method.POST || getMethod() == Method.PUT || getMethod() == Method.PATCH;
    }

    @Override
    public String getUrl() {
        String url = super.getUrl();
        if (hasBody() || mParams.length() == 0)
            return url;
        StringBuilder query = new StringBuilder(url);
        query.append(url.contains("?") ? '&' : '?');
        Iterator<String> keys = mParams.keys();
        try {
            while (keys.hasNext()) {
                String key = keys.next();
                query.append(URLEncoder.encode(key, "UTF-8")).append('=').append(URLEncoder.encode(String.valueOf(mParams.opt(key)), "UTF-8"));
                if (keys.hasNext())
                    query.append('&');
            }
        } catch (UnsupportedEncodingException ignored) {
        }
        return query.toString();
    }

    @Override
    public String getBodyContentType() {
        // The boundary here must match the one written in getBody; both read mBoundary.
        if (mMultiPart)
            return "multipart/form-data; boundary=" + mBoundary;
        return "application/json; charset=utf-8";
    }

    @Override
    public byte[] getBody() {
        // Null for methods without a body, even when params are set, since getUrl already put them
        // in the query string.
        if (!hasBody())
            return null;
        if (!mMultiPart)
            return mParams.toString().getBytes(StandardCharsets.UTF_8);

        ByteArrayOutputStream body = new ByteArrayOutputStream();
        Iterator<String> keys = mParams.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            // One text part per param, in the JSONObject's key order. A nested object or array is
            // written as its JSON text.
            writeText(body, "--" + mBoundary + "\r\nContent-Disposition: form-data; name=\"" + key + "\"\r\n\r\n" + mParams.opt(key) + "\r\n");
        }
        if (mFileData != null) {
            // The file name is the field name plus an extension: field "photo" with "image/png"
            // gives "photo.png".
            String fileName = mFileField + ("image/png".equals(mFileMimeType) ? ".png" : ".jpg");
            writeText(body, "--" + mBoundary + "\r\nContent-Disposition: form-data; name=\"" + mFileField + "\"; filename=\"" + fileName + "\"\r\nContent-Type: " + mFileMimeType + "\r\n\r\n");
            body.write(mFileData, 0, mFileData.length);
            writeText(body, "\r\n");
        }
        // The closing boundary ends the body even when there are no params and no file.
        writeText(body, "--" + mBoundary + "--\r\n");
        return body.toByteArray();
    }

    private static void writeText(ByteArrayOutputStream stream, String text) {
        byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        stream.write(bytes, 0, bytes.length);
    }

    @Override
    protected Response<JSONObject> parseNetworkResponse(NetworkResponse response) {
        try {
            // The charset comes from the Content-Type header, defaulting to UTF-8. An answer that
            // is a JSON array or is empty fails to parse, and the resulting ParseError goes to the
            // error listener.
            String json = new String(response.data, HttpHeaderParser.parseCharset(response.headers, "utf-8"));
            return Response.success(new JSONObject(json), HttpHeaderParser.parseCacheHeaders(response));
        } catch (UnsupportedEncodingException | JSONException e) {
            return Response.error(new ParseError(e));
        }
    }

    @Override
    protected void deliverResponse(JSONObject response) {
        // With a null listener, successful answers are dropped; failures still reach the error
        // listener given to the constructor.
        if (mListener != null)
            mListener.onResponse(response);
    }
}
