/*
 * Binds the system's account framework to this app's authenticator; each bind builds a fresh
 * UTKAccountAuthenticator on the service's context.
 */
package io.utk.authentication;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * Hands the AccountManager the authenticator of "io.utk.account" accounts
 * (res/xml/authenticator.xml).
 */
public class UTKAuthenticatorService extends Service {

    @Override
    public IBinder onBind(Intent intent) {
        return new UTKAccountAuthenticator(this).getIBinder();
    }
}
