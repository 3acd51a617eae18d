/*
 * Opens the idscango.db SQLite database at version 1 and builds the SavedCards table from
 * Card.SQL_CREATE_ENTRIES when the file is first created.
 */
package com.norvirel.idscangoifg.database

import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper

class DatabaseHelper (context: Context) : SQLiteOpenHelper(
        context,
        DATABASE_NAME,
        null,
        DATABASE_VERSION)
{
    override fun onCreate(db: SQLiteDatabase) {
        db.execSQL(Card.SQL_CREATE_ENTRIES)
    }

    /**
     * On any version change, whether up or down through onDowngrade, the table is dropped and
     * recreated empty, so saved cards are discarded rather than migrated.
     */
    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int ) {
        // Not required as at version 1
        db.execSQL(Card.SQL_DELETE_ENTRIES)
        onCreate(db)

    }
    override fun onDowngrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {
        // Not required as at version 1
        onUpgrade(db, oldVersion, newVersion);

    }

    companion object {
        private val DATABASE_VERSION = 1
        private val DATABASE_NAME = "idscango.db"
    }
}
