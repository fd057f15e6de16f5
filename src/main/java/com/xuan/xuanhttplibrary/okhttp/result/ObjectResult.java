/*
 * Holds the parsed data unchanged; getData returns exactly what the constructor received, null
 * included.
 */
package com.xuan.xuanhttplibrary.okhttp.result;

/**
 * A server reply whose "data" is one object.
 */
public class ObjectResult<T> {
    private final T data;

    public ObjectResult(T data) {
        this.data = data;
    }

    public T getData() {
        return data;
    }
}
