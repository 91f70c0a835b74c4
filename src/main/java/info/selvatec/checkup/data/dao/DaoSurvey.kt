/*
 * Reads and writes this user's rows in the survey table. The user comes from preferences and a
 * DbHelper is wrapped by SqlBrite on the io scheduler. Writes made through that wrapper make live
 * queries from getSurveys emit again. alreadyAdded is the one method that reads synchronously, on
 * a connection of its own. Each filter is limited to the current user.
 */
package info.selvatec.checkup.data.dao

import android.content.ContentValues
import android.content.Context
import android.database.sqlite.SQLiteOpenHelper

import com.google.gson.Gson
import com.squareup.sqlbrite.QueryObservable
import com.squareup.sqlbrite.SqlBrite

import info.selvatec.checkup.data.DbHelper
import info.selvatec.checkup.model.User
import info.selvatec.checkup.utils.Consts
import info.selvatec.checkup.utils.currentDate

import me.alexrs.prefs.lib.Prefs

import rx.schedulers.Schedulers

class DaoSurvey(mContext: Context) : BaseDao(){

    val mCurrentUser : User?
    var context : Context? = null

    init {
        // With no stored user this stays null. Each filter then renders survey_user_id = null,
        // which SQL never matches, so reads, updates and deletes touch no rows.
        mCurrentUser = Gson().fromJson(Prefs.with(mContext).getString(Consts.PREF_USER_DATA,""), User::class.java)
        context = mContext
        val mDbHelper: SQLiteOpenHelper = DbHelper(mContext)
        mDbObservable = SqlBrite.Builder().build().wrapDatabaseHelper(mDbHelper,Schedulers.io())
    }

    fun addSurvey(mContentValues: ContentValues): Long? {
        mContentValues.put("survey_user_id", mCurrentUser?.user_id)
        return mDbObservable?.insert("survey",mContentValues)
    }

    fun changeState(mState: String, mIdSurvey: Int, mUniqueId: String? = null,mCompleted: Boolean = false): Int? {

        var mContent = ContentValues()
        mContent.put("survey_status", mState)

        // A run id is written only when one is given, so the previous value stays otherwise.
        mUniqueId?.let {
            mContent.put("survey_current_responses", mUniqueId)
        }

        // Only a completing change stamps the completion date.
        if (mCompleted){
            mContent.put("survey_last_completed",currentDate())
        }

        // For example, survey 3 and user 7 give "survey_id = 3 AND survey_user_id = 7". The result
        // is the number of rows changed.
        return mDbObservable?.update("survey", mContent,"survey_id = $mIdSurvey AND " +
                "survey_user_id = ${mCurrentUser?.user_id}")
    }

    fun getSurveys(mIdSurvey : Int = 0): QueryObservable? {

        val mSql = StringBuilder()
        mSql.append("SELECT * FROM survey WHERE ")
                .append("survey_user_id = ${mCurrentUser?.user_id}")

        // Ids of 0 or less drop this filter, so the default lists all of this user's surveys.
        // getSurveys(5) for user 7 adds "AND survey_id = 5".
        if (mIdSurvey > 0){
            mSql.append(" AND survey_id = " + mIdSurvey)
        }
        return mDbObservable?.createQuery("survey", mSql.toString())

    }

    fun alreadyAdded(mIdSurvey: Int, mIdAssignment : Int) : Boolean{
        val mParam = StringBuilder()
        mParam.append("SELECT * FROM survey WHERE ")
                .append("survey_id = ").append(mIdSurvey).append(" AND ")
                .append("assignment_id = ").append(mIdAssignment).append(" AND ")
                .append("survey_user_id = ").append(mCurrentUser?.user_id).append(" LIMIT 1")

        // Uses a new readable connection instead of the observable, so the answer is ready at
        // once. LIMIT 1 keeps the count at 0 or 1.
        val mDb = DbHelper(context).readableDatabase
        val mCursor = mDb.rawQuery(mParam.toString(),null)
        val mCount = mCursor.count
        mCursor.close()
        mDb.close()

        return mCount > 0

    }

    /**
     * Without an assignment id, all of this user's surveys are deleted. With one, only this user's
     * surveys of that assignment.
     */
    fun deleteSurvey(mIdAssignment: Int? = null) : Int?{
        var mWhere = "survey_user_id = ${mCurrentUser?.user_id}"

        if (mIdAssignment != null){
            mWhere += " AND assignment_id = $mIdAssignment"
        }

        // Returns how many rows were deleted.
        val mResult = mDbObservable?.delete("survey", mWhere)
        mDbObservable?.close()

        return mResult
    }

    fun updateSurvey(mIdAssignment: Int, mDataSurvey: String): Int? {
        val mContent = ContentValues()
        mContent.put("survey_data", mDataSurvey)
        // Every survey of this user in the assignment receives the same data.
        val mWhere = "assignment_id = $mIdAssignment AND survey_user_id = ${mCurrentUser?.user_id}"
        val mResult = mDbObservable?.update("survey", mContent, mWhere)

        mDbObservable?.close()

        return mResult
    }


}
