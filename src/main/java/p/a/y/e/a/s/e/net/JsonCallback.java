/*
 * Provides the parsing half of RequestBuilder: parse runs on OkHttp's worker thread, and
 * RequestBuilder then posts onResponse or onError to the main thread. Only "data" is read,
 * converted to dataClass.
 */
package p.a.y.e.a.s.e.net;

import com.alibaba.fastjson.JSONObject;
import com.xuan.xuanhttplibrary.okhttp.result.ObjectResult;

import java.io.IOException;

import okhttp3.Call;

/**
 * Receives a reply of the form {"resultCode":..,"data":{..}} on the main thread as an
 * ObjectResult whose data is read as the given class (for String, the data's JSON text). A failed
 * call or a reply that is not such JSON goes to onError.
 */
public abstract class JsonCallback {
    private final Class<?> dataClass;

    public JsonCallback(Class<?> dataClass) {
        this.dataClass = dataClass;
    }

    public abstract void onResponse(Object response);

    public abstract void onError(Call call, Exception e);

    ObjectResult<?> parse(String body) throws IOException {
        JSONObject json = JSONObject.parseObject(body);
        // fastjson gives null for an empty body. Text that is not JSON throws fastjson's runtime
        // exception instead, which RequestBuilder also sends to onError.
        if (json == null) {
            throw new IOException("Empty reply");
        }
        // A reply without "data" yields an ObjectResult holding null, not an error.
        return new ObjectResult<>(json.getObject("data", dataClass));
    }
}
