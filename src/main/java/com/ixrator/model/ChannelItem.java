/*
 * Holds one channel's attributes as public strings together with its ordered topic list. The copy
 * constructor gives the copy its own topic objects. IsSameWith compares every field and then the
 * list through ArrayItemTopic. getCurrentTopicIndex finds the topic whose span contains the time
 * from Utils.CurrentTime().
 */
package com.ixrator.model;

import com.ixrator.utils.Utils;

import java.util.Date;

public class ChannelItem {
       public String m_sTvNum;
       public String m_sTvName;
       public String m_sStreamType;
       public String m_sStreamID;
       public String m_sStreamIcon;
       public String m_sEPGChannelID;
       public String m_sAdded;
       public String m_sCategory_ID;
       public String m_sCustomSID;
       public String m_sTVArchive;
       public String m_sDirectSource;
       public String m_sTVArchiveDuration;
       public ArrayItemTopic m_arrItemTopic;
    /**
     * The topic list is created here and in the copy constructor, while the string fields start
     * null.
     */
    public ChannelItem() {
        m_arrItemTopic = new ArrayItemTopic();
    }
    
    /**
     * Strings are shared, being immutable, but each topic is rebuilt with the ItemTopic copy
     * constructor, so changing a topic in the copy leaves the source untouched.
     */
    public ChannelItem(ChannelItem a)
    {
        this.m_sTvNum = a.m_sTvNum;
        this.m_sTvName = a.m_sTvName;
        this.m_sStreamType = a.m_sStreamType;
        this.m_sStreamID = a.m_sStreamID;
        this.m_sStreamIcon = a.m_sStreamIcon;
        this.m_sEPGChannelID = a.m_sEPGChannelID;
        this.m_sAdded = a.m_sAdded;
        this.m_sCategory_ID = a.m_sCategory_ID;
        this.m_sCustomSID = a.m_sCustomSID;
        this.m_sTVArchive = a.m_sTVArchive;
        this.m_sDirectSource = a.m_sDirectSource;
        this.m_sTVArchiveDuration = a.m_sTVArchiveDuration;
        m_arrItemTopic = new ArrayItemTopic();
        for (ItemTopic a_itemTopic : a.m_arrItemTopic)
        {
            ItemTopic b_itemTopic = new ItemTopic(a_itemTopic);
            m_arrItemTopic.add(b_itemTopic);
        }
    }
    
    /**
     * equals is called on this channel's fields, so each of its strings and its topic list must be
     * non-null; a null field on another compares unequal.
     */
    public boolean IsSameWith(ChannelItem another)
    {
        if (!this.m_sTvNum.equals(another.m_sTvNum)) return false;
        if (!this.m_sTvName.equals(another.m_sTvName)) return false;
        if (!this.m_sStreamType.equals(another.m_sStreamType)) return false;
        if (!this.m_sStreamID.equals(another.m_sStreamID)) return false;
        if (!this.m_sStreamIcon.equals(another.m_sStreamIcon)) return false;
        if (!this.m_sEPGChannelID.equals(another.m_sEPGChannelID)) return false;
        if (!this.m_sAdded.equals(another.m_sAdded)) return false;
        if (!this.m_sCategory_ID.equals(another.m_sCategory_ID)) return false;
        if (!this.m_sCustomSID.equals(another.m_sCustomSID)) return false;
        if (!this.m_sTVArchive.equals(another.m_sTVArchive)) return false;
        if (!this.m_sDirectSource.equals(another.m_sDirectSource)) return false;
        if (!this.m_sTVArchiveDuration.equals(another.m_sTVArchiveDuration)) return false;
        if (!this.m_arrItemTopic.IsSameWith(another.m_arrItemTopic)) return false;
        return true;
    }

    /**
     * Returns -1 for an empty list, otherwise the index of the first topic with both dates set
     * whose start is strictly before and end strictly after the current time. If none matches,
     * index reaches size and 0 is returned: three past topics give index 3, which becomes 0.
     */
    public int getCurrentTopicIndex() {
        if (this.m_arrItemTopic.size() == 0) return -1;
        Date currentTime = Utils.CurrentTime();
        int index = 0;
        for (ItemTopic itemTopic : this.m_arrItemTopic) {
            if (itemTopic.m_dateTopicStart != null && itemTopic.m_dateTopicEnd != null &&
                    itemTopic.m_dateTopicStart.before(currentTime) && itemTopic.m_dateTopicEnd.after(currentTime)) break;
            index ++;
        }
        return index == this.m_arrItemTopic.size() ? 0 : index;
    }
}
