/*
 * Reads and writes a video-sharing social graph held in the Parse backend. Nearly every action
 * (share, like, follow, comment, view, report, block, dismiss, bookmark) is one row of the
 * "UserActivity" class, told apart by its "type" string and linked to users ("fromUser",
 * "toUser"), to a video ("PidioId") and to another activity ("userActivityId"). Write methods
 * build one such row and save it in the background, and most queue a retry with saveEventually
 * when that save fails. Paged list methods keep their pending query in a field and cancel it when
 * called again. They page either by a skip count held in position or by a per-list createdAt
 * cursor. The shared NextItem flag decides whether a call starts the list over or continues it,
 * and results reach callers only through listener callbacks.
 */
package io.pid.android.Pidio.ContentProvider;

import android.util.Log;

import com.parse.CountCallback;
import com.parse.DeleteCallback;
import com.parse.FindCallback;
import com.parse.GetCallback;
import com.parse.LogInCallback;
import com.parse.LogOutCallback;
import com.parse.ParseException;
import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.parse.ParseUser;
import com.parse.SaveCallback;
import com.parse.SignUpCallback;

import io.pid.android.Pidio.library.LibFunction;
import io.pid.android.Pidio.library.LibSetting;
import io.pid.android.Pidio.listener.OnPidioFinishListener;
import io.pid.android.Pidio.listener.OnPidioInfoListener;
import io.pid.android.Pidio.listener.OnPidioStateListener;
import io.pid.android.Pidio.listener.OnPidioStatusListener;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

public class Pidio {

    /**
     * Values stored in, and matched against, the "type" column of UserActivity rows. Every query
     * below filters on one or more of them, so a row saved with any other string is returned by
     * none of them.
     */
    public static String TYPE_SHARE = "share";
    public static String TYPE_LIKE = "like";
    public static String TYPE_FOLLOW = "follow";
    public static String TYPE_COMMENT = "comment";
    public static String TYPE_VIEW = "view";
    public static String TYPE_MENTION = "mention";
    public static String TYPE_REPORT = "report";
    public static String TYPE_BLOCK = "block";
    public static String TYPE_DISMISS = "dismiss";
    public static String TYPE_BOOKMARK = "bookmark";


    /**
     * One slot per list for its pending query. A non-null slot means a request is in flight: the
     * list method cancels it and calls onCanceled before issuing a new one, and the find callbacks
     * set their slot back to null when they finish.
     */
    private ParseQuery pQsearchUser;
    private ParseQuery pQsuggestedUser;
    private ParseQuery pQlistDiscover;
    private ParseQuery pQpublicTimeLine;
    private ParseQuery pQlistActivites;
    private ParseQuery pQUserTimeLine;
    private ParseQuery pQUserFollowers;
    private ParseQuery pQUserFollowing;
    private ParseQuery pQUserFollowStatus;
    private ParseQuery pQlistComment;
    private ParseQuery pQpidioCategory;
    private ParseQuery pQUserTimeLineBookmarks;
    private ParseQuery pQSearchHasTag;
    private ParseQuery pQUserBlocked;

    /**
     * False makes the next paged call start its list from the top (skip 0, or cursor set to now).
     * Every paged callback sets it to true and nothing in this class sets it back, so callers must
     * set it to false to restart a list. One flag serves all lists, so a page loaded in one list
     * makes the next call of another list continue instead of restart.
     */
    public boolean NextItem = false;
    /**
     * Skip offset for the skip-paged lists (searchUser, suggestedUser, listDiscover), advanced by
     * each page's size. For example, with a limit of 20, pages of 20 and then 7 rows move it 0 →
     * 20 → 27, and the short page reports onEOF(27).
     */
    private int position = 0;


    /**
     * createdAt cursors, one per list. Each holds the creation time of the last row of the
     * previous page, and the next query asks only for rows created strictly earlier, newest first.
     * Resetting a cursor to now, when NextItem is false, restarts its list. Unlike skip paging,
     * rows added in the meantime do not shift later pages.
     */
    private Date position_createdAt_pQpublicTimeLine = new Date();
    private Date position_createdAt_pQUserTimeLine = new Date();
    private Date position_createdAt_pQUserTimeLineBookmarks = new Date();
    private Date position_createdAt_pQlistActivites = new Date();
    private Date position_createdAt_pQUserFollowers = new Date();
    private Date position_createdAt_pQUserFollowing = new Date();
    private Date position_createdAt_pQUserBlocked = new Date();
    private Date position_createdAt_pQlistComment = new Date();
    private Date position_createdAt_pQSearchHasTag = new Date();

    /**
     * Moves the date by whole calendar days through Calendar.DATE, in the default time zone; a
     * negative count goes back, as in listDiscover's -7 for a one-week window.
     */
    private Date addDays(Date date, int days) {
        Calendar cal = Calendar.getInstance();
        cal.setTime(date);
        cal.add(Calendar.DATE, days);
        return cal.getTime();
    }

    /**
     * Selectors for listActivities, which compares its argument against them to choose which query
     * to build.
     */
    private int ACTIVITY_TYPE_YOU = 1;
    private int ACTIVITY_TYPE_FOLOW = 2;
    private int ACTIVITY_TYPE_REPORT = 3;


    /**
     * Records that the current user reported another user. A null user writes nothing, and the
     * caller gets no result back. If the background save fails, saveEventually keeps the row for a
     * later retry.
     */
    public void reportUser(final ParseUser user, String message) {
        if (user != null) {
            final ParseObject o = new ParseObject("UserActivity");
            o.put("toUser", user);
            o.put("fromUser", ParseUser.getCurrentUser());
            o.put("type", TYPE_REPORT);
            o.put("content", message);
            o.saveInBackground(new SaveCallback() {
                @Override
                public void done(ParseException e) {
                    if (e != null) {
                        o.saveEventually();
                    }
                }
            });
        }
    }

    /**
     * A report on an activity row points at it through "userActivityId" and sets no "toUser".
     * listActivitiesReport returns it with that activity included.
     */
    public void reportActivity(final ParseObject feed, String message) {
        if (feed != null) {
            final ParseObject o = new ParseObject("UserActivity");
            o.put("fromUser", ParseUser.getCurrentUser());
            o.put("type", TYPE_REPORT);
            o.put("content", message);
            o.put("userActivityId", feed);
            o.saveInBackground(new SaveCallback() {
                @Override
                public void done(ParseException e) {
                    if (e != null) {
                        o.saveEventually();
                    }
                }
            });
        }
    }

    /**
     * The comment points at the activity and also copies that activity's "PidioId".
     * listFeedComment (by "userActivityId") and listPidioComment (by "PidioId") both return it.
     * The feed is expected to carry a "PidioId".
     */
    public void addCommentActivity(final ParseObject feed, String message) {
        if (feed != null) {
            final ParseObject o = new ParseObject("UserActivity");
            o.put("fromUser", ParseUser.getCurrentUser());
            o.put("type", TYPE_COMMENT);
            o.put("content", message);
            o.put("userActivityId", feed);
            o.put("PidioId", feed.getParseObject("PidioId"));
            o.saveInBackground(new SaveCallback() {
                @Override
                public void done(ParseException e) {
                    if (e != null) {
                        o.saveEventually();
                    }
                }
            });
        }
    }

    /**
     * This comment has only "PidioId", so listPidioComment returns it and listFeedComment does
     * not.
     */
    public void addCommentPidio(final ParseObject pidio, String message) {
        if (pidio != null) {
            final ParseObject o = new ParseObject("UserActivity");
            o.put("fromUser", ParseUser.getCurrentUser());
            o.put("type", TYPE_COMMENT);
            o.put("content", message);
            o.put("PidioId", pidio);
            o.saveInBackground(new SaveCallback() {
                @Override
                public void done(ParseException e) {
                    if (e != null) {
                        o.saveEventually();
                    }
                }
            });
        }
    }

