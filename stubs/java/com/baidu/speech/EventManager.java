package com.baidu.speech;

/**
 * Stand-in for the Baidu speech SDK's event manager: commands go in by send, events come out to
 * the registered listeners.
 */
public interface EventManager {
    void registerListener(EventListener listener);

    void unregisterListener(EventListener listener);

    void send(String name, String params, byte[] data, int offset, int length);
}
