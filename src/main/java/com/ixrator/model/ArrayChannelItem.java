/*
 * An ArrayList of ChannelItem given its own name; it is the list type the channel adapters take.
 */
package com.ixrator.model;

import java.util.ArrayList;

public class ArrayChannelItem extends ArrayList<ChannelItem> {
}
