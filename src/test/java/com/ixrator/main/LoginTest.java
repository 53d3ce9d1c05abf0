package com.ixrator.main;

import com.ixrator.AppTestBase;
import com.ixrator.model.ChannelItem;
import com.ixrator.utils.AppConstants;
import com.ixrator.utils.Utils;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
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
        assertTrue(abc.m_arrItemTopic.get(abc.getCurrentTopicIndex()).isCurrent());
    }

    @Test
    public void loginRefusesEmptyFieldsWrongPasswordsAndExpiredAccounts() {
        typeLogin("", PASS);
        assertEquals("Please input Username", ShadowToast.getTextOfLatestToast());

        typeLogin(USER, "wrong");
        idleUntil(() -> ShadowToast.shownToastCount() == 2);
        assertEquals("Invalid Username or password. Try again.", ShadowToast.getTextOfLatestToast());

        // "family" was never activated, so the sign-in service answers Expired
        LoginActivity login = typeLogin("family", "family456");
        idleUntil(() -> "Expired".equals(ShadowToast.getTextOfLatestToast()));
        assertNull(shadowOf(login).getNextStartedActivity());
    }
}
