/*
 * Base activity that keeps the screen awake while resumed and manages one tracked progress dialog.
 * Both showProgress variants post to the UI thread, dismiss the tracked dialog if it is still
 * added, then create and show a new one under the same "ProgressDialog" tag. dismissProgress
 * dismisses whichever dialog was created last, so it expects showProgress to have been called at
 * least once before.
 */
package com.telriren.liveness.cw.st.base

import android.support.annotation.StringRes
import android.support.v4.app.FragmentActivity
import android.view.WindowManager
import com.telriren.liveness.cw.widget.dialog.ProgressDialogFragment

open class BaseActivity : FragmentActivity() {

    protected var mProgressDialogFragment: ProgressDialogFragment? = null

    override fun onResume() {
        super.onResume()
        // The flag is set here and cleared in onPause, so the screen can sleep again once the
        // activity is no longer in the foreground.
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
    }

    override fun onPause() {
        super.onPause()
        window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
    }

    protected fun showProgress() {
        runOnUiThread {
            mProgressDialogFragment?.let {
                if (it.isAdded) {
                    it.dismiss()
                }
            }
            // A fresh fragment is made on every call, so the field always refers to the most
            // recently shown dialog.
            mProgressDialogFragment = ProgressDialogFragment.newInstance()
            mProgressDialogFragment!!.show(supportFragmentManager, "ProgressDialog")
        }
    }

    protected fun showProgress(@StringRes messageResID: Int) {
        showProgress(getString(messageResID))
    }

    private fun showProgress(message: String) {
        runOnUiThread {
            mProgressDialogFragment?.let {
                if (it.isAdded) {
                    it.dismiss()
                }
            }
            mProgressDialogFragment = ProgressDialogFragment.newInstance(message)
            mProgressDialogFragment!!.show(supportFragmentManager, "ProgressDialog")
        }
    }

    protected fun dismissProgress() {
        runOnUiThread { mProgressDialogFragment!!.dismiss() }
    }
}
