/*
 * Declares order endpoints whose results and request body are typed as Any, so the converter alone
 * decides their shape.
 */
package com.zenladex.ddot.api.services

import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.Path

/**
 * Retrofit interface for Order endpoints
 */
interface OrderApiService {

    @GET("orders")
    suspend fun getOrders(): List<Any>

    @GET("orders/{id}")
    suspend fun getOrderById(@Path("id") orderId: String): Any

    @POST("orders")
    suspend fun createOrder(@Body order: Any): Any
}
