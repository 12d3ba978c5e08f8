/*
 * Entry screen shown while the device holds no account of type "io.utk.account"; if one exists,
 * the activity closes at once in onCreate. addNewAccount first sends an analytics timing of the
 * time since onStart. It then starts AccountManager's add-account flow, whose callback opens
 * UTKActivity as a non-guest with the resulting bundle and closes this screen. The start time is a
 * static field, so it is shared by every instance of this activity.
 */
package io.utk.ui.activity;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.AccountManagerCallback;
import android.accounts.AccountManagerFuture;
import android.accounts.AuthenticatorException;
import android.accounts.OperationCanceledException;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;

import com.google.android.gms.analytics.HitBuilders;

import io.utk.UTKApplication;
import io.utk.creator.skin.R;
import io.utk.ui.fragment.HelloFragment;
import io.utk.util.Helper;
import io.utk.util.LogUtils;

import java.io.IOException;

public class HelloActivity extends FragmentActivity {
    private Account[] accounts;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_hello);
        AccountManager accountManager = AccountManager.get(this);
        accounts = accountManager.getAccountsByType("io.utk.account");
        // Finishes immediately when at least one account of this type is present.
        if (accounts.length > 0)
            finish();
    }

    private static long initTime;

    @Override
    public void onStart() {
        super.onStart();
        // Reset on every start, so the timing sent in addNewAccount counts from the last time the
        // screen started, not from its creation.
        initTime = System.currentTimeMillis();
    }

    public void addNewAccount() {
        // Track the event
        ((UTKApplication) getApplication()).sendTrackerEvent(
                new HitBuilders.TimingBuilder()
                        .setCategory("HelloFragment")
                        .setValue(System.currentTimeMillis() - initTime)
                        .setVariable("Add new Account")
                        .build());
        // Add new account
        AccountManager mAccountManager = AccountManager.get(this);
        // Passing this activity lets AccountManager launch the authenticator's screen itself. With
        // a null handler, the callback runs on the main thread.
        mAccountManager.addAccount("io.utk.account", "io.utk.AUTH_TOKEN.FULL_ACCESS", null, null, this,
                new AccountManagerCallback<Bundle>() {
                    @Override
                    public void run(AccountManagerFuture<Bundle> future) {
                        Bundle bnd = null;
                        try {
                            // The callback runs after the flow has ended, so getResult returns
                            // without waiting.
                            bnd = future.getResult();
                            LogUtils.log(HelloFragment.class, "New Account added: " + bnd.toString());
                        } catch (OperationCanceledException oce) {
                            // Proceed even when cancelled
                        } catch (final IOException | AuthenticatorException ioae) {
                            // On an I/O or authenticator failure an error alert is shown and
                            // UTKActivity is not started.
                            Helper.showErrorAlert(HelloActivity.this, "Failed to add an Account", ioae, true);
                            return;
                        }
                        // Reached after success or cancellation; after a cancellation bnd is still
                        // null, so UTKActivity receives a null accountBundle.
                        Intent i = new Intent(HelloActivity.this, UTKActivity.class);
                        i.putExtra("isGuest", false);
                        i.putExtra("accountBundle", bnd);
                        startActivity(i);
                        finish();
                    }
                }, null);
    }
}
