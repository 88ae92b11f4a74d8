/*
 * Wraps a Context so it can be passed to the scan component builder.
 */
package app.bluetooth.inject

import android.annotation.TargetApi
import android.content.Context
import android.os.Build

@TargetApi(Build.VERSION_CODES.LOLLIPOP)
class ContextProvider(val context: Context)
