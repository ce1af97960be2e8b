/*
 * Declares the Retrofit endpoints for registration, phone or social login, account confirmation,
 * password restore and demo access. Every argument is sent as a URL query parameter, passwords
 * included. Completable calls carry no result and complete on success. Observable<ResponseBody>
 * gives the raw body, and Observable<AuthResponse> is parsed by the client's converter. The two
 * verifyUser overloads share one path: the GET form sends only the phone number, while the POST
 * form also sends a code.
 */
package com.jalsatix.doki.network.retrofit

import com.jalsatix.doki.entities.others.AuthResponse
import io.reactivex.Completable
import io.reactivex.Observable
import okhttp3.ResponseBody
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.Query

interface DokiIntroApi {

    /**
     * Регистрация с паролем
     */
    @POST("v1/account/users")
    fun register(
        @Query("fullName") fullName: String,
        @Query("phoneNumber") phoneNumber: String,
        @Query("email") email: String,
        @Query("password") password: String
    ): Completable

    /**
     * Авторизация по номеру телефона и паролю
     */
    @POST("authenticate")
    fun authByPhone(
        @Query("phoneNumber") phoneNumber: String,
        @Query("password") password: String
    ): Observable<ResponseBody>

    /**
     * Подтверждение аккаунта
     */
    @POST("confirm")
    fun confirmUser(
        @Query("phoneNumber") phoneNumber: String,
        @Query("password") password: String,
        @Query("ConfirmationCode") code: String
    ): Observable<AuthResponse>

    /**
     * Получение кода подтверждения
     */
    @GET("v1/account/verify-user")
    fun verifyUser(@Query("phoneNumber") phoneNumber: String): Completable

    /**
     * Подтверждение аккаунта кодом
     */
    @POST("v1/account/verify-user")
    fun verifyUser(
        @Query("phoneNumber") phoneNumber: String,
        @Query("code") code: String
    ): Completable

    /**
     * Sends the code and the new password together in one request.
     */
    @POST("v1/account/restore-password")
    fun restorePassword(
        @Query("phoneNumber") phoneNumber: String,
        @Query("code") code: String,
        @Query("password") password: String
    ): Completable

    /**
     * Запрос на вход в демо режим
     */
    @POST("v1/account/demo-users")
    fun authDemo(): Observable<AuthResponse>

    /**
     * The Facebook token goes in the token query parameter.
     */
    @POST("v1/auth/facebook/")
    fun authByFb(@Query("token") token: String): Observable<AuthResponse>

    /**
     * Both authByVK overloads post to the same path; this one leaves out the email parameter.
     */
    @POST("v1/auth/vk/")
    fun authByVK(@Query("token") token: String): Observable<AuthResponse>

    @POST("v1/auth/vk/")
    fun authByVK(
        @Query("token") token: String,
        @Query("email") email: String
    ): Observable<AuthResponse>

    /**
     * Unlike the other social login calls, this one sends the token under the googleToken name.
     */
    @POST("v1/auth/google")
    fun authByGoogle(@Query("googleToken") googleToken: String): Observable<AuthResponse>

}
