/*
 * Declares a single POST call that sends a NewsRequest as the JSON body, with the key in the
 * x-api-key header, and parses the reply as a list of Article.
 */
package com.jalletia.sphlib.api;

import java.util.List;

import app.news.model.Article;
import app.news.model.NewsRequest;

import retrofit2.http.Header;
import retrofit2.http.POST;
import retrofit2.http.Url;

public interface LibAPIService {

    @POST
    retrofit2.Call<List<Article>> getLatestNews(@Url String url, @Header("x-api-key") String key,@retrofit2.http.Body NewsRequest request);
}