    /**
     * View rows are one of the two types that publicTimeLine uses to hide videos the current user
     * has already handled. The optional source links the view to the activity it came from.
     */
    public void addViewedPidio(final ParseObject pidio, final ParseObject source) {
        if (pidio != null) {
            final ParseObject o = new ParseObject("UserActivity");
            o.put("fromUser", ParseUser.getCurrentUser());
            o.put("PidioId", pidio);
            o.put("type", TYPE_VIEW);
            if (source != null) {
                o.put("userActivityId", source);

            }
            o.saveInBackground(new SaveCallback() {
                @Override
                public void done(ParseException e) {
                    if (e != null) {
                        o.saveEventually();
                    }
                }
            });
        }

    }

    /**
     * No null check and no duplicate check: a second call adds a second follow row.
     * userCheckFollowStatus counts any row as following, and unfollowUser deletes all of them. A
     * failed save is only logged, with no retry.
     */
    public void followUser(ParseUser toUser) {
        final ParseObject o = new ParseObject("UserActivity");
        o.put("fromUser", ParseUser.getCurrentUser());
        o.put("toUser", toUser);
        o.put("type", TYPE_FOLLOW);
        o.saveInBackground(new SaveCallback() {
            @Override
            public void done(ParseException e) {
                if (e != null) {
                    if (LibSetting.SHOW_LOG)
                        Log.i(LibSetting.TAG_PIDIO, e.getMessage());
                }
            }
        });

    }

    /**
     * Finds every follow row from the current user to toUser and deletes each one separately. A
     * failed find is dropped without notice, and a failed delete is only logged.
     */
    public void unfollowUser(ParseUser toUser) {
        ParseQuery<ParseObject> o = ParseQuery.getQuery("UserActivity");
        o.whereEqualTo("fromUser", ParseUser.getCurrentUser());
        o.whereEqualTo("toUser", toUser);
        o.whereEqualTo("type", TYPE_FOLLOW);
        o.findInBackground(new FindCallback<ParseObject>() {
            @Override
            public void done(List<ParseObject> items, ParseException e) {
                if (e == null) {
                    for (ParseObject item : items) {
                        item.deleteInBackground(new DeleteCallback() {
                            @Override
                            public void done(ParseException e) {
                                if (e != null) {
                                    if (LibSetting.SHOW_LOG)
                                        Log.i(LibSetting.TAG_PIDIO, e.getMessage());

                                }
                            }
                        });
                    }
                }
            }
        });
    }

    /**
     * Shares as the logged-in user; see addSharedVideoFromUser.
     */
    public void addSharedVideo(ParseObject pidio, String retitle, String message, ParseObject source) {
        addSharedVideoFromUser(pidio, retitle, message, ParseUser.getCurrentUser(), source);
    }

    /**
     * Share rows are what the timelines and listDiscover list. Setting source when re-sharing
     * another share lets listActivitiesMe find the re-share, because it looks for activities whose
     * "userActivityId" is one of the current user's shares. A null pidio writes nothing.
     */
    public void addSharedVideoFromUser(ParseObject pidio, String retitle, String message, ParseUser fromUser, ParseObject source) {
        if (pidio != null) {
            final ParseObject o = new ParseObject("UserActivity");
            o.put("fromUser", fromUser);
            o.put("PidioId", pidio);
            o.put("type", TYPE_SHARE);
            o.put("retitle", retitle);
            o.put("content", message);

            if (source != null) {
                o.put("userActivityId", source);
            }
            o.saveInBackground(new SaveCallback() {
                @Override
                public void done(ParseException e) {
                    if (e != null) {
                        o.saveEventually();
                    }
                }
            });
        }


    }

    /**
     * Deletes every share of this video by the current user, not only one. A failed delete falls
     * back to deleteEventually.
     */
    public void removeSharedPidio(final ParseObject pidio) {
        if (pidio != null) {
            ParseQuery<ParseObject> o = ParseQuery.getQuery("UserActivity");
            o.whereEqualTo("fromUser", ParseUser.getCurrentUser());
            o.whereEqualTo("PidioId", pidio);
            o.whereEqualTo("type", TYPE_SHARE);
            o.findInBackground(new FindCallback<ParseObject>() {
                @Override
                public void done(List<ParseObject> items, ParseException e) {
                    if (e == null) {
                        for (final ParseObject item : items) {
                            item.deleteInBackground(new DeleteCallback() {
                                @Override
                                public void done(ParseException e) {
                                    if (e != null) {
                                        item.deleteEventually();
                                    }
                                }
                            });
                        }
                    }
                }
            });
        }
    }

    /**
     * The user is always wrapped in a one-element list. On failure the listener therefore gets a
     * list holding null together with the exception, so callers must check e before reading the
     * list.
     */
    public void loginPidio(String username, String password, final OnPidioFinishListener listener) {
        ParseUser.logInInBackground(username, password,
                new LogInCallback() {
                    @Override
                    public void done(ParseUser user, ParseException e) {
                        List<ParseObject> users = new ArrayList<ParseObject>();
                        users.add(user);
                        listener.onFinished(users, e);
                    }
                });
    }

    /**
     * The exception, null on success, goes straight to onSuccess, so the listener has to check it.
     */
    public void logoutPidio(final OnPidioStatusListener listener) {
        ParseUser.logOutInBackground(new LogOutCallback() {
            @Override
            public void done(ParseException e) {
                listener.onSuccess(e);
            }
        });
    }

    public void logoutPidio() {
        ParseUser.logOutInBackground();
    }

    /**
     * The username is lowercased so that searchUser's lowercased pattern can match it. The full
     * name is stored twice: a display form through UpperFirstWord and a lowercased copy that
     * searchUser matches against. A null username or fullname throws before any request is sent.
     * The listener gets a null list and the sign-up error, if any.
     */
    public void signUpPidio(String username, String password, String email, String fullname, final OnPidioFinishListener listener) {
        ParseUser user = new ParseUser();
        user.setUsername(username.toLowerCase());
        user.setPassword(password);
        user.setEmail(email);
        user.put("fullName", LibFunction.UpperFirstWord(fullname));
        user.put("fullName_lowercase", fullname.toLowerCase());
        user.signUpInBackground(new SignUpCallback() {
            @Override
            public void done(ParseException e) {
                listener.onFinished(null, e);
            }
        });
    }

