/*
 * Opens the comments of the first Home row. The list must show a stored comment, a new comment
 * must be shown and saved, and the row's count must read "2 comments" after a refresh. Rebinding a
 * pictured commenter's row for a nameless commenter must show the username's first letter and keep
 * no picture request. A dialog rebuilt after the process ends must be gone.
 */
package io.pid.android.Pidio.app.fragment;

import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.request.target.GlideDrawableImageViewTarget;
import com.parse.ParseFile;
import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.parse.ParseUser;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import io.pid.android.Pidio.Backend;
import io.pid.android.Pidio.ContentProvider.Pidio;
import io.pid.android.Pidio.R;
import io.pid.android.Pidio.Screens;
import io.pid.android.Pidio.app.Main;

import static io.pid.android.Pidio.Backend.waitFor;
import static io.pid.android.Pidio.Screens.row;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

/**
 * The comments of a share, opened from its Home row.
 */
@RunWith(RobolectricTestRunner.class)
public class CommentDialogTest {

    /**
     * Only child views that are attached are scanned, so a comment scrolled out of view counts as
     * absent. endsWith accepts a label with text before the message.
     */
    private static View line(RecyclerView comments, String message) {
        for (int i = 0; i < comments.getChildCount(); i++) {
            TextView line = comments.getChildAt(i).findViewById(R.id.lb_comment);
            // Children without lb_comment give null and are skipped.
            if (line != null && line.getText().toString().endsWith(message)) return comments.getChildAt(i);
        }
        return null;
    }

    private static boolean lists(RecyclerView comments, String message) {
        return line(comments, message) != null;
    }

    @Test
    public void listsTheCommentsPostsOneAndTheCountFollows() throws Exception {
        Backend.newUser("Chat Person");
        ParseObject share = Backend.share("Talk video");
        // The comment is added through Pidio before Main starts, so the dialog has to load it from
        // the backend.
        new Pidio().addCommentActivity(share, "First!");
        ParseQuery<ParseObject> comments = ParseQuery.getQuery("UserActivity").whereEqualTo("type", "comment").whereEqualTo("userActivityId", share);
        Backend.waitForCount(comments, 1);
        Main main = Screens.startMain();
        RecyclerView list = Screens.timeline(main, "Talk video");

        row(list, 0).findViewById(R.id.btnComment).performClick();
        waitFor(() -> main.getSupportFragmentManager().findFragmentByTag("dialog") instanceof CommentDialog);
        View dialog = main.getSupportFragmentManager().findFragmentByTag("dialog").getView();
        // The stored comment has to appear before a new one is typed, so the send does not race
        // the first load.
        waitFor(() -> lists(dialog.findViewById(R.id.ls_item), "First!"));
        ((EditText) dialog.findViewById(R.id.edt_message)).setText("Second!");
        dialog.findViewById(R.id.btnSend).performClick();
        waitFor(() -> lists(dialog.findViewById(R.id.ls_item), "Second!"));
        Backend.waitForCount(comments.whereEqualTo("content", "Second!"), 1);

        dialog.findViewById(R.id.btnClose).performClick();
        Screens.pullToRefresh(main);
        // The count covers "First!" and "Second!". Pulling to refresh is needed for the row to
        // read it again after the dialog closes.
        waitFor(() -> "2 comments".equals(((TextView) row(list, 0).findViewById(R.id.lb_count_comment)).getText().toString()));
    }

    @Test
    public void aCommenterWithoutNameOrPictureGetsTheUsernameLetterAndNoLeftoverPicture() throws Exception {
        // An empty full name leaves this commenter with no name to show.
        ParseUser nameless = Backend.newUser("");
        ParseObject share = Backend.share("Avatar video");
        new Pidio().addCommentActivity(share, "Nameless");
        ParseUser pictured = Backend.newUser("Pictured Person");
        // A three-byte file is enough to give the second commenter a stored small profile picture.
        ParseFile picture = new ParseFile("small.png", new byte[]{1, 2, 3});
        picture.save();
        pictured.put("profilePictureSmall", picture);
        pictured.save();
        new Pidio().addCommentActivity(share, "Pictured");
        Backend.waitForCount(ParseQuery.getQuery("UserActivity").whereEqualTo("type", "comment").whereEqualTo("userActivityId", share), 2);
        // Logging back in as the nameless user gives a session that is neither of the two pictured
        // states.
        ParseUser.logIn(nameless.getUsername(), "secret12");
        Main main = Screens.startMain();
        row(Screens.timeline(main, "Avatar video"), 0).findViewById(R.id.btnComment).performClick();
        waitFor(() -> main.getSupportFragmentManager().findFragmentByTag("dialog") instanceof CommentDialog);
        RecyclerView list = main.getSupportFragmentManager().findFragmentByTag("dialog").getView().findViewById(R.id.ls_item);
        // Both rows must be bound, with no adapter updates pending, so the positions used in the
        // rebind below stay valid.
        waitFor(() -> lists(list, "Nameless") && lists(list, "Pictured") && !list.hasPendingAdapterUpdates());

        // The pictured row, recycled for the nameless one, keeps no load of the picture.
        View row = line(list, "Pictured");
        // The nameless row's position is bound into the pictured row's holder, as recycling would
        // do.
        list.getAdapter().bindViewHolder(list.getChildViewHolder(row), list.getChildAdapterPosition(line(list, "Nameless")));
        // For a username of "mia" the label must read "M".
        assertEquals(nameless.getUsername().substring(0, 1).toUpperCase(), ((TextView) row.findViewById(R.id.avatar_label)).getText().toString());
        assertNull(new GlideDrawableImageViewTarget((ImageView) row.findViewById(R.id.avatar)).getRequest());
    }

    @Test
    public void aDialogBroughtBackAfterTheProcessEndedCloses() throws Exception {
        Backend.newUser("Chat Person");
        Backend.share("Talk video");
        Main main = Screens.startMain();
        row(Screens.timeline(main, "Talk video"), 0).findViewById(R.id.btnComment).performClick();
        waitFor(() -> main.getSupportFragmentManager().findFragmentByTag("dialog") instanceof CommentDialog);

        // The dialog was added under the activity's "dialog" tag. The Main from
        // Screens.restoreMain must not have it back once the looper is idle.
        Main back = Screens.restoreMain(CommentDialog.class, "activity");
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(back.getSupportFragmentManager().findFragmentByTag("dialog"));
        Screens.timeline(back, "Talk video");
    }
}
