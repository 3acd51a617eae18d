/*
 * Uploads one scanned identity card to the server in two chained asynchronous calls: it first asks
 * for a public key with the stored API token, then wraps the card and that key in a driver's
 * licence or passport JSON body and posts it. onCreateView starts the chain only if the device
 * reports a connection, and the retry button restarts it from the key request. Every outcome is
 * shown through the same status label and the same retry/exit button container. Each callback
 * touches them only while the fragment still has a view, and a companion flag tracks whether an
 * instance is live.
 */
package com.norvirel.idscangoifg.fragments

import android.app.Fragment
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView

import com.norrilin.mobilesdk.Card
import com.norrilin.mobilesdk.DriversLicenseCard
import com.norrilin.mobilesdk.PassportCard
import com.norvirel.idscangoifg.R
import com.norvirel.idscangoifg.api.ApiClient
import com.norvirel.idscangoifg.api.model.DriversLicenseCardJson
import com.norvirel.idscangoifg.api.model.PassportCardJson
import com.norvirel.idscangoifg.api.request.AddCardRequest
import com.norvirel.idscangoifg.api.request.GetPublicKeyRequest
import com.norvirel.idscangoifg.api.response.AddCardResponse
import com.norvirel.idscangoifg.api.response.GetPublicKeyResponse
import com.norvirel.idscangoifg.utils.Config

import java.io.IOException
import java.net.ConnectException
import java.net.SocketException
import java.net.SocketTimeoutException
import java.net.UnknownHostException

import javax.net.ssl.SSLException
import javax.net.ssl.SSLHandshakeException

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class SendCardDataFragment : Fragment() {

    companion object {

        /**
         * One flag for the whole class, not per instance: it is set in onCreateView and cleared in
         * onDestroy.
         */
        private var isRunning = false

        fun isRunning(): Boolean {
            return isRunning
        }
    }

    /**
     * Must be assigned before the public key response arrives, because sendData reads it from that
     * callback; only a DriversLicenseCard or a PassportCard leads to an upload.
     */
    lateinit var card: Card

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        isRunning = true

        val view = inflater.inflate(R.layout.send_card_data_fragment, container, false)

        val retryButton = view.findViewById<Button>(R.id.retryButton)
        retryButton.setOnClickListener {
            setupPublicKeyAndSendData()
        }

        val exitButton = view.findViewById<Button>(R.id.exitButton)
        exitButton.setOnClickListener {
            // Config.apiToken is shared, so clearing it here changes what any later request that
            // reads it sends.
            Config.apiToken = null
            activity.finish()
        }

        // With no connection the retry and exit buttons are shown; retry sends once it is back.
        if (!ApiClient.isNetworkConnected(activity)) {
            view.findViewById<TextView>(R.id.statusLabel).text = getString(R.string.no_internet_connection)
            view.findViewById<LinearLayout>(R.id.retryButtonContainer).visibility = View.VISIBLE
        }
        else {
            setupPublicKeyAndSendData()
        }

        return view
    }

    override fun onDestroy() {
        isRunning = false
        super.onDestroy()
    }

    /**
     * Resets the label to the sending text and hides the retry container before the key request,
     * so a retry tap starts from the same screen as the first attempt.
     */
    fun setupPublicKeyAndSendData() {
        view?.let {
            it.findViewById<TextView>(R.id.statusLabel).text = getString(R.string.sending_data)
            it.findViewById<LinearLayout>(R.id.retryButtonContainer).visibility = View.GONE
        }

        ApiClient.get().getPublicKey(GetPublicKeyRequest(Config.apiToken))
                .enqueue(object : Callback<GetPublicKeyResponse?> {

                    override fun onResponse(call: Call<GetPublicKeyResponse?>,
                                            response: Response<GetPublicKeyResponse?>) {
                        // A response with no body, such as an HTTP error status where Retrofit's
                        // body() is null, or a body without public_key, goes to onFailure instead
                        // of sending.
                        response.body()?.public_key?.let {
                            // A key that can't be read leaves nothing to send: retry.
                            try { sendData(it) } catch (e: IllegalArgumentException) { onFailure(call, e) }
                        } ?: onFailure(call, NullPointerException())
                    }

                    // Key-request failures always show the generic retry message with the
                    // exception text; unlike the upload's onFailure, network errors get no
                    // separate wording here.
                    override fun onFailure(call: Call<GetPublicKeyResponse?>, ex: Throwable) {

                        view?.let {
                            it.findViewById<TextView>(R.id.statusLabel).text = getString(R.string.error_please_retry, ex.message)
                            it.findViewById<LinearLayout>(R.id.retryButtonContainer).visibility = View.VISIBLE
                        }
                    }
                })
    }

    fun sendData(publicKey: String) {

        // Each supported card type goes to its own endpoint with its own JSON wrapper. Any other
        // Card yields null, so nothing is enqueued and the label keeps the sending text.
        card.let { card ->

            when(card) {

                is DriversLicenseCard -> ApiClient.get().addDriversLicenceCard(
                        AddCardRequest(
                            Config.apiToken,
                            DriversLicenseCardJson(
                                    publicKey,
                                    card)))

                is PassportCard -> ApiClient.get().addPassportCard(
                        AddCardRequest(
                                Config.apiToken,
                                PassportCardJson(
                                        publicKey,
                                        card)))

                else -> null

            }?.enqueue(object : Callback<AddCardResponse?> {

                override fun onResponse(call: Call<AddCardResponse?>,
                                        response: Response<AddCardResponse?>) {
                    // Success needs a body whose success is exactly true; a null body or false
                    // goes to onFailure with the server's message, or an empty one.
                    if (response.body()?.success == true) {
                        view?.let {
                            it.findViewById<TextView>(R.id.statusLabel).text = getString(R.string.data_was_sent)
                            // Exit and retry share one container: exit is shown and retry hidden
                            // first, then the container is made visible so only the exit button
                            // appears.
                            it.findViewById<Button>(R.id.exitButton).visibility = View.VISIBLE
                            it.findViewById<Button>(R.id.retryButton).visibility = View.GONE
                            it.findViewById<LinearLayout>(R.id.retryButtonContainer).visibility = View.VISIBLE
                        }
                    }
                    else {
                        onFailure(call, RuntimeException(response.body()?.message ?: ""))
                    }
                }

                override fun onFailure(call: Call<AddCardResponse?>, ex: Throwable) {

                    view?.let {

                        // Because && binds tighter than ||, a plain IOException counts as a lost
                        // connection only when its message contains the end-of-stream text; the
                        // other listed types match by type alone.
                        if (ex is SocketTimeoutException || ex is SocketException || ex is SSLHandshakeException ||
                                ex is SSLException || ex is ConnectException || ex is UnknownHostException ||
                                ex is IOException && ex.message?.contains("unexpected end of stream on Connection") == true) {

                            it.findViewById<TextView>(R.id.statusLabel).text = getString(R.string.no_internet_connection)
                            it.findViewById<LinearLayout>(R.id.retryButtonContainer).visibility = View.VISIBLE
                        }
                        else {
                            // Everything else, including the RuntimeException built from the
                            // server's message, shows the retry message formatted with ex.message.
                            it.findViewById<TextView>(R.id.statusLabel).text = getString(R.string.error_please_retry, ex.message)
                            it.findViewById<LinearLayout>(R.id.retryButtonContainer).visibility = View.VISIBLE
                        }
                    }
                }
            })
        }
    }
}