    /**
     * Searches users by words in full name or username, paged by skip.
     */
    public void searchUser(String keyword, final OnPidioFinishListener listener) {

        // Starts from the first result unless this is a continuation.
        if (!NextItem)
            position = 0;
        // A search still running is cancelled and its listener told onCanceled before the new one
        // starts.
        if (pQsearchUser != null) {
            pQsearchUser.cancel();
            listener.onCanceled();
        }


        // Builds one regular expression from the keyword: it is split on single spaces, each word
        // is lowercased and given ".*", and the pieces are joined with "|". For example, "Ann Lee"
        // becomes "ann.*|lee.*". Two spaces in a row yield an empty word whose alternative ".*"
        // matches any value.
        StringBuilder qTitle = new StringBuilder();
        String[] q = keyword.split(" ");
        for (String qr : q) {
            if (qTitle.toString().length() > 0) {
                qTitle.append("|");
            }
            qTitle.append(qr.toLowerCase() + ".*");
        }


        // The same pattern is tried against the lowercased full name and against the username, and
        // the two are OR-ed so a match on either counts.
        ParseQuery qFullname = ParseUser.getQuery().whereMatches("fullName_lowercase", qTitle.toString());
        ParseQuery qUsername = ParseUser.getQuery().whereMatches("username", qTitle.toString());

        List<ParseQuery<ParseUser>> queries = new ArrayList<ParseQuery<ParseUser>>();
        queries.add(qFullname);
        queries.add(qUsername);


        // Users without a "fullName" are left out, and results sort by full name so skip paging
        // walks a stable order.
        ParseQuery pQ = ParseQuery.or(queries);
        pQ.orderByAscending("fullName")
                .whereExists("fullName");

        pQsearchUser = pQ.setSkip(position)
                .setLimit(LibSetting.LOAD_PARSE_LIMIT);
        // The listener gets the page before position advances. A page shorter than the limit then
        // also triggers onEOF, including an empty page.
        pQsearchUser.findInBackground(new FindCallback<ParseObject>() {
            public void done(List<ParseObject> users, ParseException e) {
                pQsearchUser = null;
                listener.onFinished(users, e);
                NextItem = true;
                if (e == null) {

                    // For example, a limit of 20 and a first page of 20 users makes the next call
                    // skip 20.
                    position += users.size();
                    if (users.size() < LibSetting.LOAD_PARSE_LIMIT) {
                        listener.onEOF(position);
                    }
                }

            }
        });
    }

    /**
     * Exact username match with no lowercasing and no paging; it leaves position and NextItem
     * untouched. It shares the pQsearchUser slot with searchUser, so starting either cancels a
     * pending call of the other.
     */
    public void searchUserByUsername(String username, final OnPidioFinishListener listener) {
        if (pQsearchUser != null) {
            pQsearchUser.cancel();
            listener.onCanceled();
        }

        pQsearchUser = ParseUser.getQuery().whereEqualTo("username", username)
                .orderByAscending("fullName")
                .whereExists("fullName");

        pQsearchUser.findInBackground(new FindCallback<ParseObject>() {
            public void done(List<ParseObject> users, ParseException e) {
                pQsearchUser = null;
                listener.onFinished(users, e);

            }
        });
    }

    /**
     * Lists active entries of the "UserSuggestFollowing" class with their "user" included, paged
     * by skip.
     */
    public void suggestedUser(final OnPidioFinishListener listener) {

        if (!NextItem)
            position = 0;

        if (pQsuggestedUser != null) {
            pQsuggestedUser.cancel();
            listener.onCanceled();
        }
        ParseQuery pQ = ParseQuery.getQuery("UserSuggestFollowing")
                .whereEqualTo("isActive", true)
                .orderByDescending("createdAt");

        // orderByAscending replaces the earlier descending createdAt sort, so rows come back by
        // their "order" value.
        pQsuggestedUser = pQ.setSkip(position).include("user").orderByAscending("order").setLimit(LibSetting.LOAD_PARSE_LIMIT);

        pQsuggestedUser.findInBackground(new FindCallback<ParseObject>() {
            public void done(List<ParseObject> users, ParseException e) {
                listener.onFinished(users, e);
                NextItem = true;
                if (e == null) {

                    position += users.size();
                    if (users.size() < LibSetting.LOAD_PARSE_LIMIT) {
                        listener.onEOF(position);
                    }
                }
                // The slot is cleared only after the listener calls, unlike the other list
                // methods.
                pQsuggestedUser = null;
            }
        });
    }

    /**
     * Loads the categories sorted by title in a single unpaged request.
     */
    public void pidioCategory(final OnPidioFinishListener listener) {

        if (pQpidioCategory != null) {
            pQpidioCategory.cancel();
            listener.onCanceled();
        }

        pQpidioCategory = ParseQuery.getQuery("Category")
                .orderByAscending("title");
        pQpidioCategory.findInBackground(new FindCallback<ParseObject>() {
            public void done(List<ParseObject> Categories, ParseException e) {
                pQpidioCategory = null;
                listener.onFinished(Categories, e);
            }
        });

    }

    /**
     * Ranks shares from the past week that the current user is allowed to see, paged by skip.
     */
    public void listDiscover(final OnPidioFinishListener listener) {

        if (!NextItem)
            position = 0;

        if (pQlistDiscover != null) {
            pQlistDiscover.cancel();
            listener.onCanceled();
        }
        // Only shares created in the last seven days count. For example, a call at noon on a given
        // day includes shares from noon seven days earlier onward.
        Date lastweek = addDays(new Date(), -7);
        // Each sub-query selects Pidio objects with one flag set to true. Their OR below marks
        // videos whose shares are dropped.
        ParseQuery pidioIsBlocked = ParseQuery.getQuery("Pidio")
                .whereExists("isBlocked")
                .whereEqualTo("isBlocked", true);

        ParseQuery pidioIsRemoved = ParseQuery.getQuery("Pidio")
                .whereExists("isRemovedFromYoutube")
                .whereEqualTo("isRemovedFromYoutube", true);


        ParseQuery pidioIsNSFW = ParseQuery.getQuery("Pidio")
                .whereExists("isNSFW").whereEqualTo("isNSFW", true);
        // blockingUsers holds block rows aimed at the current user, so its "fromUser" values are
        // people who blocked them. blockedUsers holds block rows the current user made, so its
        // "toUser" values are people they blocked. Shares from both sets are excluded.
        ParseQuery blockingUsers = ParseQuery.getQuery("UserActivity")
                .whereEqualTo("toUser", ParseUser.getCurrentUser())
                .whereEqualTo("type", Pidio.TYPE_BLOCK)
                .include("fromUser");

        ParseQuery blockedUsers = ParseQuery.getQuery("UserActivity")
                .whereEqualTo("fromUser", ParseUser.getCurrentUser())
                .whereEqualTo("type", Pidio.TYPE_BLOCK)
                .include("toUser");

        ParseQuery.getQuery("Pidio").whereNotContainedIn("source", Arrays.asList("youtube"));

        List<ParseQuery<ParseObject>> queries = new ArrayList<ParseQuery<ParseObject>>();
        queries.add(pidioIsBlocked);
        queries.add(pidioIsRemoved);
        queries.add(pidioIsNSFW);

        // A video with any of the blocked, removed or NSFW flags set to true matches this OR and
        // is kept out of the results.
        ParseQuery pidioIsRemovedOrBlocked = ParseQuery.or(queries);

        // Ranking goes by views, then re-shares, then likes, then last update, all descending. It
        // is paged by skip, so the ranking can shift between pages as counts change.
        // One block filter per level: a second filter of the same kind on "fromUser" would
        // replace the first.
        pQlistDiscover = ParseQuery.or(Arrays.asList(ParseQuery.getQuery("UserActivity")
                .whereDoesNotMatchKeyInQuery("fromUser", "fromUser", blockingUsers)))
                .whereNotEqualTo("isBlocked", true)
                .whereGreaterThanOrEqualTo("createdAt", lastweek)
                .whereDoesNotMatchKeyInQuery("fromUser", "toUser", blockedUsers)
                .whereDoesNotMatchQuery("PidioId", pidioIsRemovedOrBlocked)
                .whereEqualTo("type", TYPE_SHARE)
                .orderByDescending("viewsCount")
                .addDescendingOrder("reShareCount")
                .addDescendingOrder("likeCount")
                .addDescendingOrder("updatedAt")
                .setSkip(position)
                .setLimit(LibSetting.LOAD_PARSE_LIMIT)
                .include("PidioId")
                .include("fromUser")
                .include("userActivityId")
                .include("userActivityId.PidioId")
                .include("userActivityId.fromUser");

        // The same skip paging as searchUser, counted over the ranked list.
        pQlistDiscover.findInBackground(new FindCallback<ParseObject>() {
            public void done(List<ParseObject> items, ParseException e) {
                pQlistDiscover = null;
                listener.onFinished(items, e);
                NextItem = true;
                if (e == null) {

                    position += items.size();
                    if (items.size() < LibSetting.LOAD_PARSE_LIMIT) {
                        listener.onEOF(position);
                    }
                }
            }
        });
    }

