package app.api

import com.google.gson.Gson
import com.google.gson.GsonBuilder
import com.jakewharton.retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory
import o.a0
import o.x
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

/**
 * Each config registers its deserializer under the type from its type token.
 */
private fun createGson(vararg deserializers: DeserializerConfig<*>): Gson {
  val gsonBuilder = GsonBuilder()
  deserializers.forEach {
    gsonBuilder.registerTypeAdapter(
        it.typeToken.e(),
        it.jsonDeserializer)
  }
  // Request bodies keep null fields, and maps with non-primitive keys are written as arrays of
  // key-value pairs.
  return gsonBuilder.enableComplexMapKeySerialization()
      .serializeNulls()
      .setPrettyPrinting()
      .create()
}

fun <T> createApi(
  apiClass: Class<T>,
  baseUrl: String,
  appId: String,
  appToken: String,
  sdkInfo: SdkInfo,
  deviceInfo: DeviceInfo,
  vararg deserializers: DeserializerConfig<*>): T {

  return Retrofit
      .Builder()
      .baseUrl(baseUrl)
      .addConverterFactory(GsonConverterFactory.create(createGson(*deserializers)))
      .addCallAdapterFactory(RxJava2CallAdapterFactory.d())
      .client(createHttpClient(AcceptJsonInterceptor(),
          BasicAuthInterceptor(appId, appToken),
          UserAgentInterceptor(sdkInfo = sdkInfo, deviceInfo = deviceInfo)))
      .build()
      .create(apiClass)
}

private fun createHttpClient(vararg interceptors: x): a0 {
  val builder = a0().H()
  interceptors.forEach { builder.a(it) }
  return builder.b()
}
