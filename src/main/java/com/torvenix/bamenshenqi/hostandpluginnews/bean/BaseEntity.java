package com.torvenix.bamenshenqi.hostandpluginnews.bean;

/**
 * A result the plugin hands to the host: a status (1 init, 256 sign-in, 512 payment) and its
 * content.
 */
public class BaseEntity<T> {
    private final int status;
    private final T content;

    public BaseEntity(int status, T content) {
        this.status = status;
        this.content = content;
    }

    public int getStatus() {
        return status;
    }

    public T getContent() {
        return content;
    }
}
