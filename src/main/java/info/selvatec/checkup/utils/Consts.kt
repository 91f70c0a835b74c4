package info.selvatec.checkup.utils

/**
 * Constants shared by the whole app. Codes that travel to or from the server (question types,
 * notification types, alarm types and intervals) must keep the server's numbers.
 */
class Consts {
    companion object {
        // Server addresses
        const val URL_API = "http://localhost:8089/api/"
        const val URL_FCM_API = "https://fcm.googleapis.com/fcm/send"
        /**
         * The push server key is not part of the project; it stays empty until one is provided.
         */
        const val FCM_SERVER_KEY = ""

        // Preference keys. The alert keys are the keys of the matching rows in xml/settings.
        const val PREF_USER_TOKEN = "pref_user_token"
        const val PREF_USER_TOKEN_FIREBASE = "pref_user_token_firebase"
        const val PREF_USER_DATA = "pref_user_data"
        const val PREF_NUMBER_OF_LOGINS = "pref_number_of_logins"
        const val PREF_DOCUMENTS_TYPES = "pref_documents_types"
        const val PREF_ALERT_RESTRICTION = "alert_restriction"
        const val PREF_ALERT_START_TIME = "pref_hora_inicio"
        const val PREF_ALERT_END_TIME = "pref_hora_fin"

        // Intent extras (DATA_ASSIGNMENT and DATA_IS_FROM_ALARM are also preference keys)
        const val DATA_ASSIGNMENT = "data_assignment"
        const val DATA_CURRENT_SURVEY_UNIQUE = "data_current_survey_unique"
        const val DATA_DETAIL = "data_detail"
        const val DATA_ENCUESTA = "data_encuesta"
        const val DATA_IS_FROM_ALARM = "data_is_from_alarm"
        const val DATA_IS_FROM_NOTI = "data_is_from_noti"
        const val DATA_MEASUREMENT = "data_measurement"
        const val DATA_PHOTO_URL = "data_photo_url"
        const val DATA_PROFESSIONAL = "data_professional"
        const val DATA_QUESTION = "data_question"
        const val DATA_TASK_ALARM = "data_task_alarm"
        const val SHOW_SURVEYS = "show_surveys"
        const val SHOW_MESSAGES = "show_messages"

        // Local broadcast actions (BROAD_CHAT_KEY and BROAD_NETWORK_CHANGE are also extras)
        const val BROAD_ASSIGMENT_KEY = "info.selvatec.checkup.BROAD_ASSIGNMENT"
        const val BROAD_CHAT_KEY = "info.selvatec.checkup.BROAD_CHAT"
        const val BROAD_NETWORK_CHANGE = "info.selvatec.checkup.BROAD_NETWORK_CHANGE"

        // Question types (question_type_id)
        const val QUESTION_TYPE_TEXT = 1
        const val QUESTION_TYPE_NUMERIC = 2
        const val QUESTION_TYPE_DOUBLE = 3
        const val QUESTION_TYPE_DATE = 4
        const val QUESTION_TYPE_ONLY_ANSWER = 5
        /**
         * Answers are comma-separated option ids.
         */
        const val QUESTION_TYPE_MULTIPLE = 6
        const val QUESTION_TYPE_PHOTO = 7

        // Push notification types (notification_type)
        const val NOTI_TYPE_NEW_ASSIGNMENT = 1
        const val NOTI_TYPE_UPDATE_ASSIGNMENT = 2
        const val NOTI_TYPE_DELETE_ASSIGNMENT = 3
        const val NOTI_TYPE_NEW_MESSAGE = 4

        // Alarm types and the interval units of ALARM_TYPE_INTERVALOS
        const val ALARM_TYPE_INTERVALOS = 1
        const val ALARM_TYPE_DIAS_SEMANA = 2
        const val ALARM_TYPE_DIAS_MES = 3
        const val ALARM_INTERVAL_HOURS = 1
        const val ALARM_INTERVAL_DAYS = 2

        // Local survey states (survey_status column)
        const val LOCAL_STATE_PEND = "pending"
        const val LOCAL_STATE_IN_PROGRESS = "in_progress"

        // Queue states (data_status column) and queued data types (data_type column)
        const val ENQUEUE_NOT_SYNC = "not_synced"
        const val ENQUEUE_SYNC = "synced"
        const val TYPE_SURVEY_DATA = "survey_data"
        const val TYPE_RESULTS_DATA = "results_data"

        // Message read states (isReaded column, 0 = unread)
        const val MESSAGE_NOT_READED = 0
        const val MESSAGE_READED = 1

        /**
         * Notification id of the photo upload progress.
         */
        const val NOTI_CODE_UPLOAD_PHOTO = 9001

        /**
         * Set after a successful send of the answer queue, cleared when the queue is found empty.
         */
        var HAS_SINCRONIZED = false
    }
}
