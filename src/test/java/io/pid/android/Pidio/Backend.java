package io.pid.android.Pidio;

import android.os.Looper;

import com.parse.ParseException;
import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.parse.ParseUser;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;
import java.util.TreeSet;
import java.util.UUID;
import java.util.function.BooleanSupplier;

import io.pid.android.Pidio.ContentProvider.Pidio;
import io.pid.android.Pidio.listener.OnPidioFinishListener;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Test helpers for calls that answer from the running backend (server/start.sh).
 */
public class Backend {

    /** Runs the main looper, its clock following real time, until the condition holds; fails after 30 seconds. */
    public static void waitFor(BooleanSupplier condition) {
        // The deadline is wall-clock time, because idleFor moves only the looper's own clock.
        long end = System.currentTimeMillis() + 30000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            // Runs posted main-thread work and moves the looper clock 20 ms; the real sleep below
            // gives backend and network threads time to answer.
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(20));
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
    }

    public static String uniqueName() {
        // A dashless UUID has 32 hex digits; ten of them after "t" make an 11-character name, such
        // as "t3f9a0c1b2d".
        return "t" + UUID.randomUUID().toString().replace("-", "").substring(0, 10);
    }

    /** Signs up and logs in a new user with this full name; the password is "secret12". */
    public static ParseUser newUser(String fullName) throws ParseException {
        ParseUser user = new ParseUser();
        String name = uniqueName();
        user.setUsername(name);
        user.setPassword("secret12");
        // Derived from the unique name, so repeated runs never reuse a username or email.
        user.setEmail(name + "@mail.example");
        user.put("fullName", fullName);
        // Signing up makes this user the current user, so the calls after it act as this user.
        user.signUp();
        return user;
    }

    /** Shares a new YouTube video as the current user, through the app's own call. */
    public static ParseObject share(String title) {
        final ParseObject pidio = new ParseObject("Pidio");
        pidio.put("title", title);
        pidio.put("feedId", uniqueName());
        pidio.put("feedSource", "youtube");
        pidio.put("isBlocked", false);
        pidio.put("isRemovedFromYoutube", false);
        new Pidio().addSharedVideo(pidio, title, "", null);
        // A one-element array, because the lambda can only capture effectively final locals.
        final ParseObject[] share = {null};
        waitFor(() -> {
            // Saving runs in the background; there is no objectId until the backend has stored the
            // video.
            if (pidio.getObjectId() == null) return false;
            try {
                // getFirst throws while no share row exists yet, which counts as not done.
                share[0] = ParseQuery.getQuery("UserActivity").whereEqualTo("PidioId", pidio).getFirst();
                return true;
            } catch (ParseException e) {
                return false;
            }
        });
        return share[0];
    }

    /** Collects one answer of a Pidio list call. */
    public static class Result implements OnPidioFinishListener {
        public List<ParseObject> items;
        public ParseException error;
        /**
         * done is set only by onFinished, so an onEOF alone does not end await.
         */
        public boolean done, eof;

        @Override
        public void onFinished(List<ParseObject> pidios, ParseException e) {
            items = pidios;
            error = e;
            done = true;
        }

        @Override
        public void onUpdateRelation(List<ParseObject> users, ParseException e) {
        }

        @Override
        public void onEOF(int type) {
            eof = true;
        }

        @Override
        public void onCanceled() {
        }

        public Result await() {
            waitFor(() -> done);
            return this;
        }
    }

    /** True once the running parse server's log (server/logs/parse.log) holds a mail to this address. */
    public static boolean mailSentTo(String address) {
        // Finds the server directory from a running process's "server/index.js" argument;
        // otherwise uses server/index.js under the working directory.
        Path index = ProcessHandle.allProcesses().flatMap(p -> java.util.Arrays.stream(p.info().arguments().orElse(new String[0])))
                .filter(a -> a.endsWith("server/index.js")).map(Paths::get).findFirst().orElse(Paths.get("server/index.js"));
        try {
            return new String(Files.readAllBytes(index.toAbsolutePath().getParent().resolve("logs/parse.log"))).contains("[mail] to: " + address + "\n");
        } catch (java.io.IOException e) {
            throw new RuntimeException(e);
        }
    }

    /** The usernames the user follows, sorted, as "[a, b]". */
    public static String followed(ParseUser user) throws ParseException {
        // TreeSet sorts the names and keeps two follow rows to one user as one name.
        TreeSet<String> names = new TreeSet<>();
        for (ParseObject row : ParseQuery.getQuery("UserActivity").whereEqualTo("type", "follow")
                .whereEqualTo("fromUser", user).include("toUser").find()) {
            // include("toUser") brings the user with each row, so getUsername needs no further
            // fetch.
            names.add(row.getParseUser("toUser").getUsername());
        }
        return names.toString();
    }

    /** Waits until the backend counts n rows for the query. */
    public static void waitForCount(final ParseQuery<?> query, final int n) {
        waitFor(() -> {
            try {
                // Equality only: once more than n rows exist, the wait fails on the timeout.
                return query.count() == n;
            } catch (ParseException e) {
                return false;
            }
        });
    }

    /** The current user follows user, through the app's own call. */
    public static void follow(ParseUser user) {
        new Pidio().followUser(user);
        // Exactly one follow row must exist, so a second follow row makes this time out.
        waitForCount(ParseQuery.getQuery("UserActivity").whereEqualTo("type", "follow")
                .whereEqualTo("fromUser", ParseUser.getCurrentUser()).whereEqualTo("toUser", user), 1);
    }
}
