/*
 * Builds the app's SQLite database through ORMLite from the classes in TABLES: a new database gets
 * one table for each class, while a version change drops every table and then recreates them
 * through onCreate. Any SQL failure is rethrown unchecked.
 */
package net.dorrilin.common.model;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.j256.ormlite.android.apptools.OrmLiteSqliteOpenHelper;
import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.table.TableUtils;

import java.sql.SQLException;

/**
 * The app's database: one table per persisted model.
 */
public class Data extends OrmLiteSqliteOpenHelper {
    public static final String DATABASE_NAME = "dorrilin.db";
    /**
     * Raising this number makes existing installs run onUpgrade, which drops all tables and loses
     * their rows.
     */
    public static final int DATABASE_VERSION = 1;
    /**
     * A persisted model must be listed here, or its table is never created or dropped.
     */
    public static final Class<?>[] TABLES = {Organization.class, Directory.class, Cal.class, CalendarEvent.class};

    public Data(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase database, ConnectionSource connectionSource) {
        try {
            for (Class<?> table : TABLES) {
                TableUtils.createTable(connectionSource, table);
            }
        } catch (SQLException e) {
            throw new RuntimeException("Unable to create the tables", e);
        }
    }

    /**
     * The tables only cache what the server holds, so an upgrade starts them afresh.
     */
    @Override
    public void onUpgrade(SQLiteDatabase database, ConnectionSource connectionSource, int oldVersion, int newVersion) {
        try {
            for (Class<?> table : TABLES) {
                // The true flag ignores errors on a table that does not exist yet, such as one
                // newly added to TABLES.
                TableUtils.dropTable(connectionSource, table, true);
            }
        } catch (SQLException e) {
            throw new RuntimeException("Unable to drop the tables", e);
        }
        // Must run after the drops, since ORMLite's createTable fails on a table that already
        // exists.
        onCreate(database, connectionSource);
    }
}
