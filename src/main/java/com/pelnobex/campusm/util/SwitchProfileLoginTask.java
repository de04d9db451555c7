/*
 * Repeats the profile switch with the helper's stored first name, surname, email and password,
 * passing false as the final flag.
 */
package com.pelnobex.campusm.util;

class SwitchProfileLoginTask implements Runnable {
    final SwitchProfileHelper helper;

    SwitchProfileLoginTask(SwitchProfileHelper helper) {
        this.helper = helper;
    }

    @Override
    public void run() {
        SwitchProfileHelper.switchToProfile(helper, helper.profile.firstName, helper.profile.surname, helper.profile.email, helper.profile.password, false);
    }
}