    /**
     * The home timeline: shares by users the current user follows, plus the current user's own
     * shares, newest first and paged by cursor.
     */
    public void publicTimeLine(final OnPidioFinishListener listener) {

        position = 0; //use value of position_createdAt as position
        if (!NextItem)
            position_createdAt_pQpublicTimeLine = new Date();
        if (pQpublicTimeLine != null) {
            pQpublicTimeLine.cancel();
            listener.onCanceled();
        }
        // Only the blocked and removed flags are checked here; NSFW videos are not filtered on
        // this timeline.
        ParseQuery pidioIsBlocked = ParseQuery.getQuery("Pidio")
                .whereExists("isBlocked")
                .whereEqualTo("isBlocked", true);

        ParseQuery pidioIsRemoved = ParseQuery.getQuery("Pidio")
                .whereExists("isRemovedFromYoutube")
                .whereEqualTo("isRemovedFromYoutube", true);

        ParseQuery.getQuery("Pidio").whereNotContainedIn("source", Arrays.asList("youtube"));

        // The current user's view and dismiss activities: their videos are left off the timeline.
        ParseQuery ParseQueryPidioViewActivity = ParseQuery.getQuery("UserActivity")
                .whereEqualTo("fromUser", ParseUser.getCurrentUser())
                .whereContainedIn("type", Arrays.asList(Pidio.TYPE_VIEW, Pidio.TYPE_DISMISS))
                .include("PidioId");


        // The same two block relations as in listDiscover. blockingUsers is applied only to the
        // followed-users branch, and blockedUsers to the combined query.
        ParseQuery blockingUsers = ParseQuery.getQuery("UserActivity")
                .whereEqualTo("toUser", ParseUser.getCurrentUser())
                .whereEqualTo("type", Pidio.TYPE_BLOCK)
                .include("fromUser");

        ParseQuery blockedUsers = ParseQuery.getQuery("UserActivity")
                .whereEqualTo("fromUser", ParseUser.getCurrentUser())
                .whereEqualTo("type", Pidio.TYPE_BLOCK)
                .include("toUser");

        List<ParseQuery<ParseObject>> queries = new ArrayList<ParseQuery<ParseObject>>();
        queries.add(pidioIsBlocked);
        queries.add(pidioIsRemoved);

        // Videos flagged blocked or removed are excluded through this OR.
        ParseQuery pidioIsRemovedOrBlocked = ParseQuery.or(queries);
        //Follows
        final ParseQuery followingActivitiesQuery = ParseQuery.getQuery("UserActivity");
        if (followingActivitiesQuery != null) {
            followingActivitiesQuery.whereEqualTo("type", Pidio.TYPE_FOLLOW);
            followingActivitiesQuery.whereEqualTo("fromUser", ParseUser.getCurrentUser());
            followingActivitiesQuery.include("toUser");


            //shared videos by followed users
            ParseQuery activitiesFromFollowedUsersQuery = ParseQuery.getQuery("UserActivity");

            if (activitiesFromFollowedUsersQuery != null) {
                activitiesFromFollowedUsersQuery.whereEqualTo("type", Pidio.TYPE_SHARE);
                // A share counts when its author equals the "toUser" of one of the current user's
                // follow rows.
                activitiesFromFollowedUsersQuery.whereMatchesKeyInQuery("fromUser", "toUser", followingActivitiesQuery);
                activitiesFromFollowedUsersQuery.whereDoesNotMatchKeyInQuery("fromUser", "fromUser", blockingUsers);

                //curent user's shared videos
                ParseQuery activitiesFromCurrentUsersQuery = ParseQuery.getQuery("UserActivity");

                if (activitiesFromCurrentUsersQuery != null) {
                    activitiesFromCurrentUsersQuery.whereEqualTo("type", Pidio.TYPE_SHARE);
                    activitiesFromCurrentUsersQuery.whereEqualTo("fromUser", ParseUser.getCurrentUser());

                    List<ParseQuery<ParseObject>> queryList = new ArrayList<ParseQuery<ParseObject>>();
                    queryList.add(activitiesFromFollowedUsersQuery);
                    queryList.add(activitiesFromCurrentUsersQuery);


                    // The filters apply to both branches. Because of the view/dismiss exclusion,
                    // once the current user views or dismisses a video, every share of it, their
                    // own included, drops off this timeline. The cursor keeps only rows created
                    // before the last one already shown.
                    pQpublicTimeLine = ParseQuery.or(queryList)
                            .whereNotEqualTo("isBlocked", true)
                            .whereDoesNotMatchKeyInQuery("fromUser", "toUser", blockedUsers)
                            .whereDoesNotMatchQuery("PidioId", pidioIsRemovedOrBlocked)
                            .whereDoesNotMatchKeyInQuery("PidioId", "PidioId", ParseQueryPidioViewActivity)
                            .include("PidioId")
                            .include("fromUser")
                            .include("toUser")
                            .include("userActivityId")
                            .include("userActivityId.fromUser")
                            .include("userActivityId.toUser")
                            .orderByDescending("createdAt")
                            .whereLessThan("createdAt", position_createdAt_pQpublicTimeLine)
                            .setLimit(LibSetting.LOAD_PARSE_LIMIT);

                    pQpublicTimeLine.findInBackground(new FindCallback<ParseObject>() {
                        public void done(List<ParseObject> items, ParseException e) {
                            pQpublicTimeLine = null;
                            NextItem = true;
                            listener.onFinished(items, e);
                            if (e == null) {
                                // The cursor moves to the oldest row of this page. An empty page
                                // leaves it unchanged, so calling again repeats the same empty
                                // request.
                                if (items.size() > 0)
                                    position_createdAt_pQpublicTimeLine = items.get(items.size() - 1).getCreatedAt();
                                if (items.size() < LibSetting.LOAD_PARSE_LIMIT) {
                                    // position was zeroed at the top, so onEOF always receives 0
                                    // here.
                                    listener.onEOF(position);
                                }
                            } else {
                                // Failures are logged with their Parse error code ahead of the
                                // message.
                                if (LibSetting.SHOW_LOG)
                                    Log.i(LibSetting.TAG_PIDIO, e.getCode() + e.getMessage());
                            }
                        }
                    });
                }
            }
        }
    }

    /**
     * Shares made by one user, newest first and paged by cursor, with blocked or removed videos
     * dropped. No block relations are checked here.
     */
    public void userTimeLine(final ParseUser user, final OnPidioFinishListener listener) {

        position = 0; //use value of position_createdAt as position
        if (!NextItem)
            position_createdAt_pQUserTimeLine = new Date();

        if (pQUserTimeLine != null) {
            pQUserTimeLine.cancel();
            listener.onCanceled();
        }
        ParseQuery pidioIsBlocked = ParseQuery.getQuery("Pidio")
                .whereExists("isBlocked")
                .whereEqualTo("isBlocked", true);
        ParseQuery pidioisRemovedFromYoutube = ParseQuery.getQuery("Pidio")
                .whereExists("isRemovedFromYoutube")
                .whereEqualTo("isRemovedFromYoutube", true);

        List<ParseQuery<ParseObject>> queries = new ArrayList<ParseQuery<ParseObject>>();
        queries.add(pidioIsBlocked);
        queries.add(pidioisRemovedFromYoutube);

        ParseQuery pidioIsRemovedOrBlocked = ParseQuery.or(queries);

        pQUserTimeLine = ParseQuery.getQuery("UserActivity")
                .orderByDescending("createdAt")
                .whereContainedIn("type", Arrays.asList(Pidio.TYPE_SHARE))
                .whereDoesNotMatchQuery("PidioId", pidioIsRemovedOrBlocked)
                .whereEqualTo("fromUser", user)
                .whereLessThan("createdAt", position_createdAt_pQUserTimeLine)
                .include("PidioId")
                .include("fromUser")
                .include("userActivityId")
                .include("userActivityId.PidioId")
                .include("userActivityId.fromUser")
                .setLimit(LibSetting.LOAD_PARSE_LIMIT);
        // The cursor advances to the oldest row returned, and a short page reports onEOF with
        // position zeroed.
        pQUserTimeLine.findInBackground(new FindCallback<ParseObject>() {
            public void done(List<ParseObject> items, ParseException e) {
                pQUserTimeLine = null;
                listener.onFinished(items, e);
                NextItem = true;
                if (e == null) {
                    if (items.size() > 0)
                        position_createdAt_pQUserTimeLine = items.get(items.size() - 1).getCreatedAt();

                    if (items.size() < LibSetting.LOAD_PARSE_LIMIT) {
                        listener.onEOF(position);
                    }
                }
            }
        });
    }

