package io.utk.testing;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.accounts.AccountManager;
import android.accounts.AccountManagerCallback;
import android.accounts.AccountManagerFuture;
import android.accounts.AuthenticatorException;
import android.accounts.IAccountAuthenticator;
import android.accounts.IAccountAuthenticatorResponse;
import android.accounts.OperationCanceledException;
import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAccountManager;

import java.util.concurrent.TimeUnit;

/**
 * The host's part of AccountManager.addAccount, which Robolectric's own shadow leaves out: it binds
 * the app's authenticator service (found through its AccountAuthenticator intent filter in the
 * manifest), asks it to add an account, starts the activity it answers with from the calling
 * activity, and completes the future (and its callback, on the main looper) when the
 * authenticator's response arrives.
 */
@Implements(AccountManager.class)
public class AuthenticatorAccountManager extends ShadowAccountManager {

    @Implementation
    @Override
    protected AccountManagerFuture<Bundle> addAccount(String accountType, String authTokenType, String[] requiredFeatures,
                                                      Bundle addAccountOptions, Activity activity,
                                                      AccountManagerCallback<Bundle> callback, Handler handler) {
        Future future = new Future(callback, handler);
        try {
            Application app = RuntimeEnvironment.getApplication();
            ResolveInfo info = app.getPackageManager().resolveService(
                    new Intent(AccountManager.ACTION_AUTHENTICATOR_INTENT).setPackage(app.getPackageName()),
                    PackageManager.GET_META_DATA);
            @SuppressWarnings("unchecked")
            Class<? extends Service> serviceClass = (Class<? extends Service>) Class.forName(info.serviceInfo.name);
            Service service = Robolectric.buildService(serviceClass).create().get();
            shadowOf(app).grantPermissions(Manifest.permission.ACCOUNT_MANAGER);
            IAccountAuthenticator authenticator = IAccountAuthenticator.Stub.asInterface(
                    service.onBind(new Intent(AccountManager.ACTION_AUTHENTICATOR_INTENT)));
            authenticator.addAccount(future.response(activity), accountType, authTokenType, requiredFeatures,
                    addAccountOptions == null ? new Bundle() : addAccountOptions);
        } catch (Exception e) {
            future.fail(new AuthenticatorException(e));
        }
        return future;
    }

    private static final class Future implements AccountManagerFuture<Bundle> {
        private final AccountManagerCallback<Bundle> callback;
        private final Handler handler;
        private Bundle result;
        private Exception error;
        private boolean done;

        Future(AccountManagerCallback<Bundle> callback, Handler handler) {
            this.callback = callback;
            this.handler = handler == null ? new Handler(Looper.getMainLooper()) : handler;
        }

        IAccountAuthenticatorResponse response(final Activity activity) {
            return new IAccountAuthenticatorResponse.Stub() {
                @Override
                public void onResult(Bundle bundle) {
                    Intent intent = bundle == null ? null : bundle.getParcelable(AccountManager.KEY_INTENT);
                    if (intent != null && activity != null) {
                        activity.startActivity(intent);
                    } else if (intent == null) {
                        complete(bundle, null);
                    }
                }

                @Override
                public void onRequestContinued() {
                }

                @Override
                public void onError(int code, String message) {
                    complete(null, code == AccountManager.ERROR_CODE_CANCELED
                            ? new OperationCanceledException(message) : new AuthenticatorException(message));
                }
            };
        }

        void fail(Exception e) {
            complete(null, e);
        }

        private synchronized void complete(Bundle bundle, Exception e) {
            if (done) {
                return;
            }
            result = bundle;
            error = e;
            done = true;
            if (callback != null) {
                handler.post(() -> callback.run(this));
            }
        }

        @Override
        public boolean cancel(boolean mayInterruptIfRunning) {
            complete(null, new OperationCanceledException());
            return true;
        }

        @Override
        public boolean isCancelled() {
            return done && error instanceof OperationCanceledException;
        }

        @Override
        public synchronized boolean isDone() {
            return done;
        }

        @Override
        public synchronized Bundle getResult() throws OperationCanceledException, AuthenticatorException {
            if (!done) {
                throw new IllegalStateException("The account flow has not ended yet");
            }
            if (error instanceof OperationCanceledException) {
                throw (OperationCanceledException) error;
            }
            if (error != null) {
                throw (AuthenticatorException) error;
            }
            return result;
        }

        @Override
        public Bundle getResult(long timeout, TimeUnit unit) throws OperationCanceledException, AuthenticatorException {
            return getResult();
        }
    }
}
