/*
 * A list of ItemTopic entries that adds an ordered equality check and a test for a topic sharing a
 * start or end time.
 */
package com.ixrator.model;

import java.util.ArrayList;

public class ArrayItemTopic extends ArrayList<ItemTopic> {
    /**
     * Sizes must match, and then items at the same index are compared, so the same topics in a
     * different order count as unequal.
     */
    public boolean IsSameWith(ArrayItemTopic another)
    {
        if (this.size() != another.size()){
            return false;
        }

        for (int i=0; i<this.size(); i++)
        {
            if (!this.get(i).IsSameWith(another.get(i))) return false;
        }
        return true;
    }

    /**
     * Returns true at the first element whose start or end equals the given topic's; one matching
     * date is enough.
     */
    public boolean hasSameTimeRange(ItemTopic itemTopic) {
        for (int i = 0; i<this.size(); i++){
            ItemTopic a = this.get(i);
            if (a.m_dateTopicStart.equals(itemTopic.m_dateTopicStart) ||
                    a.m_dateTopicEnd.equals(itemTopic.m_dateTopicEnd)){
                return true;
            }
        }
        return false;
    }
}