    /**
     * The same cursor paging as userTimeLine, but over the user's bookmark rows, which
     * addFeedBookmark writes.
     */
    public void userTimeLineBookmarks(final ParseUser user, final OnPidioFinishListener listener) {

        position = 0; //use value of position_createdAt as position
        if (!NextItem)
            position_createdAt_pQUserTimeLineBookmarks = new Date();

        if (pQUserTimeLineBookmarks != null) {
            pQUserTimeLineBookmarks.cancel();
            listener.onCanceled();
        }

        ParseQuery pidioIsBlocked = ParseQuery.getQuery("Pidio")
                .whereExists("isBlocked")
                .whereEqualTo("isBlocked", true);
        ParseQuery pidioisRemovedFromYoutube = ParseQuery.getQuery("Pidio")
                .whereExists("isRemovedFromYoutube")
                .whereEqualTo("isRemovedFromYoutube", true);

        List<ParseQuery<ParseObject>> queries = new ArrayList<ParseQuery<ParseObject>>();
        queries.add(pidioIsBlocked);
        queries.add(pidioisRemovedFromYoutube);

        ParseQuery pidioIsRemovedOrBlocked = ParseQuery.or(queries);

        pQUserTimeLineBookmarks = ParseQuery.getQuery("UserActivity")
                .orderByDescending("createdAt")
                .whereContainedIn("type", Arrays.asList(Pidio.TYPE_BOOKMARK))
                .whereDoesNotMatchQuery("PidioId", pidioIsRemovedOrBlocked)
                .whereEqualTo("fromUser", user)
                .whereLessThan("createdAt", position_createdAt_pQUserTimeLineBookmarks)
                .include("PidioId")
                .include("fromUser")
                .include("userActivityId")
                .include("userActivityId.PidioId")
                .include("userActivityId.fromUser")
                .setLimit(LibSetting.LOAD_PARSE_LIMIT);

        // The bookmark cursor advances only when the page is non-empty.
        pQUserTimeLineBookmarks.findInBackground(new FindCallback<ParseObject>() {
            public void done(List<ParseObject> items, ParseException e) {
                pQUserTimeLineBookmarks = null;
                listener.onFinished(items, e);
                NextItem = true;
                if (e == null) {
                    if (items.size() > 0)
                        position_createdAt_pQUserTimeLineBookmarks = items.get(items.size() - 1).getCreatedAt();

                    if (items.size() < LibSetting.LOAD_PARSE_LIMIT) {
                        listener.onEOF(position);
                    }
                }
            }

        });
    }

    /**
     * Uses the same cursor as userTimeLine for any user. Continuing with NextItem true after
     * viewing another user's timeline resumes from that timeline's cursor.
     */
    public void profileTimeLine(OnPidioFinishListener listener) {
        userTimeLine(ParseUser.getCurrentUser(), listener);
    }

    /**
     * Thin entry points that pick the activity feed variant.
     */
    public void listActivitiesMe(OnPidioFinishListener listener) {
        listActivities(listener, ACTIVITY_TYPE_YOU);
    }

    public void listActivitiesFollowing(OnPidioFinishListener listener) {
        listActivities(listener, ACTIVITY_TYPE_FOLOW);
    }

    public void listActivitiesReport(OnPidioFinishListener listener) {
        listActivities(listener, ACTIVITY_TYPE_REPORT);
    }

    /**
     * Builds one of three activity feeds, newest first and paged by cursor. position is neither
     * reset nor advanced here, so onEOF reports whatever value an earlier list left in it.
     */
    public void listActivities(final OnPidioFinishListener listener, int ActivityType) {

        if (!NextItem)
            position_createdAt_pQlistActivites = new Date();


        if (pQlistActivites != null) {
            pQlistActivites.cancel();
            listener.onCanceled();
        }
        // "You" feed: actions by others that point, through "userActivityId", at one of the
        // current user's shares, plus every follow of the current user. Follow rows written by
        // followUser carry no "userActivityId", so they arrive only through the second query.
        if (ActivityType == ACTIVITY_TYPE_YOU) {

            final ParseQuery ParseQueryShareActivity = ParseQuery.getQuery("UserActivity")
                    .whereEqualTo("type", Pidio.TYPE_SHARE)
                    .whereEqualTo("fromUser", ParseUser.getCurrentUser());
            ParseQuery activitiesToUser = ParseQuery.getQuery("UserActivity")
                    .whereContainedIn("type", Arrays.asList(Pidio.TYPE_COMMENT, Pidio.TYPE_FOLLOW, Pidio.TYPE_LIKE, Pidio.TYPE_SHARE))
                    .whereExists("userActivityId")
                    .whereNotEqualTo("fromUser", ParseUser.getCurrentUser())
                    .whereMatchesQuery("userActivityId", ParseQueryShareActivity);

            ParseQuery otherIsFollowingYou = ParseQuery.getQuery("UserActivity")
                    .whereEqualTo("type", Pidio.TYPE_FOLLOW)
                    .whereEqualTo("toUser", ParseUser.getCurrentUser());
            List<ParseQuery<ParseObject>> queries = new ArrayList<ParseQuery<ParseObject>>();
            queries.add(activitiesToUser);
            queries.add(otherIsFollowingYou);
            pQlistActivites = ParseQuery.or(queries);
        } else if (ActivityType == ACTIVITY_TYPE_FOLOW) {
            // "Following" feed: comments, follows and likes made by the users the current user
            // follows. It is an OR of a single query so that the shared setup below runs on the
            // same kind of query as the other branches.
            final ParseQuery ParseQueryFollowingActivity = ParseQuery.getQuery("UserActivity")
                    .whereEqualTo("type", Pidio.TYPE_FOLLOW)
                    .whereEqualTo("fromUser", ParseUser.getCurrentUser())
                    .include("toUser");


            ParseQuery activityFromFollowedUser = ParseQuery.getQuery("UserActivity")
                    .whereContainedIn("type", Arrays.asList(Pidio.TYPE_COMMENT, Pidio.TYPE_FOLLOW, Pidio.TYPE_LIKE))
                    .whereMatchesKeyInQuery("fromUser", "toUser", ParseQueryFollowingActivity);

            List<ParseQuery<ParseObject>> queries = new ArrayList<ParseQuery<ParseObject>>();
            queries.add(activityFromFollowedUser);
            pQlistActivites = ParseQuery.or(queries);
        } else if (ActivityType == ACTIVITY_TYPE_REPORT) {
            // Report feed: every report row from any user.
            pQlistActivites = ParseQuery.getQuery("UserActivity")
                    .whereEqualTo("type", Pidio.TYPE_REPORT);
        }

        // All variants keep only rows created after the current user's account was created and
        // before the cursor. This step requires a logged-in user, whose creation date is read
        // here.
        pQlistActivites.orderByDescending("createdAt")
                .include("PidioId")
                .include("fromUser")
                .include("toUser")
                .include("userActivityId")
                .include("userActivityId.PidioId")
                .include("userActivityId.fromUser")
                .whereGreaterThan("createdAt", ParseUser.getCurrentUser().getCreatedAt())
                .whereLessThan("createdAt", position_createdAt_pQlistActivites)
                .setLimit(LibSetting.LOAD_PARSE_LIMIT);


        // Same cursor update and short-page onEOF as the timelines.
        pQlistActivites.findInBackground(new FindCallback<ParseObject>() {
            public void done(List<ParseObject> items, ParseException e) {
                pQlistActivites = null;
                listener.onFinished(items, e);
                NextItem = true;
                if (e == null) {
                    if (items.size() > 0)
                        position_createdAt_pQlistActivites = items.get(items.size() - 1).getCreatedAt();

                    if (items.size() < LibSetting.LOAD_PARSE_LIMIT) {
                        listener.onEOF(position);
                    }
                }
            }
        });
    }

