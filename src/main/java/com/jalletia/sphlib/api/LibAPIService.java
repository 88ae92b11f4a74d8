package com.jalletia.sphlib.api;

import java.util.List;

import app.news.model.Article;
import app.news.model.NewsRequest;

import retrofit2.x.h_2;
import retrofit2.x.m_2;
import retrofit2.x.v;

/**
 * The url and key come from the caller on every request; nothing here fixes them.
 */
public interface LibAPIService {

    @m_2
    retrofit2.b<List<Article>> getLatestNews(@v String url, @h_2("x-api-key") String key,@retrofit2.x.a NewsRequest request);
}
