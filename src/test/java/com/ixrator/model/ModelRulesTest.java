/*
 * Checks the model rules on minimal ItemTopic and ChannelItem values: which topic a channel treats
 * as current, how topics, topic lists and channels compare, that copying a channel copies its
 * topics, and how MessageItem computes its height. The time-sensitive checks loop until the clock
 * did not tick during the call, so a bound that equals the current millisecond is tested exactly.
 */
package com.ixrator.model;

import android.content.res.Resources;
import android.graphics.Paint;
import android.graphics.Rect;

import com.ixrator.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.util.Date;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class ModelRulesTest {
    /**
     * One hour in milliseconds.
     */
    private static final long H = 3600_000L;

    private static ItemTopic topic(String title, long start, long end) {
        ItemTopic t = new ItemTopic();
        t.m_sTitle = title;
        // A non-null url is set because IsSameWith compares it.
        t.m_sUrl = "u";
        t.m_dateTopicStart = new Date(start);
        t.m_dateTopicEnd = new Date(end);
        return t;
    }

    private static ChannelItem channel(ItemTopic... topics) {
        ChannelItem c = new ChannelItem();
        // Every string field gets the same value, so two channels built here differ only in their
        // topics.
        c.m_sTvNum = c.m_sTvName = c.m_sStreamType = c.m_sStreamID = c.m_sStreamIcon = c.m_sEPGChannelID = "x";
        c.m_sAdded = c.m_sCategory_ID = c.m_sCustomSID = c.m_sTVArchive = c.m_sDirectSource = c.m_sTVArchiveDuration = "x";
        for (ItemTopic t : topics) c.m_arrItemTopic.add(t);
        return c;
    }

    @Test
    public void currentTopicIndex() {
        long now = System.currentTimeMillis();
        ItemTopic noDates = topic("none", 0, 0);
        noDates.m_dateTopicStart = noDates.m_dateTopicEnd = null;
        // The undated topic is skipped but still counted, so the topic whose window holds now is
        // index 2.
        assertEquals(2, channel(noDates, topic("past", now - 2 * H, now - H), topic("now", now - H, now + H), topic("next", now + H, now + 2 * H)).getCurrentTopicIndex());
        // When no topic is on now, the index falls back to 0.
        assertEquals(0, channel(topic("past", now - 2 * H, now - H), topic("next", now + H, now + 2 * H)).getCurrentTopicIndex());
        // A lone undated topic still gives 0; only an empty channel gives -1.
        assertEquals(0, channel(noDates).getCurrentTopicIndex());
        assertEquals(-1, channel().getCurrentTopicIndex());
        // strict bounds: a topic starting this very millisecond is not yet current
        int index;
        long t;
        // Retries until the millisecond did not change during the call, so "starts now" truly
        // starts at the current time and index 1 proves the start bound is exclusive.
        do {
            t = System.currentTimeMillis();
            index = channel(topic("starts now", t, t + H), topic("running", t - H, t + H)).getCurrentTopicIndex();
        } while (System.currentTimeMillis() != t);
        assertEquals(1, index);
    }

    @Test
    public void topicComparisonsAndCurrent() {
        ItemTopic a = topic("News", 10 * H, 11 * H);
        ItemTopic b = new ItemTopic(a);
        assertTrue(a.IsSameWith(b));
        b.m_bIsSelected = !a.m_bIsSelected;
        b.m_sTitle = null;
        // The selected flag and the title are ignored by IsSameWith in both directions; url and
        // end date are not.
        assertTrue(a.IsSameWith(b) && b.IsSameWith(a));
        b.m_sUrl = "other";
        assertFalse(a.IsSameWith(b));
        b = new ItemTopic(a);
        b.m_dateTopicEnd = new Date(12 * H);
        assertFalse(a.IsSameWith(b));

        // isCurrent includes both bounds
        boolean current;
        long t;
        do {
            t = System.currentTimeMillis();
            // Same retry as above: an instant topic whose start and end equal the current
            // millisecond counts as current.
            current = topic("instant", t, t).isCurrent();
        } while (System.currentTimeMillis() != t);
        assertTrue(current);
        assertFalse(topic("past", t - 2 * H, t - H).isCurrent());

        ItemTopic c = topic("Movie", 11 * H, 13 * H);
        ArrayItemTopic list = channel(a, c).m_arrItemTopic;
        // Lists compare element by element in order: equal copies match, while reversed order or a
        // shorter list does not.
        assertTrue(list.IsSameWith(channel(new ItemTopic(a), new ItemTopic(c)).m_arrItemTopic));
        assertFalse(list.IsSameWith(channel(c, a).m_arrItemTopic));
        assertFalse(list.IsSameWith(channel(a).m_arrItemTopic));
        // True for 10H–12H and 12H–13H, which lie inside the list's 10H–13H span, and false for
        // 9H–12H, which starts before it.
        assertTrue(list.hasSameTimeRange(topic("", 10 * H, 12 * H)));
        assertTrue(list.hasSameTimeRange(topic("", 12 * H, 13 * H)));
        assertFalse(list.hasSameTimeRange(topic("", 9 * H, 12 * H)));
    }

    @Test
    public void channelCopyIsDeep() {
        ChannelItem original = channel(topic("News", 10 * H, 11 * H), topic("Movie", 11 * H, 13 * H));
        ChannelItem copy = new ChannelItem(original);
        assertTrue(original.IsSameWith(copy));
        // The copy's topics are distinct objects, down to their Date values: changing a start time
        // or a title, or removing a topic, in the copy leaves the original intact.
        assertNotSame(original.m_arrItemTopic.get(0), copy.m_arrItemTopic.get(0));
        copy.m_arrItemTopic.get(0).m_dateTopicStart.setTime(0);
        copy.m_arrItemTopic.get(1).m_sTitle = "Other";
        copy.m_arrItemTopic.remove(0);
        assertEquals(2, original.m_arrItemTopic.size());
        assertEquals(10 * H, original.m_arrItemTopic.get(0).m_dateTopicStart.getTime());
        assertEquals("Movie", original.m_arrItemTopic.get(1).m_sTitle);
        assertFalse(original.IsSameWith(copy));
        copy = new ChannelItem(original);
        // A single differing string field, here the stream id, breaks channel equality.
        copy.m_sStreamID = "y";
        assertFalse(original.IsSameWith(copy));
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void messageHeightGrowsForTitlesAndLongText() {
        Resources res = RuntimeEnvironment.getApplication().getResources();
        MessageItem m = new MessageItem();
        m.username = "Admin";
        m.message = "";
        int empty = m.getHeight(RuntimeEnvironment.getApplication(), false);
        m.message = "M";
        int row = m.getHeight(RuntimeEnvironment.getApplication(), false);
        assertTrue(row > empty);
        // Height grows from an empty message to a one-character one, and again when the boolean
        // argument is true.
        assertTrue(m.getHeight(RuntimeEnvironment.getApplication(), true) > row);

        m.message = "M".repeat(100);
        Paint p = new Paint();
        p.setTextSize(res.getDimensionPixelSize(R.dimen.font_12sp));
        Rect r = new Rect();
        p.getTextBounds(m.message, 0, 100, r);
        // Full navigation_width widths covered by the 100-character text at 12sp; each adds one
        // text height plus a 5dp margin to the one-row height, for example 650 px of text over a
        // 300 px width gives 2 extra lines.
        int lines = r.width() / res.getDimensionPixelOffset(R.dimen.navigation_width);
        assertTrue(lines >= 2);
        assertEquals(row + lines * (r.height() + res.getDimensionPixelOffset(R.dimen.margin_5dp)),
                m.getHeight(RuntimeEnvironment.getApplication(), false));
    }
}
