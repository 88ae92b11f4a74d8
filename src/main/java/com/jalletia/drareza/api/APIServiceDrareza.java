/*
 * Declares the Retrofit calls for device association, renewal and trusted-device requests. Each
 * method takes its endpoint through @Url, so callers supply the path or full URL per call. Request
 * bodies are JsonObject and most replies come back as raw JsonObject.
 */
package com.jalletia.drareza.api;

import com.google.gson.JsonObject;

import net.torlevia.tcc.model.DrarezaDto;

import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.PUT;
import retrofit2.http.Url;

public interface APIServiceDrareza {

    @GET
    retrofit2.Call<JsonObject>
    getDrarezaDeviceAssociateCheck(@Url String url);

    /**
     * Unlike the other calls, this reply is converted into a DrarezaDto rather than left as raw
     * JSON.
     */
    @PUT
    retrofit2.Call<DrarezaDto>
    getDrarezaRenew(@Url String url, @retrofit2.http.Body JsonObject jsonObject);

    @POST
    retrofit2.Call<JsonObject>
    sendTrustedDeviceRequest(@Url String url, @retrofit2.http.Body JsonObject jsonObject);

    @POST
    retrofit2.Call<JsonObject>
    updateTrustedDevice(@Url String url, @retrofit2.http.Body JsonObject jsonObject);

    @GET
    retrofit2.Call<JsonObject>
    getTrustedDeviceRequests(@Url String url);

}
