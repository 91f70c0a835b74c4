/*
 * Keeps this user's survey answers in the response table. It reads the user from preferences and
 * wraps a DbHelper in SqlBrite on the io scheduler, so live queries on the table update after
 * these writes. addResponse stores one row per answer, and updateResponse later rewrites the data
 * of the row it matches.
 */
package info.selvatec.checkup.data.dao

import android.content.ContentValues
import android.content.Context
import android.database.sqlite.SQLiteOpenHelper

import com.google.gson.Gson
import com.squareup.sqlbrite.SqlBrite

import info.selvatec.checkup.data.DbHelper
import info.selvatec.checkup.model.Answer
import info.selvatec.checkup.model.User
import info.selvatec.checkup.utils.Consts

import me.alexrs.prefs.lib.Prefs

import rx.schedulers.Schedulers

class DaoResponses(mContext: Context) : BaseDao(){

    val mCurrentUser : User
    var context : Context? = null

    init {
        // If the stored user JSON parses to null, the not-null assertion makes construction throw.
        mCurrentUser = Gson().fromJson(Prefs.with(mContext).getString(Consts.PREF_USER_DATA,""), User::class.java)!!
        context = mContext
        val mDbHelper: SQLiteOpenHelper = DbHelper(mContext)
        mDbObservable = SqlBrite.Builder().build().wrapDatabaseHelper(mDbHelper, Schedulers.io())
    }

    fun addResponse(mAnswer: Answer) : Long? {
        val mContent = ContentValues()
        mContent.put("user_id", mCurrentUser.user_id)
        mContent.put("question_id", mAnswer.question_id)
        mContent.put("survey_id", mAnswer.survey_id)
        mContent.put("response_data", mAnswer.data_answer)
        mContent.put("question_type", mAnswer.question_type)
        mContent.put("survey_current", mAnswer.current_survey)

        // Returns the new row id, -1 if SQLite rejects the row, or null without a database.
        val mRes = mDbObservable?.insert("response",mContent)
        mDbObservable?.close()

        return mRes
    }

    fun updateResponse(mIdSurvey : Int, mIdQuestion: Int, mData: String, mCurrentResponses : String): Int? {
        val mContent = ContentValues()

        mContent.put("response_data", mData)
        // Matches the row by question, survey and run id, and returns how many rows were
        // rewritten.
        return mDbObservable?.update("response",mContent,"question_id = $mIdQuestion AND survey_current = ? AND survey_id = $mIdSurvey", mCurrentResponses)

    }
}
