/*
 * Holds one SavedCards row in memory, with one nullable property per column of Card.CardEntry,
 * each starting as null. Text columns map to String and the four image columns map to Bitmap. It
 * has no logic, so moving values between it and the database is left to whatever code reads or
 * writes rows.
 */
package com.norvirel.idscangoifg.database

import android.graphics.Bitmap

//Class Data Type to be saved into the database
class DatabaseCardItem {
    /**
     * Held as text here although the table declares the _id column INTEGER.
     */
    var ROW_ID: String? = null
    var NAME: String? = null
    var AUTH_RESULT: String? = null
    var DOC_SUMMARY: String? = null
    var FACIAL_LIVELINESS: String? = null
    var FACIAL_SCORE: String? = null
    var LOCATION_MATCH: String? = null
    var LICENSE_NUMBER: String? = null
    var ADDRESS: String? = null
    var COUNTRY: String? = null
    var DATE_OF_BIRTH: String? = null
    var EXPIRATION_DATE: String? = null
    var ISSUE_DATE: String? = null
    var DATE_SAVED: String? = null
    var PASSPORT_NO: String? = null
    var SEX: String? = null

    var MEMBER_ID: String? = null
    var GROUP_NUMBER: String? = null
    var PLAN_PROVIDER: String? = null
    var PLAN_TYPE: String? = null
    var COPAY_OV: String? = null
    var COPAY_SP: String? = null
    var FULL_ADDRESS: String? = null
    var WEB_ADDRESS: String? = null
    var PHONE_NUMBER: String? = null
    var EMPLOYER: String? = null
    var ISSUER_NUMBER: String? = null
    var RXBIN: String? = null

    var FRONT_IMAGE: Bitmap? = null
    var BACK_IMAGE: Bitmap? = null
    var SIGN_IMAGE: Bitmap? = null
    var FACE_IMAGE: Bitmap? = null

    var ORDER: String? = null
    var CARD_TYPE: String? = null
}
