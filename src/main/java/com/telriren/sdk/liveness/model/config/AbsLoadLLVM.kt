/*
 * Runs STLiveness.loadLLVM() once, when this class or any subclass initializes.
 */
package com.telriren.sdk.liveness.model.config

import com.telriren.sdk.liveness.STLiveness

open class AbsLoadLLVM {
    companion object {
        init {
            STLiveness.loadLLVM()
        }
    }
}
