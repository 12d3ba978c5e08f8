/*
 * A remote-console screen: the user enters host, port and password, connects, and sees the
 * server's player list. Commands typed afterwards are appended to a second list together with
 * their replies. Network calls run on plain background threads, and their results return to the UI
 * through Activity.runOnUiThread. Those results are dropped when getActivity() is null, that is,
 * once the fragment is detached. connect stores the session in the rcon field, which the send
 * button checks, so a command can go out only after a connect has created a session. Both connect
 * failures log the error, restore the main layout and show an error alert.
 */
package io.utk.ui.fragment;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.google.rconclient.rcon.AuthenticationException;
import com.google.rconclient.rcon.IncorrectRequestIdException;
import com.google.rconclient.rcon.RCon;
import com.nhaarman.listviewanimations.appearance.simple.SwingBottomInAnimationAdapter;
import com.nhaarman.listviewanimations.itemmanipulation.swipedismiss.OnDismissCallback;
import com.nhaarman.listviewanimations.itemmanipulation.swipedismiss.SwipeDismissAdapter;
import com.wrapp.floatlabelededittext.FloatLabeledEditText;

import io.utk.Constants;
import io.utk.common.Toast;
import io.utk.creator.skin.R;
import io.utk.util.Helper;
import io.utk.util.LogUtils;
import io.utk.util.NumberUtils;
import io.utk.util.ViewUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;

public class RConFragment extends BaseFragment implements View.OnClickListener {

    private LinearLayout layoutSettings, layoutCommands;
    private FloatLabeledEditText etIp, etPort, etPassword, etCommand;
    private Button btnConnect, btnSend;
    private ListView lvPlayers, lvCommands;

    /**
     * Assigned on the connect thread once the RCon constructor returns, and null until then.
     */
    private RCon rcon;

    /**
     * These hold the last validated connection input. ip is also the action bar subtitle, so the
     * subtitle is null until a connect attempt passes validation.
     */
    private String ip;
    private int port;
    private char[] password;

    /**
     * Created by the first send and reused afterwards, so the list of commands and replies grows
     * across sends.
     */
    private ArrayAdapter<String> commandsAdapter;

    @Override
    public View init(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View v = inflater.inflate(R.layout.layout_rcon, container, false);

        layoutSettings =
                (LinearLayout) v.findViewById(io.utk.R.id.layout_rcon_settings);
        layoutCommands =
                (LinearLayout) v.findViewById(io.utk.R.id.layout_rcon_commands);

        etIp = (FloatLabeledEditText) v.findViewById(io.utk.R.id.layout_rcon_ip);
        etPort =
                (FloatLabeledEditText) v.findViewById(io.utk.R.id.layout_rcon_port);
        etPassword =
                (FloatLabeledEditText) v.findViewById(io.utk.R.id.layout_rcon_password);
        etCommand = (FloatLabeledEditText) v.findViewById(io.utk.R.id.layout_rcon_command);

        btnConnect = (Button) v.findViewById(io.utk.R.id.layout_rcon_connect);
        btnSend = (Button) v.findViewById(io.utk.R.id.layout_rcon_send);

        lvPlayers = (ListView) v.findViewById(io.utk.R.id.layout_rcon_players_list);
        lvCommands = (ListView) v.findViewById(io.utk.R.id.layout_rcon_commands_list);

        ViewUtils.ripple(btnConnect).setOnClickListener(this);
        ViewUtils.ripple(btnSend).setOnClickListener(this);

        return v;
    }

    @Override
    public void onClick(View v) {
        // BaseFragment's onClick runs first for every click, before the switch on the id.
        super.onClick(v);
        switch (v.getId()) {
            case io.utk.R.id.layout_rcon_connect:
                // Any empty field stops the connect with a short toast, and ip, port and password
                // keep their previous values.
                if (Helper.isEmpty(etIp) || Helper.isEmpty(etPort) || Helper.isEmpty(etPassword)) {
                    Toast.makeText(getActivity(), "Some fields are empty", android.widget.Toast.LENGTH_SHORT)
                            .show();
                    return;
                }

                ip = etIp.getTextString().trim();

                // A string that NumberUtils.isInteger rejects stops here with a toast, before
                // parseInt is called on it.
                if (!NumberUtils.isInteger(etPort.getTextString().trim())) {
                    Toast.makeText(getActivity(), "Invalid port entered", android.widget.Toast.LENGTH_SHORT)
                            .show();
                    return;
                }

                port = Integer.parseInt(etPort.getTextString().trim());
                // The password is trimmed, so leading and trailing spaces are not sent, and it is
                // passed on as a char array.
                password = etPassword.getTextString().trim().toCharArray();

                connect(ip, port, password);
                break;

            case io.utk.R.id.layout_rcon_send:
                // Sending before any connect has created a session shows an error alert and starts
                // no thread.
                if (rcon == null) {
                    Helper.showErrorAlert(getActivity(), "Not connected", null, true);
                    return;
                }

                if (Helper.isEmpty(etCommand)) {
                    Toast.makeText(getActivity(), "Command empty", android.widget.Toast.LENGTH_SHORT)
                            .show();
                    return;
                }

                send(etCommand.getTextString().trim());

                break;
        }
    }

