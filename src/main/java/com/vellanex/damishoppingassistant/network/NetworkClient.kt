/*
 * Supplies one shared OkHttp client whose calls pass through LogIdInterceptor, which gives each
 * request a log_id header and logs requests and responses.
 */
package com.vellanex.damishoppingassistant.network

import java.util.concurrent.TimeUnit
import okhttp3.OkHttpClient

/**
 * OkHttp client builder with log_id support
 */
object NetworkClient {
    
    /**
     * Built once, on first access, then shared by every caller.
     */
    val httpClient: OkHttpClient by lazy {
        OkHttpClient.Builder()
            .connectTimeout(30, TimeUnit.SECONDS)
            .readTimeout(30, TimeUnit.SECONDS)
            .writeTimeout(30, TimeUnit.SECONDS)
            .addInterceptor(LogIdInterceptor())
            .build()
    }
}
