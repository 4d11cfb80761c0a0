/*
 * A two-way choice between streaming a remote episode and downloading it first.
 */
package com.vellerio.saydmutawliyousefmp3;

/**
 * How the podcast screens play a remote episode that is not cached: stream it, or download it
 * first and then play it. Stored by name in PodcastPreferences.
 */
public enum PlayerType {
    STREAM,
    DOWNLOAD
}
