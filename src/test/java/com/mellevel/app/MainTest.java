/*
 * Drives MainActivity after an owner login, using the SiteTest helpers to start activities, run
 * the main looper and read started intents. The first test walks the bottom tabs and then the menu
 * items. The second logs out. The third clears Site.sessions before the start, so the feed's
 * request finds no session and the activity hands over to LoginActivity, which is then followed
 * and its error text checked.
 */
package com.mellevel.app;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.mellevel.app.net.Api;
import com.mellevel.app.ui.CatalogFragment;
import com.mellevel.app.ui.FeedFragment;
import com.mellevel.app.ui.NotiFragment;
import com.mellevel.app.ui.ShortsFragment;
import com.mellevel.app.ui.SportFragment;

import org.junit.Test;

import stub.Site;

/** Jobs 4 and 23: the main screen's tabs and menu, logging out, and an expired session. */
public class MainTest extends SiteTest {

    /**
     * Reads the container again on every call, because each tab switch is expected to put a
     * different fragment there.
     */
    private static Fragment shown(MainActivity a) { return a.getSupportFragmentManager().findFragmentById(R.id.container); }

    @Test public void tabsSwitchTheScreenAndTheMenuOpensItsScreens() throws Exception {
        loginOwner();
        MainActivity a = start(MainActivity.class);
        assertTrue(shown(a) instanceof FeedFragment);
        BottomNavigationView nav = a.findViewById(R.id.bottom_nav);
        // ids and tabs are parallel arrays: selecting ids[i] must show tabs[i]. The feed comes
        // last, so the loop also checks that switching back to the first tab works.
        int[] ids = {R.id.nav_shorts, R.id.nav_catalog, R.id.nav_sport, R.id.nav_noti, R.id.nav_feed};
        Class<?>[] tabs = {ShortsFragment.class, CatalogFragment.class, SportFragment.class, NotiFragment.class, FeedFragment.class};
        for (int i = 0; i < ids.length; i++) {
            nav.setSelectedItemId(ids[i]);
            // Running the looper for 100 ms lets the tab switch take effect before the container
            // is read.
            settle(100);
            assertEquals(tabs[i], shown(a).getClass());
        }
        int[] items = {R.id.m_search, R.id.m_compose, R.id.m_profile};
        Class<?>[] screens = {SearchActivity.class, ComposeActivity.class, ProfileActivity.class};
        for (int i = 0; i < items.length; i++) {
            // Each click is matched to the next started intent, so earlier intents are dropped
            // first; otherwise a stale one could be read.
            shadowOf(app).clearNextStartedActivities();
            assertTrue(shadowOf(a).clickMenuItem(items[i]));
            assertEquals(screens[i].getName(), nextStarted().getComponent().getClassName());
        }
    }

    @Test public void logoutClearsTheSessionAndTheTask() throws Exception {
        loginOwner();
        MainActivity a = start(MainActivity.class);
        shadowOf(app).clearNextStartedActivities();
        assertTrue(shadowOf(a).clickMenuItem(R.id.m_logout));
        Intent i = nextStarted();
        assertEquals(LoginActivity.class.getName(), i.getComponent().getClassName());
        // The clear-task flag keeps the back stack from returning to the main screen after logout.
        assertTrue((i.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0);
        assertFalse(Api.hasSession());
        assertTrue(a.isFinishing());
    }

    @Test public void expiredSessionGoesBackToLogin() throws Exception {
        loginOwner();
        Site.sessions.clear(); // the site forgets the session: the feed's request bounces to login.php
        MainActivity a = start(MainActivity.class);
        Intent i = nextStarted();
        assertEquals(LoginActivity.class.getName(), i.getComponent().getClassName());
        assertTrue(a.isFinishing());
        // follow starts LoginActivity with the exact intent MainActivity sent, so whatever that
        // intent carries reaches the login screen and decides the text in txt_err.
        LoginActivity login = (LoginActivity) follow(i);
        assertEquals("เซสชันหมดอายุ กรุณาเข้าสู่ระบบใหม่", ((TextView) login.findViewById(R.id.txt_err)).getText().toString());
        // Once the login screen has shown the message, Api.sessionExpired is expected to be false
        // again.
        assertFalse(Api.sessionExpired);
    }
}
