/*
 * Holds a category's id, name and numeric parent id as public fields.
 */
package com.ixrator.model;

public class CategoryItem {
    public CategoryItem() {
    }

    /**
     * The id is a String but parent_id is an int.
     */
    public CategoryItem(String id, String name, int parent_id) {
        this.category_name = name;
        this.category_id = id;
        this.parent_id = parent_id;
    }
    public String category_name;
    public String category_id;    
    public int parent_id;
}
