/*
 * Builds Retrofit clients for ServerApi against two base addresses, a general one and a search
 * one. One OkHttpClient builder and one Retrofit builder are shared by every call. In debug
 * builds, the init block adds body logging to the client builder before any client exists.
 * retrofit() then builds a fresh client and points the shared Retrofit builder at the given
 * address.
 */
package com.velnobex.kpdbio.network

import com.fasterxml.jackson.databind.ObjectMapper
import com.velnobex.kpdbio.BuildConfig
import java.util.concurrent.TimeUnit
import okhttp3.OkHttpClient
import okhttp3.logging.HttpLoggingInterceptor
import retrofit2.Retrofit
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory
import retrofit2.converter.jackson.JacksonConverterFactory

object ServiceGenerator {
    private const val BASE_URL = "https://books.example/api/"
    private const val BASE_SEARCH_URL = "https://books.example:8080/api/v2/"
    const val SERVER_URL = "http://books.example/"
    private const val SERVER_SEARCH_URL = "http://books.example:8080/"
    private val httpClient = OkHttpClient.Builder()
        .connectTimeout(30, TimeUnit.SECONDS)
        .readTimeout(30, TimeUnit.SECONDS)
        .writeTimeout(30, TimeUnit.SECONDS)
        .retryOnConnectionFailure(true)
    private val builder = Retrofit.Builder()
        .addConverterFactory(JacksonConverterFactory.create(ObjectMapper()))
        .addCallAdapterFactory(RxJava2CallAdapterFactory.create())

    init {
        if (BuildConfig.DEBUG) {
            httpClient.addInterceptor(HttpLoggingInterceptor().setLevel(HttpLoggingInterceptor.Level.BODY))
        }
    }

    /**
     * Each call overwrites the client and base URL on the shared builder, so the result depends
     * only on the argument. Retrofit rejects a base URL that lacks a trailing slash, and both
     * constants keep one.
     */
    fun retrofit(domain: String): Retrofit {
        return builder.client(httpClient.build()).baseUrl(domain).build()
    }

    fun getServerApi(): ServerApi {
        return retrofit(BASE_URL).create(ServerApi::class.java)
    }

    fun getServerSearchApi(): ServerApi {
        return retrofit(BASE_SEARCH_URL).create(ServerApi::class.java)
    }
}
