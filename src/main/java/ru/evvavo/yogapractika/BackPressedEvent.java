/*
 * Carries no data; its type alone identifies the event.
 */
package ru.evvavo.yogapractika;

public class BackPressedEvent {
    public BackPressedEvent() {
        super();
    }
}
