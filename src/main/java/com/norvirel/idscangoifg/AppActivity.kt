/*
 * Base activity that hides the action bar, stores itself in Config.applicationContext, and wraps
 * its context with Calligraphy so fonts apply. Subclasses change screens by replacing whatever
 * fragment sits in R.id.fragmentPlace, using one shared slide-in and fade-out animation. The back
 * button never pops the stack; it resets Config.currentFragment and loads a new RootFragment.
 */
package com.norvirel.idscangoifg

import android.content.Context
import android.os.Bundle
import android.view.View
import androidx.appcompat.app.AppCompatActivity
import com.norvirel.idscangoifg.fragments.RootFragment
import com.norvirel.idscangoifg.fragments.SendCardDataFragment
import com.norvirel.idscangoifg.utils.Config
import com.google.android.material.bottomnavigation.BottomNavigationView
import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper

/**
 *   Application Activity which provides common functionality
 */
open class AppActivity : AppCompatActivity(){

    override fun onCreate( bundle: Bundle?) {
        super.onCreate(bundle)
        // The !! throws if the theme provides no action bar.
        supportActionBar!!.hide()
        // Each subclass overwrites this shared field, so it points at the most recently created
        // activity.
        Config.applicationContext = this
    }

    override fun onResume(){
        super.onResume()
    }

    override fun attachBaseContext( newBase: Context?) {
        super.attachBaseContext(CalligraphyContextWrapper.wrap(newBase))
    }

    /**
     * Every press adds another back stack entry holding a fresh RootFragment.
     */
    override fun onBackPressed() {
        Config.currentFragment = Config.FRAG_ROOT
        loadRootFragment()
    }

    fun loadRootFragment(){
        val fragment: android.app.Fragment = RootFragment()

        val fm:android.app.FragmentManager = fragmentManager
        // commitAllowingStateLoss lets the swap run even after onSaveInstanceState, but the
        // transaction may not be restored after process recreation.
        fm.beginTransaction().setCustomAnimations(R.animator.enter_from_right, R.animator.fade_out).replace(R.id.fragmentPlace, fragment).addToBackStack(null).commitAllowingStateLoss()
    }

    fun hideBottomNav(){
        val navigation: BottomNavigationView = this.findViewById(R.id.bottom_navigation) as BottomNavigationView
        navigation.visibility = View.GONE
    }

    fun showBottomNav(){
        val navigation: BottomNavigationView = this.findViewById(R.id.bottom_navigation) as BottomNavigationView
        navigation.visibility = View.VISIBLE

    }

    fun transitToFragment(newFragment: android.app.Fragment){
        // While SendCardDataFragment reports running, the request is dropped silently.
        if ( !SendCardDataFragment.isRunning() ) {
            val fm: android.app.FragmentManager = fragmentManager
            fm.beginTransaction().setCustomAnimations(R.animator.enter_from_right, R.animator.fade_out)
                .replace(R.id.fragmentPlace, newFragment).addToBackStack(null).commitAllowingStateLoss()
        }
    }

    /**
     * This is the same transaction as transitToFragment, but without the SendCardDataFragment
     * check.
     */
    fun transitToFragmentWithSateLoss(newFragment: android.app.Fragment){
        val fm: android.app.FragmentManager = fragmentManager
        fm.beginTransaction().setCustomAnimations(R.animator.enter_from_right, R.animator.fade_out).replace(R.id.fragmentPlace, newFragment).addToBackStack(null).commitAllowingStateLoss()
    }

}
