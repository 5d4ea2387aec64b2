/*
 * Stand-in for the billing library's launch-count trial, which no registry serves. It counts the
 * launches in a record store of its own; once the trial's launches are used it puts a screen
 * saying so in place of the game. There is no purchase: nothing resets the count.
 */
package com.fourthpass.billing.midp;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

public class TrialOnLaunches {
    private static final int TRIAL_LAUNCHES = 10;
    private static final String STORE_NAME = "trialLaunches";

    public static boolean expirationOnLaunches(MIDlet midlet) {
        if (launches() < TRIAL_LAUNCHES) {
            return false;
        }
        Form over = new Form("Trial");
        over.append("The trial is over.");
        Display.getDisplay(midlet).setCurrent(over);
        return true;
    }

    public static void setIsCheckedExpiration() {
        byte[] count = { (byte) (launches() + 1) };
        try {
            RecordStore store = RecordStore.openRecordStore(STORE_NAME, true);
            if (store.getNumRecords() == 0) {
                store.addRecord(count, 0, 1);
            } else {
                store.setRecord(1, count, 0, 1);
            }
            store.closeRecordStore();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private static int launches() {
        try {
            RecordStore store = RecordStore.openRecordStore(STORE_NAME, true);
            int count = store.getNumRecords() == 0 ? 0 : store.getRecord(1)[0];
            store.closeRecordStore();
            return count;
        } catch (Exception e) {
            e.printStackTrace();
            return TRIAL_LAUNCHES;
        }
    }
}
