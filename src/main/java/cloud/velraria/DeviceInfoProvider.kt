/*
 * Assembles a DeviceInfo from the app's package name, the secure Android ID, a display model name
 * and the fixed platform "Android".
 */
package cloud.velraria

import android.annotation.SuppressLint
import android.content.Context
import android.os.Build
import android.provider.Settings
import app.api.DeviceInfo

internal class DeviceInfoProvider {
  private val platform = "Android"

  @SuppressLint("HardwareIds")
  private fun getAndroidId(context: Context) =
      Settings.Secure.getString(context.contentResolver, Settings.Secure.ANDROID_ID)

  private fun getDeviceModel(): String {
    val model = Build.MODEL
    val manufacturer = Build.MANUFACTURER
    // Case-sensitive check that avoids repeating the maker: maker Foo with model "Foo X1" gives
    // "Foo X1", and with model "X1" also gives "Foo X1".
    return if (model.contains(manufacturer)) Build.MODEL else Build.MANUFACTURER + " " + Build.MODEL
  }

  fun createDeviceInfo(context: Context) = DeviceInfo(context.packageName, getAndroidId(context), getDeviceModel(), platform)
}
