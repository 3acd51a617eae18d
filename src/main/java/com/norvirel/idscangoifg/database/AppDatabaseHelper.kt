/*
 * Reads saved card records from a SQLite table and copies each row into a DatabaseCardItem. The
 * database comes from a DatabaseHelper built on the app-wide context. getCard selects every column
 * of the single row with a given row id, while getCards fetches a fixed set of sixteen columns for
 * all rows. Both methods walk the cursor's column names, match each one case-insensitively against
 * the Card.CardEntry constants, and turn image blobs into Bitmaps through byteArrayToBitmap. Each
 * call opens a readable database and closes both the cursor and the database before it returns, so
 * no connection outlives a call.
 */
package com.norvirel.idscangoifg.database

import android.annotation.SuppressLint
import android.graphics.Bitmap
import android.graphics.BitmapFactory

import com.norvirel.idscangoifg.utils.Config

import java.util.ArrayList

class AppDatabaseHelper {

    /**
     * The helper is created once per AppDatabaseHelper instance. Config.applicationContext must
     * already be set when this class is constructed, because the !! throws a NullPointerException
     * if it is null.
     */
    private val mDbHelper: DatabaseHelper = DatabaseHelper(Config.applicationContext!!)

    /**
     * Returns null when no row has the given ROW_ID. Otherwise it returns one item with every
     * recognised column filled in. Because of Limit 1, if several rows share the id, only the
     * first row SQLite returns is used.
     */
    @SuppressLint("Recycle", "Range")
    fun getCard(rowID: String): DatabaseCardItem? {

        // This connection is closed at the end of the method, so callers get a plain object that
        // holds no cursor or database resources.
        val db = mDbHelper.readableDatabase
        // rowID is bound as an argument instead of being concatenated into the SQL
        val cursor = db.rawQuery("SELECT * FROM " + Card.CardEntry.TABLE_NAME
                + " WHERE " + Card.CardEntry.ROW_ID + " = ? Limit 1",
            arrayOf(rowID)
        )

        // Stays null unless moveToFirst finds a row, which is how an unknown or unmatched id turns
        // into a null result.
        var identity: DatabaseCardItem? = null

        // An empty result set skips the whole mapping block, and execution falls through to the
        // close calls below.
        if (cursor.moveToFirst()) {

            // Extract All fields name from
            // the provided cursor
            val columns = cursor.columnNames

            // Create our Identity
            identity = DatabaseCardItem()

            // Loop thru all columns
            for (i in columns.indices) {

                // The second argument true makes the comparison ignore case. A column that matches
                // none of these branches is skipped, and its field keeps whatever default
                // DatabaseCardItem gives it. The name passed to getColumnIndex comes from the
                // cursor itself, so the lookup finds a real column rather than -1.
                if (columns[i].equals(Card.CardEntry.ADDRESS, true)) {

                    // getString returns null for a NULL column value, so a stored NULL reaches the
                    // item as null rather than an empty string.
                    identity.ADDRESS = cursor.getString(cursor.getColumnIndex(columns[i]))
                }

                else if (columns[i].equals(Card.CardEntry.ROW_ID, true)) {

                    identity.ROW_ID = cursor.getString(cursor.getColumnIndex(columns[i]))
                }

                else if (columns[i].equals(Card.CardEntry.DATE_SAVED, true)) {

                    identity.DATE_SAVED = cursor.getString(cursor.getColumnIndex(columns[i]))
                }

                else if (columns[i].equals(Card.CardEntry.AUTH_RESULT, true)) {

                    identity.AUTH_RESULT =
                        cursor.getString(cursor.getColumnIndex(columns[i]))
                }

                else if (columns[i].equals(Card.CardEntry.BACK_IMAGE, true)) {

                    // Image columns are read as blobs and decoded here. A NULL blob gives a null
                    // Bitmap, and so does a blob that BitmapFactory cannot decode.
                    identity.BACK_IMAGE =
                        byteArrayToBitmap(cursor.getBlob(cursor.getColumnIndex(columns[i])))
                }

                else if (columns[i].equals(Card.CardEntry.CARD_TYPE, true)) {

                    identity.CARD_TYPE =
                        cursor.getString(cursor.getColumnIndex(columns[i]))
                }

                else if (columns[i].equals(Card.CardEntry.COPAY_OV, true)) {

                    identity.COPAY_OV = cursor.getString(cursor.getColumnIndex(columns[i]))
                }

                else if (columns[i].equals(Card.CardEntry.COPAY_SP, true)) {

                    identity.COPAY_SP = cursor.getString(cursor.getColumnIndex(columns[i]))
                }

                else if (columns[i].equals(Card.CardEntry.COUNTRY, true)) {

                    identity.COUNTRY = cursor.getString(cursor.getColumnIndex(columns[i]))
                }

                else if (columns[i].equals(Card.CardEntry.DATE_OF_BIRTH, true)) {

                    identity.DATE_OF_BIRTH =
                        cursor.getString(cursor.getColumnIndex(columns[i]))
                }

                else if (columns[i].equals(Card.CardEntry.DOC_SUMMARY, true)) {

                    identity.DOC_SUMMARY =
                        cursor.getString(cursor.getColumnIndex(columns[i]))
                }

                else if (columns[i].equals(Card.CardEntry.EMPLOYER, true)) {

                    identity.EMPLOYER = cursor.getString(cursor.getColumnIndex(columns[i]))
                }

                else if (columns[i].equals(Card.CardEntry.EXPIRATION_DATE, true)) {

                    identity.EXPIRATION_DATE =
                        cursor.getString(cursor.getColumnIndex(columns[i]))
                }

                else if (columns[i].equals(Card.CardEntry.FACE_IMAGE, true)) {

                    // Decoding happens immediately for every image column of the row, so each
                    // full-size image is held in memory as a Bitmap once this returns.
                    identity.FACE_IMAGE =
                        byteArrayToBitmap(cursor.getBlob(cursor.getColumnIndex(columns[i])))
                }

                else if (columns[i].equals(Card.CardEntry.FACIAL_LIVELINESS, true)) {

                    identity.FACIAL_LIVELINESS =
                        cursor.getString(cursor.getColumnIndex(columns[i]))
                }

                else if (columns[i].equals(Card.CardEntry.FACIAL_SCORE, true)) {

                    identity.FACIAL_SCORE =
                        cursor.getString(cursor.getColumnIndex(columns[i]))
                }

                else if (columns[i].equals(Card.CardEntry.FRONT_IMAGE, true)) {

                    identity.FRONT_IMAGE =
                        byteArrayToBitmap(cursor.getBlob(cursor.getColumnIndex(columns[i])))
                }

                else if (columns[i].equals(Card.CardEntry.FULL_ADDRESS, true)) {

                    identity.FULL_ADDRESS =
                        cursor.getString(cursor.getColumnIndex(columns[i]))
                }

                else if (columns[i].equals(Card.CardEntry.GROUP_NUMBER, true)) {

                    identity.GROUP_NUMBER =
                        cursor.getString(cursor.getColumnIndex(columns[i]))
                }

                else if (columns[i].equals(Card.CardEntry.ISSUE_DATE, true)) {

                    identity.ISSUE_DATE = cursor.getString(cursor.getColumnIndex(columns[i]))
                }

                else if (columns[i].equals(Card.CardEntry.ISSUER_NUMBER, true)) {

                    identity.ISSUER_NUMBER =
                        cursor.getString(cursor.getColumnIndex(columns[i]))
                }

                else if (columns[i].equals(Card.CardEntry.LICENSE_NUMBER, true)) {

                    identity.LICENSE_NUMBER =
                        cursor.getString(cursor.getColumnIndex(columns[i]))
                }

                else if (columns[i].equals(Card.CardEntry.LOCATION_MATCH, true)) {

                    identity.LOCATION_MATCH =
                        cursor.getString(cursor.getColumnIndex(columns[i]))
                }

                else if (columns[i].equals(Card.CardEntry.MEMBER_ID, true)) {

                    identity.MEMBER_ID = cursor.getString(cursor.getColumnIndex(columns[i]))
                }

                else if (columns[i].equals(Card.CardEntry.NAME, true)) {

                    identity.NAME = cursor.getString(cursor.getColumnIndex(columns[i]))
                }

                else if (columns[i].equals(Card.CardEntry.ORDER, true)) {

                    identity.ORDER = cursor.getString(cursor.getColumnIndex(columns[i]))
                }

                else if (columns[i].equals(Card.CardEntry.PASSPORT_NO, true)) {

                    identity.PASSPORT_NO =
                        cursor.getString(cursor.getColumnIndex(columns[i]))
                }

                else if (columns[i].equals(Card.CardEntry.PHONE_NUMBER, true)) {

                    identity.PHONE_NUMBER =
                        cursor.getString(cursor.getColumnIndex(columns[i]))
                }

                else if (columns[i].equals(Card.CardEntry.PLAN_PROVIDER, true)) {

                    identity.PLAN_PROVIDER =
                        cursor.getString(cursor.getColumnIndex(columns[i]))
                }

                else if (columns[i].equals(Card.CardEntry.PLAN_TYPE, true)) {

                    identity.PLAN_TYPE = cursor.getString(cursor.getColumnIndex(columns[i]))
                }

                else if (columns[i].equals(Card.CardEntry.RXBIN, true)) {

                    identity.RXBIN = cursor.getString(cursor.getColumnIndex(columns[i]))
                }

                else if (columns[i].equals(Card.CardEntry.SEX, true)) {

                    identity.SEX = cursor.getString(cursor.getColumnIndex(columns[i]))
                }

                else if (columns[i].equals(Card.CardEntry.SIGN_IMAGE, true)) {

                    // Same blob-to-Bitmap path as the other image columns; a missing signature
                    // leaves SIGN_IMAGE null.
                    identity.SIGN_IMAGE =
                        byteArrayToBitmap(cursor.getBlob(cursor.getColumnIndex(columns[i])))
                }

                else if (columns[i].equals(Card.CardEntry.WEB_ADDRESS, true)) {
                    identity.WEB_ADDRESS =
                        cursor.getString(cursor.getColumnIndex(columns[i]))
                }

            }

        }

        // The cursor is closed before the database it reads from, and both run whether or not a
        // row was found.
        cursor.close()
        db.close()

        // Returns null when no row matched; otherwise the populated item.
        return identity
    }

