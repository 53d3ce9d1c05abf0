/*
 * Opens Multiview from the guide's menu and checks that the first three cells show the guide
 * category's channels in order, that each requests its own stream (101, 102, 103), and that the
 * unused fourth cell stays invisible.
 */
package com.ixrator.main;

import android.view.View;
import android.widget.TextView;

import com.ixrator.R;

import org.junit.Test;

import static org.junit.Assert.assertEquals;

public class MultiViewTest extends GuideTestBase {

    @Test
    public void multiviewPlaysEachChannelOfTheGuideCategory() {
        TvGuideActivity g = openGuide();
        int from = server.requests().size();
        menu(g, "Multiview");
        MultiViewActivity multi = next(g, MultiViewActivity.class);
        assertEquals("3", multi.getIntent().getStringExtra("Category"));
        int[] cells = {R.id.multi_cell1, R.id.multi_cell2, R.id.multi_cell3};
        String[] names = {"ABC East", "CBS East", "FOX East"};
        for (int i = 0; i < cells.length; i++) {
            assertEquals(names[i], ((TextView) multi.findViewById(cells[i]).findViewById(R.id.multi_name)).getText());
            // The stream number is 101 plus the cell index, so cell 0 is ABC on 101.
            awaitRequest(from, "/live/demo/demo123/" + (101 + i) + ".m3u8");
        }
        assertEquals(View.INVISIBLE, multi.findViewById(R.id.multi_cell4).getVisibility());
    }
}
