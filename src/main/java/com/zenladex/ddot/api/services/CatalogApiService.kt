/*
 * Exposes three catalog GETs typed as Any, so the converter alone decides each result's runtime
 * shape and callers must inspect it.
 */
package com.zenladex.ddot.api.services

import retrofit2.http.GET
import retrofit2.http.Path
import retrofit2.http.Query

interface CatalogApiService {
    @GET("categories")
    suspend fun getCategories(): Any

    @GET("products")
    suspend fun getProducts(@Query("page") page: Int = 1): Any

    @GET("products/{id}")
    suspend fun getProductById(@Path("id") productId: String): Any
}
