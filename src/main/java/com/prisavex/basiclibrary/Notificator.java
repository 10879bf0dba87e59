/*
 * Callback for reporting an event type with any number of parameters.
 */
package com.prisavex.basiclibrary;

public interface Notificator {
    public void doNotify(String type,Object...params);
}
