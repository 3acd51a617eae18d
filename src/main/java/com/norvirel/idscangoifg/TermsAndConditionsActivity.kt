package com.norvirel.idscangoifg

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.View
import androidx.appcompat.app.AppCompatActivity
import com.norvirel.idscangoifg.utils.OnTermsAndConditionsAcceptedEvent
import com.norvirel.idscangoifg.utils.OnTermsAndConditionsDeniedEvent
import ro.andreidobrescu.activityresulteventbus.ActivityResultEventBus

/**
 * Shows the terms and conditions. Accept or Deny posts the matching event and closes, so the
 * activity that resumes next gets it.
 */
class TermsAndConditionsActivity : AppCompatActivity() {

    override fun onCreate( bundle: Bundle?) {
        super.onCreate(bundle)
        setContentView(R.layout.activity_terms_and_conditions)

        // Without answer buttons the terms are only shown.
        findViewById<View>(R.id.termsButtonsContainer)!!.visibility =
            if (intent.getBooleanExtra(EXTRA_WITH_ANSWER, false)) View.VISIBLE else View.GONE

        findViewById<View>(R.id.acceptButton)!!.setOnClickListener {
            // The event is posted before finish(), so it is waiting when the previous activity
            // resumes. Leaving by Back posts neither event.
            ActivityResultEventBus.post(OnTermsAndConditionsAcceptedEvent())
            finish()
        }

        findViewById<View>(R.id.denyButton)!!.setOnClickListener {
            ActivityResultEventBus.post(OnTermsAndConditionsDeniedEvent())
            finish()
        }
    }

    companion object {

        private const val EXTRA_WITH_ANSWER = "withAnswer"

        /**
         * withAnswer false opens the terms for reading only.
         */
        fun start(activity: Activity, withAnswer: Boolean) {
            activity.startActivity(Intent(activity, TermsAndConditionsActivity::class.java).putExtra(EXTRA_WITH_ANSWER, withAnswer))
        }
    }
}
