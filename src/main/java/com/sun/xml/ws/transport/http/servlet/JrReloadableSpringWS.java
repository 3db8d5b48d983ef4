/*
 * Lets a servlet delegate receive a reloader Runnable after servlet init.
 */
package com.sun.xml.ws.transport.http.servlet;

public interface JrReloadableSpringWS {
    void setReloader(Runnable reloader);
}
