/*
 * A shadow of AccountManager that runs the add-account and auth-token flows through the app's own
 * authenticator service. It also moves an account's stored data when the account is renamed. Each
 * flow creates a private Future before it asks anything. The Future's response stub receives the
 * authenticator's answers: it stores a returned token, starts or announces a returned intent, and
 * completes the Future. Completing runs the callback through a Handler, by default on the main
 * looper, so callers see it only while the looper runs. getAuthToken answers at once from a stored
 * token and binds the authenticator only when no token is stored. A freshly created service
 * instance answers each request.
 */
package io.utk.testing;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.AccountManagerCallback;
import android.accounts.AccountManagerFuture;
import android.accounts.AuthenticatorException;
import android.accounts.IAccountAuthenticator;
import android.accounts.IAccountAuthenticatorResponse;
import android.accounts.OperationCanceledException;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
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
import org.robolectric.util.ReflectionHelpers;

import java.util.List;
import java.util.Map;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

/**
 * The host's part of the account flows, which Robolectric's own shadow leaves out. addAccount and
 * getAuthToken bind the app's authenticator service (found through its AccountAuthenticator intent
 * filter in the manifest) and ask it; an activity it answers with is started from the calling
 * activity, or, without one, announced by a sign-in notification when the caller asked for that;
 * a token it returns is stored, as the system does; the future (and its callback, on the main
 * looper) completes when the authenticator's response arrives. renameAccount keeps the account's
 * password, user data and tokens under the new name.
 */
@Implements(AccountManager.class)
public class AuthenticatorAccountManager extends ShadowAccountManager {

    /**
     * The response has no account or token type, so a token in an addAccount reply is never
     * stored. A returned intent is started from the activity when one is given. Null options
     * become an empty Bundle before they reach the authenticator.
     */
    @Implementation
    @Override
    protected AccountManagerFuture<Bundle> addAccount(String accountType, String authTokenType, String[] requiredFeatures,
                                                      Bundle addAccountOptions, Activity activity,
                                                      AccountManagerCallback<Bundle> callback, Handler handler) {
        Future<Bundle> future = new Future<>(callback, handler);
        try {
            authenticator().addAccount(future.response(activity, null, null, false), accountType, authTokenType,
                    requiredFeatures, addAccountOptions == null ? new Bundle() : addAccountOptions);
        } catch (Exception e) {
            // A failure to find, create or call the service completes the future with an
            // AuthenticatorException, so getResult throws it and the callback still runs.
            future.fail(new AuthenticatorException(e));
        }
        return future;
    }

    @Implementation
    @Override
    protected AccountManagerFuture<Bundle> getAuthToken(Account account, String authTokenType, Bundle options,
                                                        Activity activity, AccountManagerCallback<Bundle> callback,
                                                        Handler handler) {
        // The caller's activity takes any intent the authenticator returns, so no notification is
        // asked for.
        return getAuthToken(account, authTokenType, options, activity, false, callback, handler);
    }

    @Implementation
    @Override
    protected AccountManagerFuture<Bundle> getAuthToken(Account account, String authTokenType, Bundle options,
                                                        boolean notifyAuthFailure, AccountManagerCallback<Bundle> callback,
                                                        Handler handler) {
        // Without an activity, a returned intent only becomes a notification when
        // notifyAuthFailure is true.
        return getAuthToken(account, authTokenType, options, null, notifyAuthFailure, callback, handler);
    }

    @Implementation
    @Override
    protected String blockingGetAuthToken(Account account, String authTokenType, boolean notifyAuthFailure) {
        // The shadowed method declares no checked exceptions: a failed request gives no token.
        try {
            // getResult never waits. A token comes back only if the flow ended during the call,
            // either from a stored token or from an authenticator that answered inside the binder
            // call. A flow still open throws IllegalStateException, and like a cancellation or
            // authenticator error it yields null here.
            Bundle result = getAuthToken(account, authTokenType, null, null, notifyAuthFailure, null, null).getResult();
            // result is null when the authenticator answered with a null bundle.
            return result == null ? null : result.getString(AccountManager.KEY_AUTHTOKEN);
        } catch (Exception e) {
            return null;
        }
    }

