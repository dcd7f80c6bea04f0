package io.pid.android.Pidio.app.fragment;

import android.os.Bundle;

/**
 * YouTube videos matching the words typed in Discover's search field: VideoHastag's grid, searching
 * the plain words.
 */
public class YoutubeSearch extends VideoHastag {

    public static YoutubeSearch instance(String search) {
        YoutubeSearch fragment = new YoutubeSearch();
        Bundle bundle = new Bundle();
        bundle.putString("search", search);
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    protected String query() {
        // The default gives an empty query when the fragment was made without instance() or with a
        // null search.
        return getArguments().getString("search", "");
    }
}
