/*
 * Builds Retrofit service proxies for one base URL, decoding response bodies either with Gson or
 * as Bitmaps. Both public methods start from retrofit(), which makes a fresh OkHttpClient with the
 * C.Timeout values in seconds, the optional token interceptor and the RxJava 3 call adapter. Each
 * method then adds only its converter and builds. Nothing is cached, so every service gets its own
 * client and connection pool.
 */
package com.pelrafen.axxon_face.api

import android.graphics.Bitmap
import android.graphics.BitmapFactory

import com.google.gson.GsonBuilder
import com.pelrafen.axxon_face.misc.C

import okhttp3.Dispatcher
import okhttp3.HttpUrl
import okhttp3.OkHttpClient
import okhttp3.ResponseBody

import retrofit2.Converter
import retrofit2.Retrofit
import retrofit2.adapter.rxjava3.RxJava3CallAdapterFactory
import retrofit2.converter.gson.GsonConverterFactory

import java.io.IOException
import java.lang.reflect.Type
import java.util.concurrent.ExecutorService
import java.util.concurrent.TimeUnit

/**
 * Builds Retrofit services over OkHttp whose calls run on the given executor. A non-empty token is
 * sent as the Authorization header of every request.
 */
class ApiServiceFactory {

    fun <T> createJsonService(service: Class<T>, executor: ExecutorService, baseUrl: HttpUrl, token: String): T =
        retrofit(executor, baseUrl, token)
            .addConverterFactory(GsonConverterFactory.create(GsonBuilder().excludeFieldsWithoutExposeAnnotation().create()))
            .build()
            .create(service)

    /**
     * Response bodies are decoded as a Bitmap; a body that is not an image fails the call.
     */
    fun <T> createImageService(service: Class<T>, executor: ExecutorService, baseUrl: HttpUrl, token: String): T =
        retrofit(executor, baseUrl, token)
            .addConverterFactory(object : Converter.Factory() {
                // The converter is handed out for every response type, so each method of an image
                // service reads its body as a Bitmap. use closes the body even when decoding
                // fails.
                override fun responseBodyConverter(type: Type, annotations: Array<out Annotation>, retrofit: Retrofit) =
                    Converter<ResponseBody, Bitmap> { body ->
                        body.use { BitmapFactory.decodeStream(it.byteStream()) } ?: throw IOException("not an image")
                    }
            })
            .build()
            .create(service)

    private fun retrofit(executor: ExecutorService, baseUrl: HttpUrl, token: String): Retrofit.Builder {
        val http = OkHttpClient.Builder()
            .dispatcher(Dispatcher(executor))
            .connectTimeout(C.Timeout.connect.toLong(), TimeUnit.SECONDS)
            .readTimeout(C.Timeout.read.toLong(), TimeUnit.SECONDS)
            .writeTimeout(C.Timeout.write.toLong(), TimeUnit.SECONDS)
        if (token.isNotEmpty()) {
            // header() replaces any Authorization already on the request, and the token goes out
            // exactly as given, so a scheme prefix must be part of it.
            http.addInterceptor { it.proceed(it.request().newBuilder().header("Authorization", token).build()) }
        }
        return Retrofit.Builder()
            .baseUrl(baseUrl)
            .client(http.build())
            .addCallAdapterFactory(RxJava3CallAdapterFactory.create())
    }
}
