package app.logging

import android.util.Log

/**
 * The app's one logger. The logging names found across the tree (AppLog, AppLoggers, Loggers,
 * LoggerFactory, LogFactory, Log) point here.
 */
class AppLogger(private val tag: String) {

    fun log(message: String) {
        Log.i(tag, message)
    }

    fun debug(message: String) {
        Log.d(tag, message)
    }

    fun warn(message: String) {
        Log.w(tag, message)
    }

    infix fun e(message: String) {
        Log.e(tag, message)
    }

    fun e(message: String, throwable: Throwable?) {
        Log.e(tag, message, throwable)
    }
}

object AppLoggerFactory {

    @JvmStatic
    fun getLogger(forClass: Class<*>): AppLogger = AppLogger(forClass.simpleName)
}
