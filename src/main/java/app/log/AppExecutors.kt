package app.log

import android.os.Handler
import android.os.Looper
import java.util.concurrent.Executor
import java.util.concurrent.Executors

/**
 * The executors of the device-session screens: one background thread for blocking calls, and the
 * main thread for posting results back.
 */
class AppExecutors private constructor(val background: Executor, val mainThread: MainThreadExecutor) {

    class MainThreadExecutor : Executor {
        private val handler = Handler(Looper.getMainLooper())

        override fun execute(command: Runnable) {
            handler.post(command)
        }

        fun postDelayed(command: Runnable, delayMillis: Long) {
            handler.postDelayed(command, delayMillis)
        }
    }

    companion object {
        @Volatile
        private var instance: AppExecutors? = null

        fun getInstance(): AppExecutors =
            instance ?: synchronized(this) {
                instance ?: AppExecutors(Executors.newSingleThreadExecutor(), MainThreadExecutor()).also { instance = it }
            }
    }
}
