/*
 * Passes the result type and query methods straight to BaseProtocol.
 */
package com.lanbenor.framework.protocol;

public abstract class BaseYzlProtocol<T> extends BaseProtocol<T> {

    public BaseYzlProtocol(Class<T> type, int... queryMethod) {
        super(type, queryMethod);
    }
}
