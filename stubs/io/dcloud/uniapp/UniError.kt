// Stand-in for the host app's runtime (io.dcloud.uniapp): the error shape that plugin failures take.
package io.dcloud.uniapp

interface IUniError {
    var errCode: Number
    var errMsg: String
    var errSubject: String
    var data: Any?
}

open class UniError : IUniError {
    override var errCode: Number = 0
    override var errMsg: String = ""
    override var errSubject: String = ""
    override var data: Any? = null
}
