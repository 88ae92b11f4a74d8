/*
 * Builds a Retrofit implementation of a given API interface, using a Gson converter with
 * caller-supplied deserializers, RxJava2 call adapters, and an OkHttp client that adds Accept,
 * Basic auth and User-Agent headers to each request.
 */
package app.api

import com.google.gson.Gson
import com.google.gson.GsonBuilder
import com.jakewharton.retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory
import okhttp3.Interceptor
import okhttp3.OkHttpClient
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

private fun createGson(vararg deserializers: DeserializerConfig<*>): Gson {
  val gsonBuilder = GsonBuilder()
  // Registers each config's deserializer for the exact type held in its type token.
  deserializers.forEach {
    gsonBuilder.registerTypeAdapter(
        it.typeToken.type,
        it.jsonDeserializer)
  }
  // Besides the custom deserializers, the Gson instance writes null fields, supports complex map
  // keys and pretty-prints its output.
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
      .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
      .client(createHttpClient(AcceptJsonInterceptor(),
          BasicAuthInterceptor(appId, appToken),
          UserAgentInterceptor(sdkInfo = sdkInfo, deviceInfo = deviceInfo)))
      .build()
      .create(apiClass)
}

private fun createHttpClient(vararg interceptors: Interceptor): OkHttpClient {
  val builder = OkHttpClient().newBuilder()
  interceptors.forEach { builder.addInterceptor(it) }
  return builder.build()
}
