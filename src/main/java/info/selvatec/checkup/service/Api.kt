/*
 * Declares the backend's HTTP endpoints for Retrofit, which generates the implementation, with
 * paths relative to the base URL of the Retrofit instance. Each call returns an RxJava Observable,
 * so the request goes out only on subscribe, and the result or error arrives through it. The
 * session calls are login, token refresh, logout and password change or reset. The assignment
 * calls fetch surveys, send answers and photos and get results, and the profile calls update
 * contact data, photo and tyc. Calls typed as ResponseBody leave parsing to the caller.
 */
package info.selvatec.checkup.service

import com.google.firebase.iid.FirebaseInstanceId

import info.selvatec.checkup.model.ResponseAssignments
import info.selvatec.checkup.model.ResponseId
import info.selvatec.checkup.model.ResponseLogin
import info.selvatec.checkup.model.ResponsePhotoUpload
import info.selvatec.checkup.model.ResponseProf
import info.selvatec.checkup.model.ResponseRequest
import info.selvatec.checkup.model.ResponseSurveyResults
import info.selvatec.checkup.model.ResponseTokens
import info.selvatec.checkup.model.SurveyAnswerRequest

import io.reactivex.Observable

import okhttp3.MultipartBody
import okhttp3.ResponseBody

import retrofit2.http.Body
import retrofit2.http.Field
import retrofit2.http.FormUrlEncoded
import retrofit2.http.GET
import retrofit2.http.Headers
import retrofit2.http.Multipart
import retrofit2.http.POST
import retrofit2.http.Part
import retrofit2.http.Path

interface Api {
	/**
	 * If callers omit the last two fields, Kotlin fills device_token_fcm with the current Firebase
	 * token, which may be null, and platform with 1.
	 */
	@FormUrlEncoded
	@POST("authenticate/login")
	fun loginUser(@Field("identification_type") identification_type: Int,
				  @Field("identification_number") identification_number: String,
				  @Field("password") password: String,
				  @Field("device_uid") device_uid: String,
				  @Field("device_token_fcm") device_token_fcm: String? = FirebaseInstanceId.getInstance().token,
				  @Field("platform") platform: Int = 1): Observable<ResponseLogin>
	
	/**
	 * Returns the raw body, so the caller reads any new token from it.
	 */
	@GET("authenticate/refresh/token")
	fun refreshToken(): Observable<ResponseBody>

	@FormUrlEncoded
	@POST("authenticate/logout")
	fun logOut(@Field("device_uid") device_uid: String): Observable<ResponseBody>

	@FormUrlEncoded
	@POST("authenticate/password/update")
	fun changePassword(@Field("password_old") password_old: String, @Field("password_new") password_new: String): Observable<ResponseBody>
	
	@FormUrlEncoded
	@POST("authenticate/reset/password")
	fun restorePassword(@Field("identification_type") identification_type: Int, @Field("identification_number") identification_number: String): Observable<ResponseRequest>
	
	//List assignments to fill
	@GET("assignments/")
	fun getAssignments(): Observable<ResponseAssignments>
	
	@GET("assignments/{id}")
	fun getAssignment(@Path("id") id: Int): Observable<ResponseBody>
	
	/**
	 * The request object is serialized to JSON by the Retrofit converter.
	 */
	@Headers("Content-Type: application/json")
	@POST("assignments/answers")
	fun sendSurveyAnswers(@Body mData: SurveyAnswerRequest): Observable<ResponseRequest>
	
	//photo upload process on multiple fields
	@Multipart
	@POST("assignments/photo")
	fun uploadPhotoAnswer(@Part photos: ArrayList<MultipartBody.Part>): Observable<ResponseBody>
	
	@FormUrlEncoded
	@POST("assignments/results")
	fun getAssigmentResults(@Field("answer_id") answer_id: Int?, @Field("assignment_id") assignment_id: Int?): Observable<ResponseSurveyResults>
	
	@Multipart
	@POST("profile/update/photo")
	fun updateProfilePhoto(@Part mFoto: MultipartBody.Part): Observable<ResponsePhotoUpload>
	
	@GET("identificationTypes")
	fun getIdentificationTypes(): Observable<ResponseId>
	/**
	 * Uses the same ResponseId type as getIdentificationTypes.
	 */
	@GET("termsAndConditions")
	fun getTermsAndConditions(): Observable<ResponseId>
	
	/**
	 * The value is sent under the form field name "TyCActivity".
	 */
	@FormUrlEncoded
	@POST("profile/update_tyc")
	fun updateTyC(@Field("TyCActivity") tyc: Int): Observable<ResponseRequest>
	
	@FormUrlEncoded
	@POST("profile/update")
	fun updateProfile(@Field("phone") phone: String, @Field("mobile") mobile: String, @Field("email") email: String): Observable<ResponseRequest>
	
	@GET("professionals")
	fun getProfessionals(): Observable<ResponseProf>
	
	@FormUrlEncoded
	@POST("get_tokens")
	fun getTokens(@Field("userId") user_id: String): Observable<ResponseTokens>
	
	/**
	 * Every field, including created, is sent as a plain string.
	 */
	@FormUrlEncoded
	@POST("send_notification")
	fun sendNotification(@Field("prof_id") prof_id: String, @Field("pat_ent_prof") pat_ent_prof: String,
						 @Field("title") title: String, @Field("message") message: String,
						 @Field("created") created: String): Observable<ResponseRequest>
}
