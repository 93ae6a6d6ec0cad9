/*
 * Configuration validation contract whose check() may throw STException.
 */
package com.telriren.sdk.liveness.model.config

import com.telriren.sdk.liveness.model.STException

interface IConfig {
    @Throws(STException::class)
    fun check(): Boolean
}
