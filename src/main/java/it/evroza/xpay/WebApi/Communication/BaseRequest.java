/*
 * Sends a Volley POST or other request whose body is a JSON string, and turns the reply bytes into
 * a typed ApiBaseResponse with Gson. The body string is kept here so getBody can encode it as
 * UTF-8 and getRequestBody can return it. parseNetworkResponse decodes the bytes with the reply's
 * charset, logs the status and headers, and builds the response object of class cls.
 */
package it.evroza.xpay.WebApi.Communication;

import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;
import com.android.volley.toolbox.JsonRequest;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;

import it.evroza.xpay.Models.WebApi.Responses.ApiBaseResponse;
import it.evroza.xpay.Utils.XPayLogger;

import java.io.UnsupportedEncodingException;
import java.util.Map;

public class BaseRequest<RESPONSE extends ApiBaseResponse> extends JsonRequest<RESPONSE> {

    private static final String TAG = "BaseRequest";

    private Gson gson = new Gson();
    private Class<RESPONSE> cls;
    private String mRequestBody;

    /**
     * cls is needed because the generic RESPONSE type is erased at runtime, so Gson has no other
     * way to know which class to build.
     */
    protected BaseRequest(int method, String url, String mRequestBody, Response.Listener<RESPONSE> listener,
                          Response.ErrorListener errorListener, Class<RESPONSE> cls) {
        super(method, url, mRequestBody, listener, errorListener);
        this.mRequestBody = mRequestBody;
        this.cls = cls;
    }

    /**
     * Getter para body de request
     */
    @Override
    public byte[] getBody() {
        byte[] body = null;
        try {
            // A null body string makes Volley send no body; otherwise the UTF-8 bytes match the
            // charset named in the Content-Type header that ApiRequestUtils sets.
            return mRequestBody == null ? null : mRequestBody.getBytes("utf-8");
        } catch (UnsupportedEncodingException uee) {
            XPayLogger.logError("Unsupported Encoding while trying to get the bytes of "
                    + mRequestBody + " using utf-8\nError: " + uee.getMessage());
        }
        // Reached only when UTF-8 encoding fails, so the result is still null.
        return body;
    }

    /**
     * RequestBody String getter
     * @return request Body
     */
    public String getRequestBody() {
        return mRequestBody;
    }
    /**
     * Decode from JSON a {@link ApiBaseResponse} response
     *
     */
    @Override
    protected Response<RESPONSE> parseNetworkResponse(NetworkResponse response) {
        try {
            // The charset comes from the reply's Content-Type header, and Volley falls back to its
            // default when the header has none.
            String json = new String(response.data,
                    HttpHeaderParser.parseCharset(response.headers));
            StringBuilder builder = new StringBuilder();
            for (Map.Entry entry : response.headers.entrySet()) {
                builder.append("\t").append(entry);
            }
            XPayLogger.logInfo("Response of network with \nHTTP STATUS CODE: " + response.statusCode + "\n" +
                    "HEADERS: " + builder);
            return Response.success(gson.fromJson(json, cls),
                    HttpHeaderParser.parseCacheHeaders(response));
        } catch (UnsupportedEncodingException | JsonSyntaxException e) {
            // A bad charset or malformed JSON becomes a ParseError, which Volley delivers to the
            // error listener instead of the success listener.
            return Response.error(new ParseError(e));
        }
    }
}
