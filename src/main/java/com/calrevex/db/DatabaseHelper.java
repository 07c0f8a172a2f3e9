/*
 * Builds the schema from four annotated model classes through Ormlite's TableUtils, and on a
 * version change throws all tables away and creates them again. Each SQLException from table work
 * is wrapped in a RuntimeException, so a failure surfaces as an unchecked exception when the
 * database is opened.
 */
package com.calrevex.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.calrevex.api.model.Advertisement;
import com.calrevex.api.model.Chat;
import com.calrevex.api.model.VpnServer;
import com.calrevex.chat.model.Contact;
import com.j256.ormlite.android.apptools.OrmLiteSqliteOpenHelper;
import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.table.TableUtils;

import java.sql.SQLException;

/**
 * Opens the app's database with the tables DatabaseManager uses: ads, VPN servers, chats and
 * contacts. An upgrade drops and recreates them, since their content comes from the server.
 */
public final class DatabaseHelper extends OrmLiteSqliteOpenHelper {

    private static final String DATABASE_NAME = "vpnchat.db";
    /**
     * Raising this number makes the next open call onUpgrade, which deletes every stored row.
     */
    private static final int DATABASE_VERSION = 1;

    public DatabaseHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase database, ConnectionSource connectionSource) {
        try {
            TableUtils.createTable(connectionSource, Advertisement.class);
            TableUtils.createTable(connectionSource, VpnServer.class);
            TableUtils.createTable(connectionSource, Chat.class);
            TableUtils.createTable(connectionSource, Contact.class);
        } catch (SQLException e) {
            // The overridden method cannot throw the checked SQLException, so the exception is
            // wrapped.
            throw new RuntimeException(e);
        }
    }

    @Override
    public void onUpgrade(SQLiteDatabase database, ConnectionSource connectionSource, int oldVersion,
                          int newVersion) {
        try {
            // Passing true ignores errors, so a table that does not exist does not stop the
            // remaining drops.
            TableUtils.dropTable(connectionSource, Advertisement.class, true);
            TableUtils.dropTable(connectionSource, VpnServer.class, true);
            TableUtils.dropTable(connectionSource, Chat.class, true);
            TableUtils.dropTable(connectionSource, Contact.class, true);
        } catch (SQLException e) {
            throw new RuntimeException(e);
        }
        // Recreates the tables from the current class definitions once all four are dropped.
        onCreate(database, connectionSource);
    }
}
