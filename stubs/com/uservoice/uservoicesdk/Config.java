// Plain stand-in for the UserVoice help-desk SDK's settings (com.uservoice.uservoicesdk): the
// site and the user that UserVoice.init is given; nothing reads them here.
package com.uservoice.uservoicesdk;

public class Config {

    public Config(String site) {
    }

    public void identifyUser(String id, String name, String email) {
    }
}
