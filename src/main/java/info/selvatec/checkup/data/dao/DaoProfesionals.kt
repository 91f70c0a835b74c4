package info.selvatec.checkup.data.dao

import android.content.Context
import android.database.sqlite.SQLiteOpenHelper

import com.google.gson.Gson
import com.squareup.sqlbrite.QueryObservable
import com.squareup.sqlbrite.SqlBrite

import info.selvatec.checkup.data.DbHelper
import info.selvatec.checkup.model.Professionals
import info.selvatec.checkup.model.User
import info.selvatec.checkup.utils.Consts

import me.alexrs.prefs.lib.Prefs

import rx.schedulers.Schedulers

/**
 * Every row this class inserts or reads is scoped to the user id stored in preferences when the
 * object is built.
 */
class DaoProfesionals(mContext: Context) : BaseDao() {

    val mCurrentUser : User

    init {
        // The !! throws at construction if the stored user JSON yields null, so user data must be
        // saved before this DAO is created.
        mCurrentUser = Gson().fromJson(Prefs.with(mContext).getString(Consts.PREF_USER_DATA,""), User::class.java)!!
        val mDbHelper: SQLiteOpenHelper = DbHelper(mContext)
        mDbObservable = SqlBrite.Builder().build().wrapDatabaseHelper(mDbHelper, Schedulers.io())
    }

    fun addProfesional(mProfesionals: Professionals){

        // Only the query's first result is taken, so the subscription ends with it. Another DAO may
        // store the pair between this query and the insert, so the insert checks again in the same
        // statement: a user and professional pair is stored at most once.
        mDbObservable?.createQuery("profesional","SELECT * FROM profesional WHERE profesional_user_id = ${mCurrentUser.user_id} AND profesional_id = ${mProfesionals.patient_entity_professional_id}")
                ?.first()?.subscribe {
            val mCursor = it.run()

            if (!mCursor!!.moveToFirst()){
              // Not exists
              mDbObservable?.executeAndTrigger("profesional", "INSERT INTO profesional (profesional_user_id, profesional_id, profesional_data) " +
                      "SELECT ?, ?, ? WHERE NOT EXISTS (SELECT 1 FROM profesional WHERE profesional_user_id = ? AND profesional_id = ?)",
                      mCurrentUser.user_id, mProfesionals.patient_entity_professional_id, Gson().toJson(mProfesionals),
                      mCurrentUser.user_id, mProfesionals.patient_entity_professional_id)
                }
            mCursor.close()
            }

    }

    /**
     * A null id returns all of this user's professionals, and an id narrows it to one. The
     * observable re-emits whenever "profesional" changes.
     */
    fun getProfesionals(mIdProfessional : Int? = null): QueryObservable? {

        val mQuery = StringBuilder()
        mQuery.append("SELECT * FROM profesional WHERE profesional_user_id = ${mCurrentUser.user_id}")

        if (mIdProfessional != null){
            mQuery.append(" AND profesional_id = $mIdProfessional")
        }

        return mDbObservable?.createQuery("profesional",mQuery.toString())
    }
}
