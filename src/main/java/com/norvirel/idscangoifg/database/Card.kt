/*
 * Defines the schema of the single SavedCards table. Each CardEntry constant holds a SQL column
 * name, SQL_CREATE_ENTRIES joins those names into the CREATE TABLE statement, and
 * SQL_DELETE_ENTRIES drops the table. DatabaseHelper runs the create statement when the database
 * file is first made, and runs drop then create on a version change. A column added to CardEntry
 * exists in the table only once it is also added to the create string.
 */
package com.norvirel.idscangoifg.database

import android.provider.BaseColumns

/**
 * Every column except the _id key is TEXT or BLOB with no NOT NULL constraint, so a row may leave
 * any field empty, and values such as scores or copays are stored as strings.
 */
object Card {
    //Inner class that defines the table columns
    class CardEntry : BaseColumns {
        companion object {
            val TABLE_NAME = "SavedCards"
            /**
             * Stored as TEXT, so an ORDER BY on this column compares characters, and "10" sorts
             * before "9".
             */
            val ORDER = "DisplayOrder"
            val CARD_TYPE = "CardType"
            /**
             * Holds the same "_id" value that BaseColumns declares as _ID; as an INTEGER PRIMARY
             * KEY AUTOINCREMENT, SQLite gives each inserted row a new id that is not reused after
             * a delete.
             */
            val ROW_ID = "_id"

            val NAME = "Name"
            val AUTH_RESULT = "AuthResult"
            val DOC_SUMMARY = "DocSummary"
            val FACIAL_LIVELINESS = "FacialLiveliness"
            val FACIAL_SCORE = "FacialScore"
            val LOCATION_MATCH = "LocationMatch"
            val LICENSE_NUMBER = "LicenseNumber"
            val ADDRESS = "Address"
            val COUNTRY = "Country"
            val DATE_OF_BIRTH = "DateOfBirth"
            val EXPIRATION_DATE = "ExpirationDate"
            /**
             * Queries match the string value, not the Kotlin name; this column and DATE_SAVED are
             * spelled in upper case, unlike the rest.
             */
            val ISSUE_DATE = "ISSUE_DATE"

            val DATE_SAVED = "DATE_SAVED"
            val PASSPORT_NO = "PassportNumber"
            val SEX = "Sex"

            val MEMBER_ID = "MemberID"
            val GROUP_NUMBER = "GroupNumber"
            val PLAN_PROVIDER = "PlanProvider"
            val PLAN_TYPE = "PlanType"
            val COPAY_OV = "CopayOV"
            val COPAY_SP = "CopaySP"
            val FULL_ADDRESS = "FullAddresss"
            val WEB_ADDRESS = "WebAddress"
            val PHONE_NUMBER = "PhoneNumber"
            val EMPLOYER = "Employer"
            val ISSUER_NUMBER = "IssuerNumber"
            val RXBIN = "RxBin"

            /**
             * Images are kept as raw bytes in BLOB columns, while DatabaseCardItem holds them as
             * Bitmap, so rows are converted both ways when read or written.
             */
            val FRONT_IMAGE = "FrontImage"
            val BACK_IMAGE = "BackImage"
            val SIGN_IMAGE = "SignImage"
            val FACE_IMAGE = "FaceImage"
        }
    }

    //Query to create the table
    val SQL_CREATE_ENTRIES =
            "CREATE TABLE " + CardEntry.TABLE_NAME + " (" +
                    CardEntry.ORDER + " TEXT," +
                    CardEntry.CARD_TYPE + " TEXT," +
                    CardEntry.ROW_ID + " INTEGER PRIMARY KEY AUTOINCREMENT DEFAULT 1," +
                    CardEntry.NAME + " TEXT," +
                    CardEntry.AUTH_RESULT + " TEXT," +
                    CardEntry.DOC_SUMMARY + " TEXT," +
                    CardEntry.FACIAL_LIVELINESS + " TEXT," +
                    CardEntry.FACIAL_SCORE + " TEXT," +
                    CardEntry.LOCATION_MATCH + " TEXT," +
                    CardEntry.LICENSE_NUMBER + " TEXT," +
                    CardEntry.ADDRESS + " TEXT," +
                    CardEntry.COUNTRY + " TEXT," +
                    CardEntry.DATE_OF_BIRTH + " TEXT," +
                    CardEntry.EXPIRATION_DATE + " TEXT," +
                    CardEntry.ISSUE_DATE + " TEXT," +
                    CardEntry.DATE_SAVED + " TEXT," +

                    CardEntry.PASSPORT_NO + " TEXT," +
                    CardEntry.SEX + " TEXT," +

                    CardEntry.MEMBER_ID + " TEXT," +
                    CardEntry.GROUP_NUMBER + " TEXT," +
                    CardEntry.PLAN_PROVIDER + " TEXT," +
                    CardEntry.PLAN_TYPE + " TEXT," +
                    CardEntry.COPAY_OV + " TEXT," +
                    CardEntry.COPAY_SP + " TEXT," +
                    CardEntry.FULL_ADDRESS + " TEXT," +
                    CardEntry.WEB_ADDRESS + " TEXT," +
                    CardEntry.PHONE_NUMBER + " TEXT," +
                    CardEntry.EMPLOYER + " TEXT," +
                    CardEntry.ISSUER_NUMBER + " TEXT," +
                    CardEntry.RXBIN + " TEXT," +
                    CardEntry.FRONT_IMAGE + " BLOB," +
                    CardEntry.BACK_IMAGE + " BLOB," +
                    CardEntry.SIGN_IMAGE + " BLOB," +
                    CardEntry.FACE_IMAGE + " BLOB)"


    //Query to Delete the Table
    val SQL_DELETE_ENTRIES = "DROP TABLE IF EXISTS " + CardEntry.TABLE_NAME
}
