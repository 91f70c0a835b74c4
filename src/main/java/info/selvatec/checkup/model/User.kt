/*
 * Holds one user's identity, contact and profile data with defaults for every field; phone,
 * mobile, photo, email and tyc are var, matching the profile, photo and tyc update calls in Api.
 */
package info.selvatec.checkup.model

class User (
		val user_id: Int = 0,
		val user_profile_id: Int = 0,
		val identification_type_id: Int = 0,
		val tag: String = "",
		val identification_type_name: String = "",
		val identification_number: String = "",
		val first_name: String = "",
		val middle_name: String = "",
		val last_name: String = "",
		val maiden_name: String = "",
		var phone: String = "",
		var mobile: String = "",
		val birth_date: String = "",
		val city: String = "",
		val address: String = "",
		val gender_id: Int = 0,
		val gender_name: String = "",
		var photo: String = "",
		var email: String = "",
		val password: String = "",
		var tyc: Int = 0
)
