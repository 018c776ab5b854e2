/*
 * Records the user's answer to the mobile data prompt in the owner's shared result array and wakes
 * one thread waiting on the owner's lock. Choice 0 means wait for Wi-Fi, and any other choice
 * allows mobile data.
 */
package com.dorvania.client;

import android.content.DialogInterface;

public final class DataChoiceListener implements DialogInterface.OnClickListener {
    public final int choice;
    public final MobileDataPrompt owner;

    public DataChoiceListener(MobileDataPrompt owner, int choice) {
        this.choice = choice;
        this.owner = owner;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // result[0]: answered, result[1]: mobile data allowed.
        switch (this.choice) {
            case 0:
                // Both flags are written under the lock before notify, so the woken thread reads
                // the answered flag and the answer together.
                synchronized (this.owner.lock) {
                    this.owner.result[0] = true;
                    this.owner.result[1] = false;
                    this.owner.lock.notify();
                }
                return;
            default:
                synchronized (this.owner.lock) {
                    this.owner.result[0] = true;
                    this.owner.result[1] = true;
                    this.owner.lock.notify();
                }
                return;
        }
    }
}