    /**
     * Returns an empty list when the table has no rows, never null. Otherwise there is one item
     * per row, in whatever order SQLite returns them, since the query has no ORDER BY. Only the
     * selected columns are filled, so fields such as BACK_IMAGE or ADDRESS stay at their defaults
     * in these items.
     */
    @SuppressLint("Recycle", "Range")
    fun getCards(): ArrayList<DatabaseCardItem> {

        // Create an ArrayList Type
        // of DatabaseCardItem
        val cards = ArrayList<DatabaseCardItem>()

        // QUERY THE DATABASE
        val database = mDbHelper.readableDatabase
        // Sixteen columns are listed, each followed by a comma except the last, which is followed
        // by " FROM". A new column must keep that comma pattern, and it also needs a matching
        // branch in the loop below, or its value is fetched but never copied.
        val query = "SELECT " +
                "${Card.CardEntry.CARD_TYPE}," +
                "${Card.CardEntry.FRONT_IMAGE}," +
                "${Card.CardEntry.FACE_IMAGE}," +
                "${Card.CardEntry.COPAY_OV}," +
                "${Card.CardEntry.COUNTRY}," +
                "${Card.CardEntry.DATE_OF_BIRTH}," +
                "${Card.CardEntry.EXPIRATION_DATE}," +
                "${Card.CardEntry.PLAN_TYPE}," +
                "${Card.CardEntry.ISSUE_DATE}," +
                "${Card.CardEntry.LICENSE_NUMBER}," +
                "${Card.CardEntry.NAME}," +
                "${Card.CardEntry.ORDER}," +
                "${Card.CardEntry.ROW_ID}," +
                "${Card.CardEntry.PASSPORT_NO}," +
                "${Card.CardEntry.WEB_ADDRESS}," +
                "${Card.CardEntry.DATE_SAVED}" +
                " FROM ${Card.CardEntry.TABLE_NAME}"

        // There are no bind arguments because the SQL is built only from schema constants, with no
        // caller input.
        val cursor = database.rawQuery(query, null)

        // ONLY EXECUTE THE FOLLOWING CODE IF $cursor CONTAINS RECORDS
        if (cursor.moveToFirst()) {
            // A do-while is used because moveToFirst has already placed the cursor on the first
            // row; a plain while on moveToNext would skip that row.
            do {

                // EXTRACT ALL FIELDS NAME FROM THE PROVIDED CURSOR
                val columns = cursor.columnNames

                // CREATE OUR IDENTITY
                val identity = DatabaseCardItem()

                // Uses the same case-insensitive name matching as getCard, limited to the columns
                // selected above. Each item is a fresh DatabaseCardItem, so no values carry over
                // from the previous row.
                for (i in columns.indices) {

                    if (columns[i].equals(Card.CardEntry.CARD_TYPE, true)) {

                        identity.CARD_TYPE = cursor.getString(cursor.getColumnIndex(columns[i]))

                    } else if (columns[i].equals(Card.CardEntry.FRONT_IMAGE, true)) {

                        // The front and face images are decoded for every row in the table, so
                        // memory use grows with the number of saved cards.
                        identity.FRONT_IMAGE =
                            byteArrayToBitmap(cursor.getBlob(cursor.getColumnIndex(columns[i])))

                    } else if (columns[i].equals(Card.CardEntry.FACE_IMAGE, true)) {

                        identity.FACE_IMAGE =
                            byteArrayToBitmap(cursor.getBlob(cursor.getColumnIndex(columns[i])))

                    } else if (columns[i].equals(Card.CardEntry.COPAY_OV, true)) {

                        identity.COPAY_OV = cursor.getString(cursor.getColumnIndex(columns[i]))

                    } else if (columns[i].equals(Card.CardEntry.COUNTRY, true)) {

                        identity.COUNTRY = cursor.getString(cursor.getColumnIndex(columns[i]))

                    } else if (columns[i].equals(Card.CardEntry.DATE_OF_BIRTH, true)) {

                        identity.DATE_OF_BIRTH =
                            cursor.getString(cursor.getColumnIndex(columns[i]))

                    } else if (columns[i].equals(Card.CardEntry.EXPIRATION_DATE, true)) {

                        identity.EXPIRATION_DATE =
                            cursor.getString(cursor.getColumnIndex(columns[i]))

                    } else if (columns[i].equals(Card.CardEntry.PLAN_TYPE, true)) {

                        identity.PLAN_TYPE = cursor.getString(cursor.getColumnIndex(columns[i]))

                    } else if (columns[i].equals(Card.CardEntry.ISSUE_DATE, true)) {

                        identity.ISSUE_DATE = cursor.getString(cursor.getColumnIndex(columns[i]))

                    } else if (columns[i].equals(Card.CardEntry.LICENSE_NUMBER, true)) {

                        identity.LICENSE_NUMBER =
                            cursor.getString(cursor.getColumnIndex(columns[i]))

                    } else if (columns[i].equals(Card.CardEntry.NAME, true)) {

                        identity.NAME = cursor.getString(cursor.getColumnIndex(columns[i]))

                    } else if (columns[i].equals(Card.CardEntry.ORDER, true)) {

                        identity.ORDER = cursor.getString(cursor.getColumnIndex(columns[i]))

                    } else if (columns[i].equals(Card.CardEntry.PASSPORT_NO, true)) {

                        identity.PASSPORT_NO =
                            cursor.getString(cursor.getColumnIndex(columns[i]))

                    } else if (columns[i].equals(Card.CardEntry.WEB_ADDRESS, true)) {

                        identity.WEB_ADDRESS =
                            cursor.getString(cursor.getColumnIndex(columns[i]))

                    } else if (columns[i].equals(Card.CardEntry.DATE_SAVED, true)) {

                        identity.DATE_SAVED =
                            cursor.getString(cursor.getColumnIndex(columns[i]))

                    } else if (columns[i].equals(Card.CardEntry.ROW_ID, true)) {

                        // ROW_ID is included so a caller can pass it back to getCard to load the
                        // full record, including the columns this query omits.
                        identity.ROW_ID = cursor.getString(cursor.getColumnIndex(columns[i]))

                    }

                }

                // ADD IDENTITY OBJECT FILLED WITH ITS NEW VALUES AS A NEW ARRAYLIST ITEM
                cards.add(identity)

            } while (cursor.moveToNext())
        }

        // Closed only after the loop has finished, because the cursor's rows cannot be read once
        // it is closed.
        cursor.close()
        database.close()

        return cards

    }

    /**
     * Shared by both readers to turn stored image blobs back into Bitmaps. It returns null both
     * for a null array and for bytes that are not a decodable image, so callers cannot tell those
     * two cases apart.
     */
    private fun byteArrayToBitmap(byteArray: ByteArray?): Bitmap? {
        return if (byteArray != null) {
            // Decodes the whole array, from offset 0 for byteArray.size bytes. For an empty array,
            // BitmapFactory returns null.
            BitmapFactory.decodeByteArray(byteArray, 0, byteArray.size)
        } else {
            null
        }
    }

}
