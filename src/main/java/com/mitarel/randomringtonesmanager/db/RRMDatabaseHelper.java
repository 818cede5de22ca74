/*
 * Creates and migrates the app's SQLite database through a list of table objects that implement
 * the nested DbTable interface. The helper forwards each create and upgrade callback to every
 * table in list order, playlist before ringtone. On upgrade each table either is dropped and
 * rebuilt empty or migrates itself in place.
 */
package com.mitarel.randomringtonesmanager.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.mitarel.randomringtonesmanager.model.RRMPlaylist;
import com.mitarel.randomringtonesmanager.model.RRRingtone;

import java.util.ArrayList;
import java.util.List;

public class RRMDatabaseHelper extends SQLiteOpenHelper {
    private static final String TAG = "RRMDatabaseHelper";
    private static RRMDatabaseHelper instance;
    private static String DB_NAME = "rrmdb.sqlite";

    private Context context;
    private List<DbTable> tables;

    /**
     * Lazily creates one shared helper on the first call; later calls return it and ignore their
     * context argument.
     */
    public static RRMDatabaseHelper getInstance(Context context) {
        if (instance == null) {
            instance = new RRMDatabaseHelper(context);
        }

        return instance;
    }

    public RRMDatabaseHelper(Context context) {
        // Schema version 7; raising it makes SQLiteOpenHelper call onUpgrade on existing
        // databases.
        super(context, DB_NAME, null, 7);

        this.context = context;
        this.tables = new ArrayList<>();
        this.tables.add(new RRMPlaylist());
        this.tables.add(new RRRingtone());
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        createTables(db, false);
    }

    private void createTables(SQLiteDatabase db, boolean onlyImplicitlyCreated) {
        for (DbTable table : this.tables) {
            // With false, every table is created; with true, only the tables that drop on upgrade,
            // because the others kept their schema and rows.
            if (onlyImplicitlyCreated && table.shouldDropOnUpgrade() || !onlyImplicitlyCreated) {
                table.onCreate(db, this.context);
            }
        }
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        for (DbTable table : this.tables) {
            if (table.shouldDropOnUpgrade()) {
                table.drop(db);
            } else {
                table.onUpgrade(db, oldVersion, newVersion, context);
            }
        }

        // Must run after the loop: tables dropped above are recreated here, without their old
        // rows.
        final boolean onlyNonCreated = true;
        createTables(db, onlyNonCreated);
    }

    public interface DbTable {
        void onCreate(SQLiteDatabase db, Context context);
        void drop(SQLiteDatabase db);
        boolean shouldDropOnUpgrade();
        void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion, Context context);
    }
}
