/*
 * Process-wide startup: it keeps the existing default uncaught-exception handler and installs one
 * that cleans up the SDK controller before handing the crash on. It also sets Calligraphy's
 * default font. Branch's API URL is overridden when the branch.api.url system property is set, and
 * then Branch is initialised.
 */
package com.norvirel.idscangoifg

import android.app.Application
import com.norrilin.mobilesdk.NorrilinAndroidMobileSDKController
import com.norvirel.idscangoifg.utils.Config
import io.branch.referral.Branch
import uk.co.chrisjenx.calligraphy.CalligraphyConfig

class IDScanGoApplication : Application() {

    private var defaultUEH                 : Thread.UncaughtExceptionHandler? = null
    private val _unCaughtExceptionHandler = object : Thread.UncaughtExceptionHandler {
        override fun uncaughtException(thread: Thread?, ex: Throwable?) {
            if (Config.getInstance().controller != null) {
                NorrilinAndroidMobileSDKController.cleanup()
            }
            // Delegating keeps the platform's normal crash handling after the SDK cleanup.
            defaultUEH!!.uncaughtException(thread, ex)
        }
    }

    override fun onCreate() {
        super.onCreate()
        application = this
        // The handler must be captured before it is replaced, or the chain cannot be continued.
        defaultUEH = Thread.getDefaultUncaughtExceptionHandler()
        Thread.setDefaultUncaughtExceptionHandler(_unCaughtExceptionHandler)

        CalligraphyConfig.initDefault( CalligraphyConfig.Builder()
            .setDefaultFontPath( "HelveticaRegular.ttf" )
            .setFontAttrId( R.attr.fontPath )
            .build()
        )

        //Branch - Deep Linking
        // Branch object initialization
        System.getProperty("branch.api.url")?.let { Branch.setAPIUrl(it) }
        // This runs after the optional URL override so that Branch starts with it.
        Branch.getAutoInstance(this);
    }

    companion object{
        private var application: Application? = null
    }

}
