/*
 * Holds ready-made view intents that open the app's web pages, plus the system's default
 * notification sound URI, all built once when the class loads and shared by every caller.
 */
package com.mitarel.randomringtonesmanager.utils;

import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;

public class Links {

    public static final Intent subredditLink = viewIntent("https://rrm.example/subreddit");
    public static final Intent twitterLink = viewIntent("https://rrm.example/twitter");
    public static final Intent facebookLink = viewIntent("https://rrm.example/facebook");
    public static final Intent etsyLink = viewIntent("https://rrm.example/etsy");
    public static final Intent websiteLink = viewIntent("https://rrm.example/");

    public static final Uri DEFAULT_NOTIFICATION_SOUND = Settings.System.DEFAULT_NOTIFICATION_URI;

    /**
     * Wraps the URL in an ACTION_VIEW intent, which any installed app able to show that kind of
     * URI can handle.
     */
    private static Intent viewIntent(final String url) {
        return new Intent(Intent.ACTION_VIEW, Uri.parse(url));
    }
}
