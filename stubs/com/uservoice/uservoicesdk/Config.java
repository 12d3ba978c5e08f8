// Plain stand-in for the UserVoice help-desk SDK's settings (com.uservoice.uservoicesdk): the
// site and the user that UserVoice.init is given; nothing reads them here.
package com.uservoice.uservoicesdk;

public class Config {
    private final String site;
    private String userId, userName, userEmail;

    public Config(String site) {
        this.site = site;
    }

    public void identifyUser(String id, String name, String email) {
        this.userId = id;
        this.userName = name;
        this.userEmail = email;
    }
}
