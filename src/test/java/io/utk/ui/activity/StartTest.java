/*
 * Drives the app's first launch as a guest through the host helpers. The launched activity
 * finishes and hands over to the intro, whose guest link opens the main activity with no user. The
 * test then checks Home's buttons and the drawer. Each step reads the next activity from the one
 * before, so the calls must run in this order.
 */
package io.utk.ui.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.support.design.widget.NavigationView;
import android.support.v4.view.GravityCompat;
import android.view.View;
import android.widget.TextView;

import io.utk.creator.skin.R;
import io.utk.testing.AppHost;
import io.utk.testing.AppTest;

import org.junit.Test;

/** The first start, as a new user meets the app. */
public class StartTest extends AppTest {

    @Test
    public void newUserSeesTheIntroAndGoesOnAsGuestToHome() throws Exception {
        Activity launched = AppHost.launch();
        // The launcher activity only routes: it is already finishing when handed back, and its
        // successor is read from it next.
        assertTrue(launched.isFinishing());
        Activity hello = AppHost.next(launched);
        assertTrue(hello instanceof HelloActivity);

        hello.findViewById(io.utk.R.id.layout_hello_tv_guest).performClick();
        UTKActivity utk = (UTKActivity) AppHost.next(hello);
        assertTrue(hello.isFinishing());
        // A guest continues with no signed-in user, which is why the drawer header below asks to
        // log in.
        assertNull(utk.currentUser);

        // Home: the content sections and the tools
        View home = utk.findViewById(io.utk.R.id.layout_home_btn_maps);
        assertEquals(View.VISIBLE, home.getVisibility());
        assertNotNull(utk.findViewById(io.utk.R.id.layout_home_btn_skin_creator));

        // The drawer: its menu, and a header asking a guest to log in
        utk.drawerLayout.openDrawer(GravityCompat.START, false);
        // The drawer was opened without animation (false), and idle lets the pending layout run so
        // the navigation view counts as shown.
        AppHost.idle();
        NavigationView navigation = utk.findViewById(io.utk.R.id.drawer_layout_navigation_view);
        assertTrue(navigation.isShown());
        assertTrue(navigation.getMenu().findItem(io.utk.R.id.navigation_home).isVisible());
        assertTrue(navigation.getMenu().findItem(io.utk.R.id.navigation_settings).isVisible());
        TextView name = navigation.getHeaderView(0).findViewById(io.utk.R.id.drawer_layout_user_name);
        assertEquals(utk.getString(R.string.navigation_drawer_header_login), name.getText().toString());
    }
}
