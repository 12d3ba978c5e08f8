/*
 * Opens the instant server screen, waits for the service's statistics, then creates a server and
 * checks that its polled status is shown. The new server's hash appears in the status text as a
 * line of 12 lowercase hex digits and must also be the JSON "hash" value, tying the reported
 * server to the status that was polled.
 */
package io.utk.ui.fragment;

import static org.junit.Assert.assertTrue;

import android.widget.TextView;

import io.utk.testing.AppHost;
import io.utk.tools.ToolTest;

import org.junit.Test;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** An instant server made through the instant server service, its status polled. */
public class InstantMCPEFragmentTest extends ToolTest {

    @Test
    public void createdServerIsReportedAndItsStatusPolled() throws Exception {
        home();
        tap(io.utk.R.id.layout_home_btn_instant_server);
        assertTrue(top() instanceof InstantMCPEFragment);
        TextView status = utk.findViewById(io.utk.R.id.layout_instantmcpe_status);
        AppHost.await("the service's stats", () -> status.getText().toString().contains("0 servers created"));
        assertTrue(status.isShown());

        tap(io.utk.R.id.layout_instantmcpe_create);
        // The "uptime" key shows that a status reply for the new server has arrived.
        AppHost.await("the new server's status", () -> status.getText().toString().contains("\"uptime\""));
        Matcher hash = Pattern.compile("\n([0-9a-f]{12})\n").matcher(status.getText());
        assertTrue(hash.find());
        assertTrue(status.getText().toString().contains("\"hash\":\"" + hash.group(1) + "\""));
    }
}
