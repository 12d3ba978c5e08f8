/*
 * Posts a blog through the Blogs list's post dialog. The test signs in, goes to the Blogs list
 * from the home button and closes the alert shown there. openDialog then presses the floating
 * button and stores the PostBlogDialogFragment's dialog in dialog. field, type and tap all search
 * inside that dialog, so openDialog must run first and again whenever the dialog has been closed.
 * Success is confirmed through AddContentTest.uploaded, the same wait-and-fetch used by the upload
 * tabs.
 */
package io.utk.ui.features.upload.blog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.support.design.widget.TextInputLayout;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import io.utk.R;
import io.utk.testing.AppHost;
import io.utk.testing.AppTest;
import io.utk.testing.DecodeFileAsStream;
import io.utk.testing.Pictures;
import io.utk.testing.Screen;
import io.utk.ui.activity.UTKActivity;
import io.utk.ui.features.upload.AddContentTest;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

/** A blog post from the Blogs list's button, in the post dialog. */
@Config(shadows = DecodeFileAsStream.class)
public class PostBlogTest extends AppTest {

    private UTKActivity utk;
    /**
     * Dialog of the current post fragment, replaced on each openDialog call.
     */
    private Dialog dialog;

    @Test
    public void blogWithImagesIsPostedAndOpens() throws Exception {
        Pictures.image("Pictures/p1.png", 500, 300);
        Pictures.image("Pictures/p2.png", 500, 300);
        signIn("Writer", "secret12");
        utk = (UTKActivity) AppHost.launch();
        utk.findViewById(R.id.layout_home_btn_blogs).performClick();
        AppHost.idle();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        AppHost.idle();

        // Nothing written: the cross closes the dialog at once
        openDialog();
        tap(R.id.ivCancel);
        // The cross closed the empty dialog without asking, so a fresh one is opened for the real
        // post.
        assertTrue(!dialog.isShowing());
        openDialog();

        tap(R.id.btnPost);
        assertEquals("Please enter a name.", field(R.id.etTitle).getError().toString());
        // 101 NUL characters, each replaced by "a", give a title one past the 100-character limit
        // named below.
        type(R.id.etTitle, new String(new char[101]).replace('\0', 'a'));
        tap(R.id.btnPost);
        assertEquals("Must be between 1 and 100 characters long.", field(R.id.etTitle).getError().toString());
        type(R.id.etTitle, "My first week");
        tap(R.id.btnPost);
        // A valid title clears its own error, and the next failing field, the description, gets
        // one.
        assertNull(field(R.id.etTitle).getError());
        assertEquals("Please enter a description.", field(R.id.etDescription).getError().toString());
        type(R.id.etDescription, "Built a castle and a farm.");

        // Something written: the cross asks first; "Keep editing" keeps it
        tap(R.id.ivCancel);
        AlertDialog confirmation = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Discard post?", ((TextView) confirmation.findViewById(android.support.v7.appcompat.R.id.alertTitle)).getText().toString());
        // The negative button keeps the post dialog open with its text.
        confirmation.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        AppHost.idle();
        assertTrue(dialog.isShowing());

        tap(R.id.btnAttachImages);
        Pictures.pick(utk, "p1.png", "p2.png");
        RecyclerView images = dialog.findViewById(R.id.rvImages);
        assertEquals(View.VISIBLE, images.getVisibility());
        // The image list becomes visible with one item per picked picture.
        assertEquals(2, images.getAdapter().getItemCount());

        tap(R.id.btnPost);
        JSONObject blog = AddContentTest.uploaded(utk, "blogs", "My first week");
        // uploaded has already waited for the new page, by which time posting has closed the
        // dialog.
        assertTrue(!dialog.isShowing());
        assertEquals("Built a castle and a farm.", blog.getString("description"));
        JSONArray screenshots = blog.getJSONArray("screenshots");
        assertEquals(2, screenshots.length());
    }

    /** The Blogs list's button: the post dialog. */
    private void openDialog() {
        Screen.top(utk).getView().findViewById(R.id.layout_tabs_fab).performClick();
        AppHost.idle();
        // The fragment is found by its tag each time, since each press of the floating button
        // gives a new dialog.
        dialog = ((DialogFragment) utk.getSupportFragmentManager().findFragmentByTag("PostBlogDialogFragment")).getDialog();
        assertTrue(dialog.isShowing());
    }

    private TextInputLayout field(int id) {
        return dialog.findViewById(id);
    }

    private void type(int id, String text) {
        field(id).getEditText().setText(text);
    }

    private void tap(int id) {
        dialog.findViewById(id).performClick();
        AppHost.idle();
    }
}
