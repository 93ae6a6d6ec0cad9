/*
 * Shows the outcome of a liveness check on its own screen. A caller packs a code, a message and a
 * business id into a parcelable Result and passes it to start, which puts it into the launch
 * intent. onCreate reads it back, shows the business id, and maps the code to a success or failure
 * text with a matching icon and text colour.
 */
package com.telriren.liveness.cw.st.module

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.os.Parcel
import android.os.Parcelable
import android.support.annotation.StringRes
import android.support.v7.widget.AppCompatImageView
import android.view.View
import android.widget.TextView
import com.telriren.liveness.cw.R
import com.telriren.liveness.cw.st.base.BaseActivity
import com.telriren.sdk.liveness.constants.STResultCode

class ResultActivity : BaseActivity() {
    data class Result(var resultCode: Int = -1,
                      var resultMessage: String = "",
                      var businessId: String = ""
    ) : Parcelable {
        /**
         * Reads in the same order that writeToParcel writes: one int, then two strings. A null
         * string comes back as "" so the fields stay non-null. Changing the order on one side only
         * would swap or garble the fields.
         */
        constructor(parcel: Parcel) : this(
            parcel.readInt(),
            parcel.readString() ?: "",
            parcel.readString() ?: ""
        )

        override fun writeToParcel(parcel: Parcel, flags: Int) {
            parcel.writeInt(resultCode)
            parcel.writeString(resultMessage)
            parcel.writeString(businessId)
        }

        override fun describeContents(): Int {
            return 0
        }

        /**
         * Android looks up this companion by the name CREATOR when it rebuilds a Result from the
         * intent extras.
         */
        companion object CREATOR : Parcelable.Creator<Result> {
            override fun createFromParcel(parcel: Parcel): Result {
                return Result(parcel)
            }

            override fun newArray(size: Int): Array<Result?> {
                return arrayOfNulls(size)
            }
        }
    }

    companion object {
        private const val EXTRA_RESULT = "EXTRA_RESULT"

        fun start(context: Context, result: Result) {
            val intent = Intent(context, ResultActivity::class.java)
            intent.putExtra(EXTRA_RESULT, result)
            context.startActivity(intent)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.td_activity_result)
        // The button is wired before the extra is read, so it still closes the screen if the extra
        // is absent and onCreate returns early.
        findViewById<View>(R.id.goHome).setOnClickListener { finish() }

        val result = intent.getParcelableExtra<Result>(EXTRA_RESULT) ?: return
        val resultCode = result.resultCode


        findViewById<TextView>(R.id.businessID).text = result.businessId
        // Each listed code picks its own text. Any other code falls to the cancel text and is
        // still drawn with the failure icon and colour.
        when (resultCode) {
            STResultCode.OK -> showSuccessMessage(R.string.resultSuccess, result)
            STResultCode.ONLINE_TIME_OUT -> showFailMessage(R.string.resultFailOnlineTimeOut, result)
            STResultCode.SILENT_TIME_OUT -> showFailMessage(R.string.resultFailTimeOut, result)
            STResultCode.TRACKING_LOST -> showFailMessage(R.string.resultFailLost, result)
            STResultCode.LOAD_LICENSE_FAILED -> showFailMessage(R.string.resultFailLicense, result)
            STResultCode.LICENSE_NO_MATCH_CAPABILITY -> showFailMessage(R.string.resultFailLicenseDisable, result)
            STResultCode.LIVE_COLOR_TIME_OUT -> showFailMessage(R.string.resultFailColorTimeOut, result)
            else -> showFailMessage(R.string.resultCancel, result)
        }
    }

    private fun showSuccessMessage(@StringRes resID: Int, result: Result) {
        findViewById<AppCompatImageView>(R.id.resultIcon).setImageResource(R.drawable.td_icon_result_success)
        findViewById<TextView>(R.id.resultMessage).let {
            it.setTextColor(resources.getColor(R.color.black))
            it.text = getString(resID)
        }
    }

    private fun showFailMessage(@StringRes resID: Int, result: Result) {
        findViewById<AppCompatImageView>(R.id.resultIcon).setImageResource(R.drawable.td_icon_result_fail)
        findViewById<TextView>(R.id.resultMessage).let {
            it.setTextColor(resources.getColor(R.color.darkPink))
            // The failure text stacks three lines. For code 5 and message "x" it shows the chosen
            // text, then "5", then "x".
            it.text = "${getString(resID)}\n${result.resultCode}\n${result.resultMessage}"
        }
    }

}
