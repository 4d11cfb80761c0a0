/*
 * Shows the podcast settings screen from R.xml.podcast_preferences and lets playback code read the
 * saved player choice. getPlayerType reads the value that screen stores under KEY_PLAYER_TYPE and
 * turns it back into a PlayerType.
 */
package com.vellerio.saydmutawliyousefmp3;

import android.content.Context;
import android.os.Bundle;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;

/**
 * The podcast settings: whether an episode that is not downloaded is streamed or downloaded
 * first. The choice is kept in the default preferences as a PlayerType name.
 */
public class PodcastPreferences extends PreferenceActivity {
    /**
     * This key must match the key of the list preference in R.xml.podcast_preferences, or the
     * screen and getPlayerType use different values.
     */
    private static final String KEY_PLAYER_TYPE = "podcast_player_type";

    @Override
    @SuppressWarnings("deprecation")
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.podcast_preferences);
    }

    /**
     * STREAM until the user picks otherwise.
     */
    static PlayerType getPlayerType(Context context) {
        // A stored string that is not a PlayerType constant name makes valueOf throw
        // IllegalArgumentException.
        return PlayerType.valueOf(PreferenceManager.getDefaultSharedPreferences(context)
                .getString(KEY_PLAYER_TYPE, PlayerType.STREAM.name()));
    }
}