    /**
     * Fetches one activity by objectId with its video and author included. The object and the
     * error go straight to the listener.
     */
    public void infoActivities(String id, final OnPidioInfoListener listener) {

        ParseQuery<ParseObject> query = ParseQuery.getQuery("UserActivity");

        query.include("PidioId").include("fromUser");
        query.getInBackground(id, new GetCallback<ParseObject>() {
            @Override
            public void done(ParseObject object, ParseException e) {
                listener.onFinished(object, e);
            }
        });
    }

    /**
     * Uses a find on "objectId" instead of a get. An unknown id therefore reaches the listener as
     * (null, null) rather than as an error.
     */
    public void infoUser(final String id, final OnPidioInfoListener listener) {
        ParseUser.getQuery().whereEqualTo("objectId", id)
                .findInBackground(new FindCallback<ParseUser>() {
                    public void done(List<ParseUser> result, ParseException e) {
                        if (result != null && result.size() > 0)
                            listener.onFinished(result.get(0), e);
                        else
                            listener.onFinished(null, e);
                    }


                });
    }

    /**
     * Each returned item is a follow row whose "fromUser" is a follower of the given user; pages
     * by cursor.
     */
    public void userFollowers(final ParseUser user, final OnPidioFinishListener listener) {

        // Both position and the cursor reset here, but only the cursor is used for paging.
        if (!NextItem)
            position = 0;

        if (!NextItem)
            position_createdAt_pQUserFollowers = new Date();

        if (pQUserFollowers != null) {
            pQUserFollowers.cancel();
            listener.onCanceled();
        }
        pQUserFollowers = ParseQuery.getQuery("UserActivity")
                .orderByDescending("createdAt")
                .whereEqualTo("type", Pidio.TYPE_FOLLOW)
                .whereEqualTo("toUser", user)
                .whereLessThan("createdAt", position_createdAt_pQUserFollowers)
                .include("fromUser")
                .setLimit(LibSetting.LOAD_PARSE_LIMIT);

        pQUserFollowers.findInBackground(new FindCallback<ParseObject>() {
            public void done(List<ParseObject> items, ParseException e) {
                pQUserFollowers = null;
                listener.onFinished(items, e);
                NextItem = true;
                if (e == null) {
                    if (items.size() > 0)
                        position_createdAt_pQUserFollowers = items.get(items.size() - 1).getCreatedAt();

                    if (items.size() < LibSetting.LOAD_PARSE_LIMIT) {
                        listener.onEOF(position);
                    }
                    // With logging on, both page size and failures are written under the library
                    // tag.
                    if (LibSetting.SHOW_LOG)
                        Log.i(LibSetting.TAG_PIDIO, "follower count:" + items.size());
                } else {
                    if (LibSetting.SHOW_LOG)
                        Log.i(LibSetting.TAG_PIDIO, "Err: " + e.getMessage());
                }
            }
        });
    }

    /**
     * Each returned item is a follow row whose "toUser" is someone the given user follows.
     */
    public void userFollowing(final ParseUser user, final OnPidioFinishListener listener) {

        if (!NextItem)
            position = 0;

        if (!NextItem)
            position_createdAt_pQUserFollowing = new Date();

        if (pQUserFollowing != null) {
            pQUserFollowing.cancel();
            listener.onCanceled();
        }
        pQUserFollowing = ParseQuery.getQuery("UserActivity")
                .orderByDescending("createdAt")
                .whereEqualTo("type", Pidio.TYPE_FOLLOW)
                .whereEqualTo("fromUser", user)
                .whereLessThan("createdAt", position_createdAt_pQUserFollowing)
                .include("toUser")
                .setLimit(LibSetting.LOAD_PARSE_LIMIT);

        pQUserFollowing.findInBackground(new FindCallback<ParseObject>() {
            public void done(List<ParseObject> items, ParseException e) {
                pQUserFollowing = null;
                listener.onFinished(items, e);
                NextItem = true;
                if (e == null) {
                    if (items.size() > 0)
                        position_createdAt_pQUserFollowing = items.get(items.size() - 1).getCreatedAt();

                    if (items.size() < LibSetting.LOAD_PARSE_LIMIT) {
                        listener.onEOF(position);
                    }
                    if (LibSetting.SHOW_LOG)
                        Log.i(LibSetting.TAG_PIDIO, "following count:" + items.size());
                } else {
                    if (LibSetting.SHOW_LOG)
                        Log.i(LibSetting.TAG_PIDIO, "Err: " + e.getMessage());
                }
            }
        });
    }

    /**
     * Each returned item is a block row whose "toUser" is someone the given user blocked.
     */
    public void userBlocked(final ParseUser user, final OnPidioFinishListener listener) {

        if (!NextItem)
            position = 0;

        if (!NextItem)
            position_createdAt_pQUserBlocked = new Date();

        if (pQUserBlocked != null) {
            pQUserBlocked.cancel();
            listener.onCanceled();
        }
        pQUserBlocked = ParseQuery.getQuery("UserActivity")
                .orderByDescending("createdAt")
                .whereEqualTo("type", Pidio.TYPE_BLOCK)
                .whereEqualTo("fromUser", user)
                .whereLessThan("createdAt", position_createdAt_pQUserBlocked)
                .include("toUser")
                .setLimit(LibSetting.LOAD_PARSE_LIMIT);

        pQUserBlocked.findInBackground(new FindCallback<ParseObject>() {
            public void done(List<ParseObject> items, ParseException e) {
                pQUserBlocked = null;
                listener.onFinished(items, e);
                NextItem = true;
                if (e == null) {
                    if (items.size() > 0)
                        position_createdAt_pQUserBlocked = items.get(items.size() - 1).getCreatedAt();

                    if (items.size() < LibSetting.LOAD_PARSE_LIMIT) {
                        listener.onEOF(position);
                    }
                    if (LibSetting.SHOW_LOG)
                        Log.i(LibSetting.TAG_PIDIO, "blocked count:" + items.size());
                } else {
                    if (LibSetting.SHOW_LOG)
                        Log.i(LibSetting.TAG_PIDIO, "Err: " + e.getMessage());
                }
            }
        });
    }