    private void connect(final String ip, final int port, final char[] password) {
        // The progress view stays up until an outcome below calls showMain(true): showPlayers on
        // success, or either exception handler.
        showProgress(true);
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // The constructor and list() run off the UI thread because both can block on
                    // the network (they throw IOException). The player names from list() go to
                    // showPlayers.
                    rcon = new RCon(ip, port, password);
                    showPlayers(rcon.list());
                } catch (IOException e) {
                    onIOException(e);
                } catch (AuthenticationException e) {
                    onAuthenticationException(e);
                }
            }
        }).start();
    }

    private void send(final String command) {
        // The first command seeds a new ArrayAdapter. The singleton list is copied into an
        // ArrayList because ArrayAdapter.add needs a list it can grow, and
        // Collections.singletonList is fixed-size. Later commands are simply added.
        if (commandsAdapter == null) {
            commandsAdapter =
                    new ArrayAdapter<String>(getActivity(), android.R.layout.simple_list_item_1,
                            new ArrayList<>(Collections.singletonList(command)));
            lvCommands.setAdapter(commandsAdapter);
        } else
            commandsAdapter.add(command);

        // Each command gets its own thread, so when several are sent quickly their replies can be
        // appended in a different order from the commands.
        new Thread(new Runnable() {
            @Override
            public void run() {
                String reply;
                try {
                    // An exception's localized message takes the place of the reply, so a failed
                    // command shows up as a list entry rather than as an alert.
                    reply = rcon.send(command);
                } catch (IOException e) {
                    reply = e.getLocalizedMessage();
                } catch (IncorrectRequestIdException e) {
                    reply = e.getLocalizedMessage();
                }

                // The list belongs to the UI thread.
                final String entry = reply;
                final Activity activity = getActivity();
                if (activity == null) {
                    return;
                }
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        commandsAdapter.add(entry);
                    }
                });
            }
        }).start();
    }

    /**
     * Called from the connect thread. It posts its work to the UI thread, or does nothing if the
     * fragment was detached in the meantime.
     */
    private void showPlayers(final String[] players) {
        final Activity activity = getActivity();
        if (activity == null) {
            return;
        }
        //noinspection Convert2Lambda
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The connect attempt is over: its progress gives way to the console again.
                showMain(true);
                final ArrayAdapter<String> pAdapter =
                        new ArrayAdapter<>(activity, android.R.layout.simple_list_item_1,
                                players);
                // The player adapter is wrapped twice: swipe-to-dismiss around it, then the
                // swing-in animation around that. With ENABLE_ANIMATIONS both features are active;
                // without it the plain adapter is installed, and rows cannot be swiped away.
                final SwipeDismissAdapter stubAdapter =
                        new SwipeDismissAdapter(pAdapter, new DismissCallback(pAdapter));
                final SwingBottomInAnimationAdapter swingInAdapter =
                        new SwingBottomInAnimationAdapter(stubAdapter);

                // The animation adapter is told which list view it animates before it is
                // installed.
                swingInAdapter.setAbsListView(lvPlayers);

                lvPlayers.setAdapter(Constants.ENABLE_ANIMATIONS ? swingInAdapter : pAdapter);
                lvPlayers.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent,
                                            View view,
                                            int position,
                                            long id) {
                    }
                });
            }
        });
    }

    @Override
    public CharSequence actionBarTitle() {
        return "RCon";
    }

    @Override
    public CharSequence actionBarSubTitle() {
        return ip;
    }

    /**
     * Removes swiped-away player rows from the backing adapter and shows the removed positions in
     * a toast.
     */
    private class DismissCallback implements OnDismissCallback {

        private final ArrayAdapter<String> adapter;

        private Toast mToast;

        DismissCallback(ArrayAdapter<String> adapter) {
            this.adapter = adapter;
        }

        @Override
        public void onDismiss(final ViewGroup listView, final int[] reverseSortedPositions) {
            // Positions arrive in descending order, so removing the highest index first keeps the
            // lower ones valid. For [4, 1], index 4 is removed first, and index 1 still points at
            // the same item.
            for (int position : reverseSortedPositions) {
                adapter.remove(adapter.getItem(position));
            }
            // The previous toast is cancelled, so a quick run of dismissals shows only the latest
            // positions, e.g. "[4, 1]".
            if (mToast != null) {
                mToast.cancel();
            }
            mToast = Toast.makeText(
                    getActivity(),
                    Arrays.toString(reverseSortedPositions),
                    android.widget.Toast.LENGTH_LONG
            );
            mToast.show();
        }
    }

    /**
     * Runs on the connect thread. The error is logged even if the fragment is detached; only the
     * UI update is skipped then.
     */
    private void onIOException(final IOException e) {
        LogUtils.log(RConFragment.class, "IOException", e);
        final Activity activity = getActivity();
        if (activity == null) {
            return;
        }
        //noinspection Convert2Lambda
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                showMain(true);
                Helper.showErrorAlert(activity, "Failed to connect", e, true);
            }
        });
    }

    /**
     * Same flow as onIOException, but for a rejected login, with a wrong-password message.
     */
    private void onAuthenticationException(final AuthenticationException e) {
        LogUtils.log(RConFragment.class, "AuthenticationException", e);
        final Activity activity = getActivity();
        if (activity == null) {
            return;
        }

        //noinspection Convert2Lambda
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                showMain(true);
                Helper.showErrorAlert(activity, "Wrong password", e, true);
            }
        });
    }

    @Override
    public int actionBarColor() {
        return 0xFFD50000;
    }
}
