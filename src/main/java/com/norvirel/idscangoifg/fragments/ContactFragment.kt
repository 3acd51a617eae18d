/*
 * Shows contact details and opens them in other apps when tapped. The email label's listener
 * starts a mailto ACTION_SENDTO intent, and the website label's listener starts an ACTION_VIEW
 * intent. Any exception from startActivity is swallowed, so a tap with no handling app does
 * nothing. Unlike the scan screens, this screen shows the bottom navigation.
 */
package com.norvirel.idscangoifg.fragments

import android.app.Fragment
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import com.norvirel.idscangoifg.R
import com.norvirel.idscangoifg.utils.Config

class ContactFragment : Fragment() {

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // Defines the xml file for the fragment
        val view = inflater.inflate(R.layout.contact_fragment, container, false)

        val emailLabel = view.findViewById<TextView>(R.id.emailLabel)
        emailLabel.text = "info@company.example"

        val websiteLabel = view.findViewById<TextView>(R.id.websiteLabel)
        websiteLabel.text = "www.company.example"

        // This looks up the same label as emailLabel above.
        view.findViewById<TextView>(R.id.emailLabel).setOnClickListener {
            try {
                val intent = Intent(Intent.ACTION_SENDTO)
                intent.data = Uri.parse("mailto:info@company.example")
                startActivity(intent)
            } catch (e: Exception) {
                // Ignored when no app can handle the intent
            }
        }

        view.findViewById<TextView>(R.id.websiteLabel).setOnClickListener {
            try {
                val intent = Intent(Intent.ACTION_VIEW)
                intent.data = Uri.parse("http://www.company.example")
                startActivity(intent)
            } catch (e: Exception) {
                // Ignored when no app can handle the intent
            }
        }

        return view
    }

    override fun onResume() {
        super.onResume()

        // This runs on every resume, so the navigation is visible whenever this screen is shown.
        Config.rootActivity.showBottomNav()
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }
}
