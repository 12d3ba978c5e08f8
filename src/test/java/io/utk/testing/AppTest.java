/*
 * Base class for the app tests. It runs under Robolectric with three shadows, and each test gets a
 * fresh device state and its own ApiServer. Before each test it empties the shared storage
 * directory, starts the server on port 80, deletes all Realm data, drops the design library's
 * SnackbarManager singleton and clears Glide's caches. After each test it cancels Ion's requests
 * in flight and stops the server. signIn, which needs the running server, registers or logs in a
 * user through a multipart post and leaves the account with its token in the AccountManager;
 * launchAs then starts the app as that user.
 */
package io.utk.testing;

import android.accounts.Account;
import android.accounts.AccountManager;

import apistub.ApiServer;
import com.bumptech.glide.Glide;
import com.koushikdutta.ion.Ion;
import io.realm.Realm;
import io.utk.authentication.AuthHelper;
import io.utk.ui.activity.UTKActivity;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;

/**
 * Base of the job tests: the app under Robolectric with the host's account flow, and the web API
 * stand-in on 127.0.0.1:80 (the app's host names lead there through stubs/hosts), fresh for each
 * test.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {AuthenticatorAccountManager.class, HostSystemClock.class, RxAndroidPlatform.class})
public abstract class AppTest {

    /** The stand-in server's API. */
    protected static final String API = "http://api.contenthub.example";

    // Set by startServer before each test and stopped by stopServer after it; subclasses use it to
    // reach the server directly.
    protected ApiServer server;

    /** The device's shared storage: one path for the whole run, as on a device, emptied per test. */
    private static final File STORAGE = new File(System.getProperty("java.io.tmpdir"),
            "utk-storage-" + ProcessHandle.current().pid());

    @Before
    public void startServer() throws Exception {
        // Anything an earlier test wrote is removed before the directory is made again. The
        // process id in the path keeps test JVMs running in parallel out of each other's storage.
        deleteRecursively(STORAGE);
        STORAGE.mkdirs();
        ShadowEnvironment.setExternalStorageDirectory(STORAGE.toPath());
        // Port 80 is where the app's host names lead; a server left running from an earlier test
        // would make this bind fail.
        server = ApiServer.start(80);
        // A fresh device: Realm's data lives as long as the process, which outlasts a test
        Realm.init(RuntimeEnvironment.getApplication());
        Realm realm = Realm.getDefaultInstance();
        // deleteAll needs a transaction. Closing the instance afterwards releases the reference
        // that getDefaultInstance took.
        realm.executeTransaction(Realm::deleteAll);
        realm.close();
    }

    /**
     * Each test is a new start of the app's process, but the JVM keeps the design library's
     * SnackbarManager: it would hold the last test's snackbar as the one showing (its timeout was
     * on that test's looper) and queue every later snackbar behind it.
     */
    @Before
    public void forgetLastSnackbar() throws Exception {
        // With the static field null, the next snackbar makes SnackbarManager lazily create a new
        // instance with nothing queued.
        ReflectionHelpers.setStaticField(Class.forName("android.support.design.widget.SnackbarManager"), "snackbarManager", null);
    }

    /**
     * Glide too is kept by the JVM: its caches would show a test the image of the same URL that an
     * earlier test loaded (the server's ids start anew with each test).
     */
    @Before
    public void forgetImages() throws InterruptedException {
        Glide glide = Glide.get(RuntimeEnvironment.getApplication());
        // clearMemory must run on the main thread, which is the test's thread here.
        glide.clearMemory();
        // Glide refuses to clear the disk cache on the main thread, so the clearing runs on its
        // own thread. join() makes the test start only once the cache is empty.
        Thread clear = new Thread(glide::clearDiskCache);
        clear.start();
        clear.join();
    }

    @After
    public void stopServer() {
        // Replies still on their way would be handed to the next test's main looper
        Ion.getDefault(RuntimeEnvironment.getApplication()).cancelAll();
        // The cancel comes first, while the server still answers, so no reply reaches the next
        // test.
        server.stop();
    }

    // Children are deleted before their directory, because File.delete fails on a non-empty
    // directory. listFiles is null for a plain file or a missing path, and the ignored result of
    // delete lets a missing directory pass on the first run.
    private static void deleteRecursively(File file) {
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                deleteRecursively(child);
            }
        }
        file.delete();
    }

    /**
     * A user registered on the server and logged in on the device, as the app's own login leaves
     * it: the account with its password, user data and token.
     */
    protected Account signIn(String name, String password) throws Exception {
        // The user is registered first. If registering fails (success is not 1, for example when
        // the name was already registered earlier in the same test), the same name and password
        // log in instead. Either way the reply carries uid and token.
        JSONObject reply = new JSONObject(post(API + "/nocache/user/register",
                "name", name, "email", name.toLowerCase() + "@mail.example", "password", password));
        if (reply.getInt("success") != 1) {
            reply = new JSONObject(post(API + "/nocache/user/login",
                    "name", name, "password", password));
        }
        // The account is added the way the app's login leaves it. The password, user data and
        // token go into the shadow's maps, which AuthenticatorAccountManager.getAuthToken reads.
        AccountManager accountManager = AccountManager.get(RuntimeEnvironment.getApplication());
        Account account = new Account(name, AuthHelper.ACCOUNT_TYPE);
        accountManager.addAccountExplicitly(account, password,
                AuthHelper.buildUserDataBundle(reply.getLong("uid"), name.toLowerCase() + "@mail.example", reply.optInt("rank", 1)));
        // With the token stored, the app's getAuthToken calls find it through peekAuthToken and
        // never have to bind the authenticator.
        accountManager.setAuthToken(account, AuthHelper.AUTH_TOKEN_TYPE, reply.getString("token"));
        return account;
    }

    /** The app started on the device, signed in as the user of that name (password "password1"). */
    protected UTKActivity launchAs(String name) throws Exception {
        // The account has to exist before launch, so the launcher activity starts signed in.
        signIn(name, "password1");
        return (UTKActivity) AppHost.launch();
    }

    /** A multipart POST to the stand-in server, as the app sends its forms; the reply's text. */
    protected static String post(String url, String... fields) throws Exception {
        // The cast passes the fields as the varargs array itself and not as its single element.
        return Uploader.send(url, (Object[]) fields);
    }
}
