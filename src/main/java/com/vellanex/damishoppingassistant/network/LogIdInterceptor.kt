package com.vellanex.damishoppingassistant.network

import java.util.UUID
import okhttp3.Interceptor
import okhttp3.Response
import timber.log.Timber

/**
 * OkHttp interceptor for adding and logging log_id
 */
class LogIdInterceptor : Interceptor {
    
    override fun intercept(chain: Interceptor.Chain): Response {
        // A generated id is a random UUID with its dashes removed, 32 hex characters.
        val originalRequest = chain.request()
        
        // Get or generate log_id
        val logId = originalRequest.header("log_id") 
            ?: UUID.randomUUID().toString().replace("-", "")
        
        // Log the request
        Timber.i("--> Request: ${originalRequest.method} ${originalRequest.url} [log_id: $logId]")
        
        // Add log_id header if not present
        val requestBuilder = originalRequest.newBuilder()
        // A caller-supplied log_id is kept unchanged, so the header sent and both log lines carry
        // the same id.
        if (originalRequest.header("log_id") == null) {
            requestBuilder.header("log_id", logId)
        }
        
        // Proceed with request
        val response = chain.proceed(requestBuilder.build())
        
        // Log the response
        Timber.i("<-- Response: ${response.code} ${response.message} for ${originalRequest.url} [log_id: $logId]")
        
        return response
    }
}
