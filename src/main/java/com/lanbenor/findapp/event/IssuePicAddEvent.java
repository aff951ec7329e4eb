/*
 * Carries no data; only the fact that an instance was created matters.
 */
package com.lanbenor.findapp.event;

public class IssuePicAddEvent {
    public IssuePicAddEvent() {
    }
}
