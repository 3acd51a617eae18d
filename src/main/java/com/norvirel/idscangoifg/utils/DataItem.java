package com.norvirel.idscangoifg.utils;

/**
 * One row of the result list: a title and the value shown beside it.
 */
public class DataItem {
    public String key;
    public Object value;

    /**
     * Both fields are stored as given, and the constructor accepts a null value.
     */
    public DataItem(String key, Object value) {
        this.key = key;
        this.value = value;
    }
}
