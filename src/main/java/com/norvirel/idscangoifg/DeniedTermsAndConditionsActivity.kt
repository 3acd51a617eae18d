/*
 * Shows the static terms-denied layout and extends AppCompatActivity directly, skipping
 * AppActivity's setup.
 */
package com.norvirel.idscangoifg

import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity

class DeniedTermsAndConditionsActivity : AppCompatActivity() {

    override fun onCreate( bundle: Bundle?) {
        super.onCreate(bundle)
        setContentView(R.layout.activity_denied_terms_and_conditions)
    }

}
