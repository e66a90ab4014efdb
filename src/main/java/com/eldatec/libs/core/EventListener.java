/*
 * Contract for EventManager listeners; the returned flag feeds the result of fire.
 */
package com.eldatec.libs.core;

/**
 * Receives every event fired on the EventManager; returns true when it handled the event.
 */
public interface EventListener {
    boolean onEventReceived(Object event);
}