    /**
     * Counts follow rows from the current user to user; any count above zero means following, and
     * an error reports false. The index is passed back unchanged so the caller can match the
     * answer to a list row. A new check cancels any pending one, and, unlike the list methods, it
     * does not call onCanceled.
     */
    public void userCheckFollowStatus(ParseUser user, final int index, final OnPidioStateListener listener) {
        if (pQUserFollowStatus != null) {
            pQUserFollowStatus.cancel();
        }
        pQUserFollowStatus = ParseQuery.getQuery("UserActivity")
                .whereEqualTo("fromUser", ParseUser.getCurrentUser())
                .whereEqualTo("toUser", user)
                .whereEqualTo("type", Pidio.TYPE_FOLLOW);


        pQUserFollowStatus.countInBackground(new CountCallback() {
            @Override
            public void done(int i, ParseException e) {
                if (e == null) {
                    if (i > 0)
                        listener.onGetStatus(true, index);
                    else
                        listener.onGetStatus(false, index);
                } else {
                    listener.onGetStatus(false, index);
                }
            }
        });
    }

    /**
     * Comments attached to one activity row through "userActivityId". This method shares its query
     * slot and cursor with listPidioComment, so switching between the two needs NextItem false to
     * avoid resuming the other list's cursor.
     */
    public void listFeedComment(final ParseObject feedOwner, final OnPidioFinishListener listener) {

        if (!NextItem)
            position_createdAt_pQlistComment = new Date();
        if (pQlistComment != null) {
            pQlistComment.cancel();
            listener.onCanceled();
        }
        pQlistComment = ParseQuery.getQuery("UserActivity")
                .orderByDescending("createdAt")
                .whereEqualTo("type", Pidio.TYPE_COMMENT)
                .whereEqualTo("userActivityId", feedOwner)
                .include("fromUser")
                .whereLessThan("createdAt", position_createdAt_pQlistComment)
                .setLimit(LibSetting.LOAD_PARSE_LIMIT);

        // Cursor paging as in the timelines; position is not used, so onEOF reports a value left
        // by another list.
        pQlistComment.findInBackground(new FindCallback<ParseObject>() {
            public void done(List<ParseObject> items, ParseException e) {
                pQlistComment = null;
                listener.onFinished(items, e);
                NextItem = true;
                if (e == null) {
                    if (items.size() > 0)
                        position_createdAt_pQlistComment = items.get(items.size() - 1).getCreatedAt();

                    if (items.size() < LibSetting.LOAD_PARSE_LIMIT) {
                        listener.onEOF(position);
                    }
                }
            }
        });
    }

    /**
     * Comments matched by "PidioId". Comments on any share of the video appear here, because
     * addCommentActivity copies the video onto them, along with direct comments from
     * addCommentPidio.
     */
    public void listPidioComment(final ParseObject pidio, final OnPidioFinishListener listener) {

        if (!NextItem)
            position_createdAt_pQlistComment = new Date();
        if (pQlistComment != null) {
            pQlistComment.cancel();
            listener.onCanceled();
        }
        pQlistComment = ParseQuery.getQuery("UserActivity")
                .orderByDescending("createdAt")
                .whereEqualTo("type", Pidio.TYPE_COMMENT)
                .whereEqualTo("PidioId", pidio)
                .include("fromUser")
                .whereLessThan("createdAt", position_createdAt_pQlistComment)
                .setLimit(LibSetting.LOAD_PARSE_LIMIT);

        pQlistComment.findInBackground(new FindCallback<ParseObject>() {
            public void done(List<ParseObject> items, ParseException e) {
                pQlistComment = null;
                listener.onFinished(items, e);
                NextItem = true;
                if (e == null) {
                    if (items.size() > 0)
                        position_createdAt_pQlistComment = items.get(items.size() - 1).getCreatedAt();

                    if (items.size() < LibSetting.LOAD_PARSE_LIMIT) {
                        listener.onEOF(position);
                    }
                }
            }
        });
    }


    /**
     * Uses the same filters as listFeedComment, with its own query slot and cursor.
     */
    public void listFeedHastag(final ParseObject feedOwner, final OnPidioFinishListener listener) {
        if (!NextItem)
            position_createdAt_pQSearchHasTag = new Date();
        if (pQSearchHasTag != null) {
            pQSearchHasTag.cancel();
            listener.onCanceled();
        }
        pQSearchHasTag = ParseQuery.getQuery("UserActivity")
                .orderByDescending("createdAt")
                .whereEqualTo("type", Pidio.TYPE_COMMENT)
                .whereEqualTo("userActivityId", feedOwner)
                .include("fromUser")
                .whereLessThan("createdAt", position_createdAt_pQSearchHasTag)
                .setLimit(LibSetting.LOAD_PARSE_LIMIT);

        pQSearchHasTag.findInBackground(new FindCallback<ParseObject>() {
            public void done(List<ParseObject> items, ParseException e) {
                pQSearchHasTag = null;
                listener.onFinished(items, e);
                NextItem = true;
                if (e == null) {
                    if (items.size() > 0)
                        position_createdAt_pQSearchHasTag = items.get(items.size() - 1).getCreatedAt();

                    if (items.size() < LibSetting.LOAD_PARSE_LIMIT) {
                        listener.onEOF(position);
                    }
                }
            }
        });
    }

    /**
     * Cancels each pending query. Listeners are not told onCanceled, and slots, cursors, position
     * and NextItem keep their values.
     */
    public void cancelAllPidio() {
        if (pQsearchUser != null)
            pQsearchUser.cancel();
        if (pQsuggestedUser != null)
            pQsuggestedUser.cancel();
        if (pQlistDiscover != null)
            pQlistDiscover.cancel();
        if (pQpublicTimeLine != null)
            pQpublicTimeLine.cancel();
        if (pQlistActivites != null)
            pQlistActivites.cancel();
        if (pQUserTimeLine != null)
            pQUserTimeLine.cancel();
        if (pQUserFollowers != null)
            pQUserFollowers.cancel();
        if (pQUserFollowing != null)
            pQUserFollowing.cancel();
        if (pQUserFollowStatus != null)
            pQUserFollowStatus.cancel();
        if (pQlistComment != null)
            pQlistComment.cancel();
        if (pQpidioCategory != null)
            pQpidioCategory.cancel();
        if (pQUserTimeLineBookmarks != null)
            pQUserTimeLineBookmarks.cancel();
        if (pQSearchHasTag != null)
            pQSearchHasTag.cancel();
        if (pQUserBlocked != null)
            pQUserBlocked.cancel();
    }

    /**
     * The only case handled is an invalid session token, which starts a background logout. The
     * returned string is null for every code, so the call is useful only for that side effect.
     */
    public String errorMessage(int code) {
        String msg = null;
        switch (code) {
            case ParseException.INVALID_SESSION_TOKEN:
                Pidio.this.logoutPidio();
                break;
        }
        return msg;
    }

    /**
     * Like rows by the current user on this activity, with a limit of 1: a non-empty list means
     * liked. On error the listener is never called.
     */
    public static void isFeedFavorite(ParseObject feed, final OnPidioFinishListener listener) {
        ParseQuery pQFav = ParseQuery.getQuery("UserActivity");
        pQFav.whereEqualTo("type", Pidio.TYPE_LIKE);
        pQFav.whereEqualTo("fromUser", ParseUser.getCurrentUser());
        pQFav.whereEqualTo("userActivityId", feed);
        pQFav.include("userActivityId");
        pQFav.setLimit(1);
        pQFav.findInBackground(new FindCallback<ParseObject>() {
            @Override
            public void done(List<ParseObject> result, ParseException e) {
                if (e == null)
                    listener.onFinished(result, e);
            }
        });

    }

