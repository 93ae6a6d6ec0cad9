/*
 * Runtime exception carrying a numeric result code alongside its message.
 */
package com.telriren.sdk.liveness.model

class STException constructor(msg: String?, @JvmField val code: Int) : RuntimeException(msg) {
    constructor(code: Int, msg: String?) : this(msg, code)
}
