/*
 * Describes one scheduled topic with text fields, a selection flag and start and end Date values.
 * The copy constructor gives the copy its own dates. IsSameWith treats a field as matching when
 * either side is null. isCurrent tests the present time against the dates with inclusive bounds.
 */
package com.ixrator.model;

import java.util.Date;

public class ItemTopic {
    public String m_sChannelNumber;
    public String m_sID;
    public String m_sEpgID;
    public String m_sTitle;
    public String m_sLang;
    public String m_sStart;
    public String m_sEnd;
    public String m_sDescription;
    public String m_sChannelID;
    public String m_sUrl;


    public boolean m_bIsSelected;
    public Date m_dateTopicStart;
    public Date m_dateTopicEnd;
    /**
     * Both dates are set to the moment of construction rather than left null, so isCurrent and
     * date comparisons can run on a fresh topic; the other strings stay null.
     */
    public ItemTopic()
    {
        m_sTitle = "";
        m_sDescription = "";
        m_dateTopicStart = new Date();
        m_dateTopicEnd = new Date();
        m_bIsSelected = false;
    }
    public ItemTopic(ItemTopic a){
        this.m_sChannelNumber = a.m_sChannelNumber;
        this.m_sID = a.m_sID;
        this.m_sEpgID = a.m_sEpgID;
        this.m_sTitle = a.m_sTitle;
        this.m_sLang = a.m_sLang;
        this.m_sStart = a.m_sStart;
        this.m_sEnd = a.m_sEnd;
        this.m_sDescription = a.m_sDescription;
        this.m_sChannelID = a.m_sChannelID;
        this.m_sUrl = a.m_sUrl;
        // Date is mutable, so each date is copied into a new object and a null stays null; the
        // strings can be shared.
        this.m_dateTopicStart = a.m_dateTopicStart==null?null:new Date(a.m_dateTopicStart.getTime());
        this.m_dateTopicEnd = a.m_dateTopicEnd==null?null:new Date(a.m_dateTopicEnd.getTime());
        this.m_bIsSelected = a.m_bIsSelected;
    }

    /**
     * Only fields set on both sides are compared, so a null on either side counts as a match: a
     * topic with m_sID "5" equals one whose m_sID is null if all other set fields agree. Dates
     * must match to the millisecond, and m_bIsSelected is not compared.
     */
    public boolean IsSameWith(ItemTopic another)
    {
        if (this.m_sChannelNumber != null)
            if (another.m_sChannelNumber != null)
                if (!this.m_sChannelNumber.equals(another.m_sChannelNumber)) return false;
        if (this.m_sID != null)
            if (another.m_sID != null)
                if (!this.m_sID.equals(another.m_sID)) return false;
        if (this.m_sEpgID != null)
            if (another.m_sEpgID != null)
                if (!this.m_sEpgID.equals(another.m_sEpgID)) return false;
        if (this.m_sTitle != null)
            if (another.m_sTitle != null)
                if (!this.m_sTitle.equals(another.m_sTitle)) return false;
        if (this.m_sLang != null)
            if (another.m_sLang != null)
                if (!this.m_sLang.equals(another.m_sLang)) return false;
        if (this.m_sStart != null)
            if (another.m_sStart != null)
                if (!this.m_sStart.equals(another.m_sStart)) return false;
        if (this.m_sEnd != null)
            if (another.m_sEnd != null)
                if (!this.m_sEnd.equals(another.m_sEnd)) return false;
        if (this.m_sDescription != null)
            if (another.m_sDescription != null)
                if (!this.m_sDescription.equals(another.m_sDescription)) return false;
        if (this.m_sChannelID != null)
            if (another.m_sChannelID != null)
                if (!this.m_sChannelID.equals(another.m_sChannelID)) return false;
        if (this.m_sUrl != null)
            if (another.m_sUrl != null)
                if (!this.m_sUrl.equals(another.m_sUrl)) return false;
        if (this.m_dateTopicStart != null)
            if (another.m_dateTopicStart != null)
                if (!this.m_dateTopicStart.equals(another.m_dateTopicStart)) return false;
        if (this.m_dateTopicEnd != null)
            if (another.m_dateTopicEnd != null)
                if (!this.m_dateTopicEnd.equals(another.m_dateTopicEnd)) return false;
        return true;
    }
    /**
     * Both bounds are inclusive, unlike the strict before/after test in
     * ChannelItem.getCurrentTopicIndex, and both dates must be non-null.
     */
    public boolean isCurrent(){
        long millis = System.currentTimeMillis();
        return millis >= m_dateTopicStart.getTime() && millis <= m_dateTopicEnd.getTime();
    }
}
