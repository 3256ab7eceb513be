/*
 * Carries one boolean, set at construction and read through getFlag.
 */
package com.aldezo.main.services.events;

public class SendHelpCompleteEvent {

    private boolean flag = false;

    public SendHelpCompleteEvent(boolean flag) {
        this.flag = flag;
    }

    public boolean getFlag() {
        return flag;
    }

}
