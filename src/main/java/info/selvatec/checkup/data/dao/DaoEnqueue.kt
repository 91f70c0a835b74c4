/*
 * Keeps a per-user queue of outgoing data in the table data_enqueue. The current user is read once
 * from preferences JSON at construction, and each query is limited to that user's id.
 * addDataToEnqueue inserts a row with a status. getDataEnqueue observes rows by status.
 * updateDataEnqueue changes a row's status and notifies those observers. getDataByIdentifier reads
 * one payload synchronously through its own helper.
 */
package info.selvatec.checkup.data.dao

import android.content.ContentValues
import android.content.Context

import com.google.gson.Gson
import com.squareup.sqlbrite.QueryObservable
import com.squareup.sqlbrite.SqlBrite

import info.selvatec.checkup.data.DbHelper
import info.selvatec.checkup.model.EnqueueData
import info.selvatec.checkup.model.User
import info.selvatec.checkup.utils.Consts

import me.alexrs.prefs.lib.Prefs

import rx.schedulers.Schedulers

class DaoEnqueue(var mContext: Context) : BaseDao() {

    /**
     * The user is fixed when the object is built, so a login change later needs a new DaoEnqueue.
     */
    val mCurrentUser: User? = Gson().fromJson<User>(Prefs.with(mContext).getString(Consts.PREF_USER_DATA, ""), User::class.java)
    var context: Context? = mContext

    init {
        // The helper is wrapped so that query observables run and re-emit on the io scheduler.
        mDbObservable = SqlBrite.Builder().build().wrapDatabaseHelper(DbHelper(mContext), Schedulers.io())
    }

    /**
     * Save data to enqueue
     */
    fun addDataToEnqueue(mEnqueue: EnqueueData, mIdentifier: String): Long? {
        // The row stores the payload, its type, its status, the caller's identifier and the
        // current user's id.
        val values = ContentValues()
        values.put("data_", mEnqueue.mData)
        values.put("data_type", mEnqueue.mType)
        values.put("data_status", mEnqueue.mStatus)
        values.put("data_identifier", mIdentifier)
        values.put("data_user_id", mCurrentUser?.user_id)

        // Returns the new row id, or -1 if SQLite rejects the insert. The insert also notifies
        // every query on "data_enqueue".
        return mDbObservable?.insert("data_enqueue", values)
    }

    /**
     * Get data by status
     * @param mStatus String
     * @return QueryObservable
     * @see QueryObservable
     */
    fun getDataEnqueue(mStatus: String = Consts.ENQUEUE_NOT_SYNC): QueryObservable? {
        // The status is passed as a bound argument. With the default ENQUEUE_NOT_SYNC the query
        // returns rows not yet synced, and it re-emits on every change made through this wrapper.
        return mDbObservable?.createQuery("data_enqueue", "SELECT * " +
                "FROM data_enqueue WHERE data_user_id = ${mCurrentUser?.user_id} AND data_status = ?", mStatus)
    }

    /**
     * Get data by identifier
     * @param mIdentifier String
     * @return String
     */
    fun getDataByIdentifier(mIdentifier: String): String {
        // Opens a separate helper, reads synchronously, and closes both the cursor and the helper
        // before returning. Returns "" when no row matches.
        val mDb = DbHelper(context)
        var data = ""
        val cursor = mDb.readableDatabase.rawQuery("SELECT * " +
                "FROM data_enqueue WHERE data_user_id = ${mCurrentUser?.user_id} AND data_identifier = ? LIMIT 1", arrayOf(mIdentifier))
        if (cursor.moveToFirst()) {
            // Only the data_ column of the single matched row is returned.
            data = cursor.getString(cursor.getColumnIndex("data_"))
        }
        cursor.close()
        mDb.close()
        return data
    }

    /**
     * Update data enqueue by id
     * @param mId Integer
     * @param mStatus String
     */
    fun updateDataEnqueue(mId: Int, mStatus: String = Consts.ENQUEUE_SYNC) {
        // The UPDATE runs at once and notifies the queries on "data_enqueue".
        mDbObservable?.executeAndTrigger("data_enqueue", "UPDATE data_enqueue SET data_status = ? WHERE data_user_id = ${mCurrentUser?.user_id} AND _id = $mId", mStatus)
    }

}