    @Implementation
    protected AccountManagerFuture<Account> renameAccount(Account account, String newName,
                                                          AccountManagerCallback<Account> callback, Handler handler) {
        Account renamed = new Account(newName, account.type);
        // These reads reach into ShadowAccountManager's private fields by name. If a field is
        // missing, ReflectionHelpers throws.
        List<Account> accounts = ReflectionHelpers.getField(this, "accounts");
        // The account keeps its place in the list. An account that is not present gives indexOf
        // -1, and set then throws IndexOutOfBoundsException.
        accounts.set(accounts.indexOf(account), renamed);
        // Each of the three maps moves its value to the new key. The containsKey check keeps an
        // account without, say, a token from getting a null entry.
        for (String field : new String[]{"authTokens", "userData", "passwords"}) {
            Map<Account, Object> values = ReflectionHelpers.getField(this, field);
            if (values.containsKey(account)) {
                values.put(renamed, values.remove(account));
            }
        }
        // Recorded so that getPreviousName on the new account returns the old name.
        setPreviousAccountName(renamed, account.name);
        Future<Account> future = new Future<>(callback, handler);
        // The rename is done before the future is returned; a given callback is still only posted.
        future.complete(renamed, null);
        return future;
    }

    private AccountManagerFuture<Bundle> getAuthToken(Account account, String authTokenType, Bundle options, Activity activity,
                                                      boolean notifyAuthFailure, AccountManagerCallback<Bundle> callback,
                                                      Handler handler) {
        Future<Bundle> future = new Future<>(callback, handler);
        // A token stored earlier by signIn, by setAuthToken or by an earlier flow's reply ends the
        // flow without asking the authenticator.
        String stored = peekAuthToken(account, authTokenType);
        try {
            if (stored != null) {
                // The bundle carries the same keys as the system's reply: account name, account
                // type and token.
                future.complete(tokenBundle(account, stored), null);
            } else {
                authenticator().getAuthToken(future.response(activity, account, authTokenType, notifyAuthFailure), account,
                        authTokenType, options == null ? new Bundle() : options);
            }
        } catch (Exception e) {
            future.fail(new AuthenticatorException(e));
        }
        return future;
    }

    private static Bundle tokenBundle(Account account, String token) {
        Bundle bundle = new Bundle();
        bundle.putString(AccountManager.KEY_ACCOUNT_NAME, account.name);
        bundle.putString(AccountManager.KEY_ACCOUNT_TYPE, account.type);
        bundle.putString(AccountManager.KEY_AUTHTOKEN, token);
        return bundle;
    }

