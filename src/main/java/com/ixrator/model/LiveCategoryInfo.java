/*
 * Holds a live category's id, name and parent id, all as Strings.
 */
package com.ixrator.model;

public class LiveCategoryInfo {
    public String m_sCategroyID;
    public String m_sCategroyName;
    public String m_sParentCategroyID;
}
