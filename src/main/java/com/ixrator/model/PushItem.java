/*
 * A data holder for one push notice with title, content, update text and a display height.
 */
package com.ixrator.model;

public class PushItem {
    public PushItem() {
    }

    public PushItem(String title, String content, String update) {
        this.push_content = content;
        this.push_title = title;
        this.push_update = update;
        // Only this constructor sets height to 130; the no-argument constructor leaves it at 0.
        this.height = 130;
    }
    public String push_title;
    public String push_content;
    public String push_update;
    public int height;
}