    /** The app's authenticator service, created on the main thread as the system does. */
    private static IAccountAuthenticator authenticator() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // If the manifest declares no service for the authenticator action, info is null; the
        // exception that follows reaches the callers' catch and becomes an AuthenticatorException.
        ResolveInfo info = app.getPackageManager().resolveService(
                new Intent(AccountManager.ACTION_AUTHENTICATOR_INTENT).setPackage(app.getPackageName()),
                PackageManager.GET_META_DATA);
        @SuppressWarnings("unchecked")
        Class<? extends Service> serviceClass = (Class<? extends Service>) Class.forName(info.serviceInfo.name);
        // Service creation is wrapped in a FutureTask so it runs on the main thread. From the main
        // thread it runs in place. From another thread it is posted, and the get below waits up to
        // 15 s for the main looper to run it (for example through AppHost.await); otherwise a
        // TimeoutException ends the flow.
        FutureTask<Service> service = new FutureTask<>(() -> Robolectric.buildService(serviceClass).create().get());
        if (Looper.myLooper() == Looper.getMainLooper()) {
            service.run();
        } else {
            new Handler(Looper.getMainLooper()).post(service);
        }
        // The framework's authenticator binder checks that its caller holds ACCOUNT_MANAGER;
        // without this grant each call would fail with a SecurityException.
        shadowOf(app).grantPermissions(Manifest.permission.ACCOUNT_MANAGER);
        // Bound, it runs: the system lists it among the running services
        ActivityManager.RunningServiceInfo running = new ActivityManager.RunningServiceInfo();
        running.service = new ComponentName(app, serviceClass);
        // The running-services list is replaced by this single service, not added to.
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setServices(List.of(running));
        // For the service's local binder, asInterface returns the binder object itself. Calls to
        // it therefore run on this thread, and an authenticator that answers at once completes the
        // future before addAccount or getAuthToken returns.
        return IAccountAuthenticator.Stub.asInterface(service.get(15, TimeUnit.SECONDS)
                .onBind(new Intent(AccountManager.ACTION_AUTHENTICATOR_INTENT)));
    }

    /**
     * result, error and done change only under this object's monitor, and the first completion
     * wins.
     */
    private final class Future<T> implements AccountManagerFuture<T> {
        private final AccountManagerCallback<T> callback;
        private final Handler handler;
        private T result;
        private Exception error;
        private boolean done;

        Future(AccountManagerCallback<T> callback, Handler handler) {
            this.callback = callback;
            // By default the callback runs on the main looper, so it runs only when AppHost.idle
            // or await drives the looper.
            this.handler = handler == null ? new Handler(Looper.getMainLooper()) : handler;
        }

        /** The authenticator's answers: for getAuthToken, the account and token type asked about. */
        IAccountAuthenticatorResponse response(final Activity activity, final Account account, final String tokenType,
                                               final boolean notifyAuthFailure) {
            return new IAccountAuthenticatorResponse.Stub() {
                @Override
                @SuppressWarnings("unchecked")
                public void onResult(Bundle bundle) {
                    // An intent in the answer means the authenticator needs the user.
                    Intent intent = bundle == null ? null : bundle.getParcelable(AccountManager.KEY_INTENT);
                    // A token is stored only in getAuthToken flows, where account is set, so the
                    // next getAuthToken for that account and type finds it without the
                    // authenticator.
                    if (account != null && bundle != null && bundle.getString(AccountManager.KEY_AUTHTOKEN) != null) {
                        setAuthToken(account, tokenType, bundle.getString(AccountManager.KEY_AUTHTOKEN));
                    }
                    // With an activity, the intent is started and the future stays open; only a
                    // later onResult or onError on this response ends it.
                    if (intent != null && activity != null) {
                        activity.startActivity(intent);
                        return;
                    }
                    // This is reached only from getAuthToken flows, since addAccount passes false;
                    // there the account is never null. Either way the bundle, intent included,
                    // becomes the result.
                    if (intent != null && notifyAuthFailure) {
                        notifySignIn(account, intent);
                    }
                    // T is Bundle in both flows that build a response, so the cast holds.
                    complete((T) bundle, null);
                }

                @Override
                public void onRequestContinued() {
                }

                @Override
                public void onError(int code, String message) {
                    // ERROR_CODE_CANCELED becomes OperationCanceledException, which makes
                    // isCancelled true and getResult throw it; any other code becomes
                    // AuthenticatorException.
                    complete(null, code == AccountManager.ERROR_CODE_CANCELED
                            ? new OperationCanceledException(message) : new AuthenticatorException(message));
                }
            };
        }

        void fail(Exception e) {
            complete(null, e);
        }

        synchronized void complete(T value, Exception e) {
            // A second completion, such as cancel after a result or an answer after a failure,
            // leaves the first outcome and posts no second callback.
            if (done) {
                return;
            }
            result = value;
            error = e;
            done = true;
            notifyAll();
            if (callback != null) {
                // The callback is posted rather than run in place, so it never runs inside the
                // authenticator's call.
                handler.post(() -> callback.run(this));
            }
        }

        @Override
        public boolean cancel(boolean mayInterruptIfRunning) {
            // Ends a pending flow as cancelled; on a flow already done, complete ignores it.
            complete(null, new OperationCanceledException());
            return true;
        }

        @Override
        public boolean isCancelled() {
            // True both for cancel() and for an authenticator that reported ERROR_CODE_CANCELED.
            return done && error instanceof OperationCanceledException;
        }

        @Override
        public synchronized boolean isDone() {
            return done;
        }

        @Override
        public synchronized T getResult() throws OperationCanceledException, AuthenticatorException {
            // This never blocks. Callers run the looper, for example with AppHost.await on isDone,
            // until the flow has ended.
            if (!done) {
                throw new IllegalStateException("The account flow has not ended yet");
            }
            if (error instanceof OperationCanceledException) {
                throw (OperationCanceledException) error;
            }
            if (error != null) {
                // Only fail and onError store an error other than a cancellation, and both store
                // AuthenticatorException, so this cast holds.
                throw (AuthenticatorException) error;
            }
            return result;
        }

        @Override
        public T getResult(long timeout, TimeUnit unit) throws OperationCanceledException, AuthenticatorException {
            return getResult();
        }
    }

    /** What the system shows when an authenticator needs the user: a notification opening its screen. */
    private static void notifySignIn(Account account, Intent intent) {
        Application app = RuntimeEnvironment.getApplication();
        // The tag is the account name and the id is always 1, so a second sign-in request for the
        // same account replaces the first notification.
        Notification notification = new Notification.Builder(app)
                .setSmallIcon(android.R.drawable.stat_sys_warning)
                .setContentTitle("Sign in to " + account.name)
                .setContentIntent(PendingIntent.getActivity(app, 0, intent, PendingIntent.FLAG_IMMUTABLE))
                .build();
        ((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).notify(account.name, 1, notification);
    }
}
