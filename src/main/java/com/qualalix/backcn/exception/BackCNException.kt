/*
 * Exception whose code is stored as the standard message and read back by errorCode, with a
 * separate text exposed as errorMsg.
 */
package com.qualalix.backcn.exception

class BackCNException: Exception {

    private val msg: String

    constructor(code: String?, msg: String, cause: Throwable?): super(code, cause) {
        this.msg = msg
    }

    constructor(code: String?, msg: String): super(code) {
        this.msg = msg
    }

    val errorCode: String? get() = this.message

    val errorMsg: String get() = this.msg

}
