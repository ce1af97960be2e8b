/*
 * Declares the Retrofit endpoints that DokiMainClient serves through the bearer-token client. They
 * cover document and PDF uploads, social account linking, feedback, expense reports, update
 * checks, phone and password changes and push token registration. Paths have no leading slash, so
 * they resolve under the base URL. Most use a v1 prefix, but documents, expanse-reports and
 * firebase/tokens do not. Completable methods complete on success with no result, and Observable
 * methods send their request when subscribed. Multipart methods take parts built by
 * DokiMainClient.prepareFilePart and createPartFromString.
 */
package com.jalsatix.doki.network.retrofit

import com.jalsatix.doki.entities.others.ExpenseReportData
import com.jalsatix.doki.entities.others.SocialLinks
import com.jalsatix.doki.entities.others.UpdateResponse
import io.reactivex.Completable
import io.reactivex.Observable
import okhttp3.MultipartBody
import okhttp3.RequestBody
import okhttp3.ResponseBody
import retrofit2.Call
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.Multipart
import retrofit2.http.POST
import retrofit2.http.Part
import retrofit2.http.PartMap
import retrofit2.http.Query

interface DokiMainApi {

    /**
     * Отправка документа на сервер с дополнительными данными в теле
     */
    @Multipart
    @POST("documents")
    fun uploadImage(
        @PartMap additionalParams: @JvmSuppressWildcards Map<String, RequestBody>,
        @Part image: MultipartBody.Part
    ): Observable<ResponseBody>

    /**
     * Синхронная отправка изображения с дополнительными данными
     */
    @Multipart
    @POST("documents")
    fun uploadImageSynchronous(
        @PartMap additionalParams: @JvmSuppressWildcards Map<String, RequestBody>,
        @Part image: MultipartBody.Part
    ): Call<ResponseBody>

    /**
     * Получить ссылки пользователя
     */
    @GET("v1/account/links")
    fun getUserLinks(): Observable<SocialLinks>

    /**
     * Отправка сообщения из раздела обраной связи
     */
    @POST("v1/feedbacks")
    fun sendMessage(@Query("message") message: String): Completable

    /**
     * Sends a single file part to v1/pdf. Nothing here fixes the part name or media type, so both
     * come from how the caller builds the part.
     */
    @Multipart
    @POST("v1/pdf")
    fun uploadPdf(@Part image: MultipartBody.Part): Completable

    //region VK
    /*
     * Привязка вк аккаунта
     */
    @POST("v1/auth/vk/link")
    fun bindVk(@Query("token") token: String): Completable

    /**
     * Отвязка вк аккаунта
     */
    @POST("v1/auth/vk/unlink ")
    fun unbindVk(): Completable
    //endregion VK

    //region Facebook
    /**
     * Привязка фб аккаунта
     */
    @POST("v1/auth/facebook/link")
    fun bindFb(@Query("token") token: String): Completable

    /**
     * Отвязка фб аккаунта
     */
    @POST("v1/auth/facebook/unlink ")
    fun unbindFb(): Completable
    //endregion Facebook

    //region Google
    /**
     * Привязка гугл аккаунта
     */
    @POST("v1/auth/google/link")
    fun bindGoogle(@Query("token") token: String): Completable

    /**
     * Отвязка гугл аккаунта
     */
    @POST("v1/auth/google/unlink ")
    fun unbindGoogle(): Completable
    //endregion Google

    //region Отчет расходов
    /**
     * Отправка отчета по расходам
     */
    @POST("expanse-reports")
    fun sendExpanseReport(@Body reportData: ExpenseReportData): Completable
    //endregion Отчет расходов

    //region Обновления
    /**
     * Получение информации об обновлении
     */
    @GET("v1/update/")
    fun checkUpdate(
        @Query("platform") platform: String,
        @Query("version") version: Int
    ): Observable<UpdateResponse>

    /**
     * Получение версии сервера
     */
    @GET("v1/update/server/version")
    fun getServerVersion(): Observable<String>
    //endregion Обновления

    /**
     * Получаем код для подтверждения телефона
     */
    @GET("v1/account/verify-phone")
    fun verifyPhone(@Query("phoneNumber") phoneNumber: String): Completable

    /**
     * Привязываем телефон конфиремира кодом
     */
    @POST("v1/account/change-phone")
    fun changePhone(
        @Query("phoneNumber") phoneNumber: String,
        @Query("code") code: String
    ): Completable

    /**
     * Изменяем пароль
     */
    @POST("v1/account/change-password")
    fun changePassword(
        @Query("old") oldPass: String,
        @Query("new") newPass: String
    ): Completable

    /**
     * Отправка пуш токена на сервер
     */
    @POST("firebase/tokens")
    fun sendPushToken(@Query("token") token: String): Completable

    /**
     * Отправка документов
     */
    @Multipart
    @POST("documents")
    fun uploadImage(@Part image: MultipartBody.Part): Observable<ResponseBody>
}
