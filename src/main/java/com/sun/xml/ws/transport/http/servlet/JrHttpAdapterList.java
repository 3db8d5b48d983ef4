/*
 * Interface declaring one method, jrReplaceState, that takes an HttpAdapterList.
 */
package com.sun.xml.ws.transport.http.servlet;

import com.sun.xml.ws.transport.http.HttpAdapterList;

public interface JrHttpAdapterList {
    void jrReplaceState(HttpAdapterList httpAdapterList);
}
