package com.calrevex.chat.model;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

/**
 * A chat contact, keyed by its id, with its user name.
 */
@DatabaseTable(tableName = "contact")
public final class Contact {

    @DatabaseField(id = true)
    private String id;

    @DatabaseField
    private String username;

    public String getUsername() {
        return username;
    }
}
