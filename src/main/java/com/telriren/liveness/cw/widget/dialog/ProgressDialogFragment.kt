/*
 * Shows a progress dialog whose optional message travels in the fragment arguments. newInstance
 * stores the message, onCreateView finds the message TextView, and onViewCreated copies the text
 * into it.
 */
package com.telriren.liveness.cw.widget.dialog

import android.os.Bundle
import android.support.v4.app.DialogFragment
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.telriren.liveness.cw.R
import kotlin.jvm.JvmOverloads
import kotlin.jvm.JvmStatic

/**
 * 加载Dialog
 */
class ProgressDialogFragment : DialogFragment() {

    companion object {

        const val BUNDLE_MESSAGE = "BUNDLE_MESSAGE"

        @JvmStatic
        @JvmOverloads
        fun newInstance(message: String? = null): ProgressDialogFragment {
            val dialogFragment = ProgressDialogFragment()
            // A null or empty message creates no arguments at all, so the dialog keeps the
            // layout's own text.
            if (!TextUtils.isEmpty(message)) {
                dialogFragment.arguments = Bundle().apply {
                    putString(BUNDLE_MESSAGE, message)
                }
            }
            return dialogFragment
        }

    }

    var mTxtMessage: TextView? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // setStyle has to run in onCreate, before the dialog is built, for R.style.Dialog_Progress
        // to take effect.
        setStyle(DialogFragment.STYLE_NORMAL, R.style.Dialog_Progress)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val root = inflater.inflate(R.layout.td_dialog_progress, container)
        mTxtMessage = root.findViewById(R.id.message)
        return root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Null arguments or a missing key leave the TextView untouched.
        arguments?.run {
            getString(BUNDLE_MESSAGE)?.let {
                mTxtMessage?.text = it
            }
        }
    }

}
