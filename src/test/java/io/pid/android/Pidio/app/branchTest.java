/*
 * Sends view links and Parse push intents through the activities the manifest gives them to, and
 * checks the Main intent that comes out. Play links must carry branch.RUN_PLAYER and leave the
 * shared Main.PlayList holding the video's feedId. Profile pushes must end with a Profile page on
 * the home tab, and other push types must carry no action. The static play list is shared across
 * calls, so open() empties it before each link.
 */
package io.pid.android.Pidio.app;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import com.parse.ParseObject;
import com.parse.ParseUser;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;

import io.pid.android.Pidio.Backend;
import io.pid.android.Pidio.Screens;
import io.pid.android.Pidio.app.ManagePlayer.ManagePlayer;
import io.pid.android.Pidio.app.fragment.Profile;

import static io.pid.android.Pidio.Backend.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Links and pushes through the launcher (Branch's service answers an error here, so the app's own
 * link handling routes them), and play links through player.
 */
@RunWith(RobolectricTestRunner.class)
public class branchTest {

    /** Opens link in the activity cls that the manifest gives it to; returns the Main it opens. */
    private static Intent open(String link, Class<? extends Activity> cls) throws Exception {
        Intent view = new Intent(Intent.ACTION_VIEW, Uri.parse(link));
        // Fails early with the link as its message if the manifest's intent filters do not route
        // this link to cls.
        assertTrue(link, RuntimeEnvironment.getApplication().getPackageManager().queryIntentActivities(view, 0)
                .stream().anyMatch(r -> r.activityInfo.name.equals(cls.getName())));
        // Main.PlayList is static, so it is cleared first and each later check sees only what this
        // link added.
        Main.PlayList.setPlayList(new ArrayList<>(), 0);
        // setClass makes the view intent explicit for cls. The intent Screens.startedBy hands back
        // must name Main.
        Intent next = Screens.startedBy(view.setClass(RuntimeEnvironment.getApplication(), cls));
        assertEquals(Main.class.getName(), next.getComponent().getClassName());
        return next;
    }

    @Test
    public void videoLinksOpenMainAndPlayTheVideo() throws Exception {
        Backend.newUser("Link Person");
        ParseObject share = Backend.share("Link video");
        // The share only points at its Pidio object, so fetch() loads that object's fields before
        // feedId is read.
        ParseObject pidio = share.getParseObject("PidioId").fetch();
        String feedId = pidio.getString("feedId");
        // There are three link forms: a play link by share id, a play link by Pidio object id, and
        // a shared link by feedId. Every one must resolve to the same feedId video.
        String[] links = {"pidio://play/" + share.getObjectId(), "http://app-site.example/play/" + pidio.getObjectId(),
                "https://app-site.example/shared/" + feedId};
        for (String link : links) {
            Intent next = open(link, branch.class);
            assertEquals(link, branch.RUN_PLAYER, next.getIntExtra("branch_action", 0));
            assertEquals(link, feedId, Main.PlayList.getItem().getVideo().getVideoId());
        }
        // The player activity takes the feedId directly, and the Main it leads to must then start
        // ManagePlayer for a result.
        Main main = Robolectric.buildActivity(Main.class, open("pidio://play/" + feedId, player.class)).setup().get();
        assertEquals(feedId, Main.PlayList.getItem().getVideo().getVideoId());
        Screens.startedForResult(main, ManagePlayer.class);
    }

    @Test
    public void aProfilePushOpensMainOnThatProfile() throws Exception {
        ParseUser alice = ParseUser.getQuery().whereEqualTo("username", "alice").getFirst();
        Backend.newUser("Push Person");
        Intent launcher = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        // The push payload goes in the "com.parse.Data" extra. Type "f" and user id "fu" name
        // alice, so Main must switch its home page to alice's Profile.
        Intent next = Screens.startedBy(new Intent(launcher).putExtra("com.parse.Data", "{\"t\":\"f\",\"fu\":\"" + alice.getObjectId() + "\"}"));
        Main main = Robolectric.buildActivity(Main.class, next).setup().get();
        waitFor(() -> Screens.page(main, "home") instanceof Profile);
        Screens.waitForText(Screens.page(main, "home").getView(), alice.getString("fullName"));
    }

    @Test
    public void aPushOfAnotherTypeOpensMain() throws Exception {
        ParseUser alice = ParseUser.getQuery().whereEqualTo("username", "alice").getFirst();
        Intent launcher = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        // Type "v" still opens Main, but branch_action keeps its default of 0. That means no
        // follow-up action is passed on.
        Intent next = Screens.startedBy(new Intent(launcher).putExtra("com.parse.Data", "{\"t\":\"v\",\"fu\":\"" + alice.getObjectId() + "\"}"));
        assertEquals(Main.class.getName(), next.getComponent().getClassName());
        assertEquals(0, next.getIntExtra("branch_action", 0));
    }
}