    /**
     * Matches on "PidioId", so a like made through addFeedFavorite on any share of the video also
     * counts here.
     */
    public static void isPidioFavorite(ParseObject pidio, final OnPidioFinishListener listener) {
        ParseQuery pQFav = ParseQuery.getQuery("UserActivity");
        pQFav.whereEqualTo("type", Pidio.TYPE_LIKE);
        pQFav.whereEqualTo("fromUser", ParseUser.getCurrentUser());
        pQFav.whereEqualTo("PidioId", pidio);
        pQFav.include("PidioId");
        pQFav.setLimit(1);
        pQFav.findInBackground(new FindCallback<ParseObject>() {
            @Override
            public void done(List<ParseObject> result, ParseException e) {
                if (e == null)
                    listener.onFinished(result, e);
            }
        });
    }

    /**
     * Bookmark rows by the current user on this activity, with a limit of 1; errors are dropped
     * without calling the listener.
     */
    public static void isFeedBookmark(ParseObject feed, final OnPidioFinishListener listener) {
        ParseQuery pQBookmark = ParseQuery.getQuery("UserActivity");
        pQBookmark.whereEqualTo("type", Pidio.TYPE_BOOKMARK);
        pQBookmark.whereEqualTo("fromUser", ParseUser.getCurrentUser());
        pQBookmark.whereEqualTo("userActivityId", feed);
        pQBookmark.include("userActivityId");
        pQBookmark.setLimit(1);
        pQBookmark.findInBackground(new FindCallback<ParseObject>() {
            @Override
            public void done(List<ParseObject> result, ParseException e) {
                if (e == null)
                    listener.onFinished(result, e);
            }
        });
    }

    /**
     * Returns the new like row at once, while its save is still running, so the caller can keep
     * it, for example to pass to removeFeed later. The feed must be non-null, since its "PidioId"
     * is read first.
     */
    public static ParseObject addFeedFavorite(ParseObject feed) {
        final ParseObject o = new ParseObject("UserActivity");
        o.put("fromUser", ParseUser.getCurrentUser());
        o.put("PidioId", feed.getParseObject("PidioId"));
        o.put("type", Pidio.TYPE_LIKE);
        o.put("userActivityId", feed);
        o.saveInBackground(new SaveCallback() {
            @Override
            public void done(ParseException e) {
                if (e != null) {
                    o.saveEventually();
                }
            }
        });
        return o;
    }

    /**
     * No "userActivityId" is set, so isPidioFavorite sees this like but isFeedFavorite does not.
     */
    public static ParseObject addPidioFavorite(ParseObject pidio) {
        final ParseObject o = new ParseObject("UserActivity");
        o.put("fromUser", ParseUser.getCurrentUser());
        o.put("PidioId", pidio);
        o.put("type", Pidio.TYPE_LIKE);
        o.saveInBackground(new SaveCallback() {
            @Override
            public void done(ParseException e) {
                if (e != null) {
                    o.saveEventually();
                }
            }
        });
        return o;
    }

    /**
     * The row is what userTimeLineBookmarks and isFeedBookmark find; it is returned while its save
     * is still pending.
     */
    public static ParseObject addFeedBookmark(ParseObject feed) {
        final ParseObject o = new ParseObject("UserActivity");
        o.put("fromUser", ParseUser.getCurrentUser());
        o.put("PidioId", feed.getParseObject("PidioId"));
        o.put("type", Pidio.TYPE_BOOKMARK);
        o.put("userActivityId", feed);
        o.saveInBackground(new SaveCallback() {
            @Override
            public void done(ParseException e) {
                if (e != null) {
                    o.saveEventually();
                }
            }
        });
        return o;
    }

    /**
     * Dismiss rows carry the video, and publicTimeLine drops every share of a video the current
     * user has dismissed.
     */
    public static ParseObject addFeedDismiss(ParseObject feed) {
        final ParseObject o = new ParseObject("UserActivity");
        o.put("fromUser", ParseUser.getCurrentUser());
        o.put("PidioId", feed.getParseObject("PidioId"));
        o.put("type", Pidio.TYPE_DISMISS);
        o.put("userActivityId", feed);
        o.saveInBackground(new SaveCallback() {
            @Override
            public void done(ParseException e) {
                if (e != null) {
                    o.saveEventually();
                }
            }
        });
        return o;
    }

    /**
     * Deletes any ParseObject, not only feeds. A failed delete falls back to deleteEventually, and
     * null is ignored.
     */
    public static void removeFeed(final ParseObject feed) {
        if (feed != null) {
            feed.deleteInBackground(new DeleteCallback() {
                @Override
                public void done(ParseException e) {
                    if (e != null) {
                        feed.deleteEventually();
                    }
                }
            });
        }
    }

    /**
     * No retry here: the delete result goes to the listener instead. A null feed means the
     * listener is never called.
     */
    public static void removeFeed(final ParseObject feed, final OnPidioStatusListener listener) {
        if (feed != null) {
            feed.deleteInBackground(new DeleteCallback() {
                @Override
                public void done(ParseException e) {
                    listener.onSuccess(e);
                }
            });
        }
    }

    /**
     * A non-empty result means the current user follows user; errors are dropped without calling
     * the listener.
     */
    public static void isUserFollowing(ParseUser user, final OnPidioFinishListener listener) {
        ParseQuery pQFollow = ParseQuery.getQuery("UserActivity")
                .whereEqualTo("type", Pidio.TYPE_FOLLOW)
                .whereEqualTo("toUser", user)
                .whereEqualTo("fromUser", ParseUser.getCurrentUser())
                .setLimit(1)
                .include("toUser");
        pQFollow.findInBackground(new FindCallback<ParseObject>() {
            @Override
            public void done(List<ParseObject> result, ParseException e) {
                if (e == null)
                    listener.onFinished(result, e);
            }
        });
    }

    /**
     * The query is returned so the caller can cancel it. The listener sees a one-row list if a
     * block exists and is not called on error.
     */
    public static ParseQuery isUserBlocked(ParseUser user, final OnPidioFinishListener listener) {
        ParseQuery pQBlocked = ParseQuery.getQuery("UserActivity")
                .whereEqualTo("type", Pidio.TYPE_BLOCK)
                .whereEqualTo("fromUser", ParseUser.getCurrentUser())
                .whereEqualTo("toUser", user)
                .setLimit(1);
        pQBlocked.findInBackground(new FindCallback<ParseObject>() {
            @Override
            public void done(List<ParseObject> result, ParseException e) {
                if (e == null)
                    listener.onFinished(result, e);
            }
        });
        return pQBlocked;
    }

    /**
     * block=true always adds a new block row, so repeated calls leave duplicates. block=false
     * removes only the first row found; with none found it reports success, as there is nothing to
     * remove.
     */
    public static void userBlock(ParseUser user, boolean block, final OnPidioStatusListener listener) {
        if (block) {
            final ParseObject o = new ParseObject("UserActivity");
            o.put("toUser", user);
            o.put("fromUser", ParseUser.getCurrentUser());
            o.put("type", Pidio.TYPE_BLOCK);
            o.saveInBackground(new SaveCallback() {
                @Override
                public void done(ParseException e) {
                    listener.onSuccess(e);
                }
            });
        } else {
            // Unblocking hands the found row to removeFeed, so the listener receives the delete's
            // result.
            ParseQuery pQBlocked = ParseQuery.getQuery("UserActivity")
                    .whereEqualTo("type", Pidio.TYPE_BLOCK)
                    .whereEqualTo("fromUser", ParseUser.getCurrentUser())
                    .whereEqualTo("toUser", user)
                    .setLimit(1);
            pQBlocked.findInBackground(new FindCallback<ParseObject>() {
                @Override
                public void done(List<ParseObject> result, ParseException e) {
                    if (e == null && result.size() > 0)
                        Pidio.removeFeed(result.get(0), listener);
                    else
                        listener.onSuccess(e);
                }
            });
        }
    }
}
