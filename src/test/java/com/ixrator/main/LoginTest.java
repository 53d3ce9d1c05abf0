/*
 * Covers sign-in and the data it loads into the shared AppConstants and Utils state. The first
 * test checks user info, categories, the sports groups, the catch-up list and the guide rows,
 * including a programme that has no description. The second routes the app through a proxy that
 * fails the category request once and then cuts the guide download short, and it checks that each
 * failure returns the user to the login form. The last test checks the errors for an empty
 * username, a wrong password and an expired account.
 */
package com.ixrator.main;

import android.view.View;

import com.ixrator.AppTestBase;
import com.ixrator.R;
import com.ixrator.model.ChannelItem;
import com.ixrator.model.ItemTopic;
import com.ixrator.utils.AppConstants;
import com.ixrator.utils.Utils;
import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class LoginTest extends AppTestBase {

    @Test
    public void loginLoadsTheGuideAndOpensTheDashboard() {
        login();

        assertEquals("Active", Utils.userInfo.status);
        assertEquals(EXPIRY, Utils.userInfo.exp_date);
        // category 3 opens the list, the adult category is known by its name
        assertEquals("3", AppConstants.CHANNEL_CATEGORY_LIST.get(0).m_sCategroyID);
        assertEquals("20", Utils.AdultLiveCategoryNumber);
        assertEquals(2, AppConstants.NFLCHANNEL.size());
        assertEquals(2, AppConstants.PPVCHANNEL.size());
        // catch-up channels: ABC, CBS, ESPN
        assertEquals(3, AppConstants.EPG_CATCH_UP_DATA.size());
        // one row stands for each sports group, in front, then the channels by number
        assertEquals("PPV 01", AppConstants.EPGDATA.get(0).m_sTvName);
        assertEquals("MLB 01", AppConstants.EPGDATA.get(5).m_sTvName);
        assertEquals("1", AppConstants.EPGDATA.get(6).m_sTvNum);
        ChannelItem abc = AppConstants.EPGDATA.get(6);
        assertTrue(abc.m_arrItemTopic.size() > 10);
        // getCurrentTopicIndex must point at the programme that isCurrent reports as running now.
        assertTrue(abc.m_arrItemTopic.get(abc.getCurrentTopicIndex()).isCurrent());
        // CBS's Late Show comes without a desc element
        boolean lateShow = false;
        for (ItemTopic topic : AppConstants.EPGDATA.get(7).m_arrItemTopic) {
            if (topic.m_sTitle.equals("Late Show")) {
                assertEquals("", topic.m_sDescription);
                lateShow = true;
            }
        }
        assertTrue(lateShow);
    }

    @Test
    public void aFailedLoadAfterTheSignInBringsTheFormBack() throws Exception {
        // the first category request fails, then the guide's download breaks off halfway
        boolean[] failed = {false};
        HttpServer proxy = proxy((request, body) -> {
            // Returning null fails only the first categories request. Every xmltv.php answer is
            // cut to half its bytes, so the second attempt gets past the categories and then
            // breaks on the guide.
            if (request.contains("action=get_live_categories") && !failed[0]) {
                failed[0] = true;
                return null;
            }
            return request.startsWith("/xmltv.php") ? Arrays.copyOf(body, body.length / 2) : body;
        });
        // This system property points the app's server at the proxy's port.
        System.setProperty("ixrator.server", "127.0.0.1:" + proxy.getAddress().getPort());
        server.activate(USER);
        LoginActivity login = typeLogin(USER, PASS);
        // The first failure comes from the categories request; clicking login again leads to the
        // second failure, caused by the truncated guide. shown is copied so the lambda captures a
        // value that does not change.
        for (int failures = 1; failures <= 2; failures++) {
            int shown = failures;
            idleUntil(() -> ShadowToast.shownToastCount() == shown);
            assertEquals("Can not connect to Server", ShadowToast.getTextOfLatestToast());
            for (int id : new int[]{R.id.txt_username, R.id.txt_pass, R.id.check_remember, R.id.img_login}) {
                assertEquals(View.VISIBLE, login.findViewById(id).getVisibility());
            }
            assertFalse(login.isFinishing());
            if (failures == 1) login.findViewById(R.id.img_login).performClick();
        }
        proxy.stop(0);
    }

    @Test
    public void loginRefusesEmptyFieldsWrongPasswordsAndExpiredAccounts() {
        typeLogin("", PASS);
        // This toast is asserted without waiting on the looper, unlike the two server answers
        // below.
        assertEquals("Please input Username", ShadowToast.getTextOfLatestToast());

        typeLogin(USER, "wrong");
        // This is the second toast shown, after the empty-username toast.
        idleUntil(() -> ShadowToast.shownToastCount() == 2);
        assertEquals("Invalid Username or password. Try again.", ShadowToast.getTextOfLatestToast());

        // "family" was never activated, so the sign-in service answers Expired
        LoginActivity login = typeLogin("family", "family456");
        idleUntil(() -> "Expired".equals(ShadowToast.getTextOfLatestToast()));
        // An expired account starts no next activity.
        assertNull(shadowOf(login).getNextStartedActivity());
    }
}
