package com.jalletia.drareza.api;

import com.google.gson.JsonObject;

import app.model.InstallationWrapper;

import retrofit2.x.e_2;
import retrofit2.x.m_2;
import retrofit2.x.n_2;
import retrofit2.x.v;

/**
 * Each method receives its address in the url argument, and none declares a fixed path in its
 * annotation.
 */
public interface APIServiceDrareza {

    @e_2
    retrofit2.b<JsonObject>
    getDrarezaDeviceAssociateCheck(@v String url);

    @n_2
    retrofit2.b<InstallationWrapper>
    getDrarezaRenew(@v String url, @retrofit2.x.a JsonObject jsonObject);

    @m_2
    retrofit2.b<JsonObject>
    sendTrustedDeviceRequest(@v String url, @retrofit2.x.a JsonObject jsonObject);

    @m_2
    retrofit2.b<JsonObject>
    updateTrustedDevice(@v String url, @retrofit2.x.a JsonObject jsonObject);

    @e_2
    retrofit2.b<JsonObject>
    getTrustedDeviceRequests(@v String url);

}
