/*
 * Stores chat messages between two user ids in the table message. The read queries UNION both
 * directions of a conversation and return observables that re-emit whenever the message table
 * changes through this wrapper. addMessage inserts one row. updateReaded marks the whole
 * conversation as read and then closes the database.
 */
package info.selvatec.checkup.data.dao

import android.content.ContentValues
import android.content.Context

import com.squareup.sqlbrite.BriteDatabase
import com.squareup.sqlbrite.QueryObservable
import com.squareup.sqlbrite.SqlBrite

import info.selvatec.checkup.data.DbHelper
import info.selvatec.checkup.model.Messages
import info.selvatec.checkup.utils.Consts

import rx.schedulers.Schedulers

class DaoMessages(mContext: Context) {
    var mDbObservable: BriteDatabase? = null

    init {
        mDbObservable = SqlBrite.Builder().build().wrapDatabaseHelper(
                DbHelper(mContext), Schedulers.io())
    }

    /**
     * Get messages
     */
    fun getMessages(mIdUser: Int, mIdUserCurrent: Int, mReaded: Boolean? = null): QueryObservable? {
        val query = StringBuilder()
        query.append("SELECT * " +
                "FROM message WHERE ")
        // Only an explicit false limits the result to unread rows. With null or true, every
        // message in both directions is returned.
        if (mReaded != null && !mReaded) {
            query.append(" isReaded = 0  AND ")
        }
        // For example, users 5 and 9 with false give "fromId = 5 AND toId = 9" with isReaded = 0,
        // united with "toId = 5 AND fromId = 9" plus the same filter.
        query.append(
                " fromId = $mIdUser AND toId = $mIdUserCurrent")
        // UNION drops exact duplicate rows, and with no ORDER BY the row order is not fixed.
        query.append(" UNION SELECT * " +
                "FROM message WHERE toId = $mIdUser AND fromId = $mIdUserCurrent")
        if (mReaded != null && !mReaded) {
            query.append(" AND  isReaded = 0 ")
        }

        return mDbObservable?.createQuery("message", query.toString())
    }

    /**
     * Get only number of messages Unreaded
     */
    fun getUnreadedCount(mIdUser: Int, mIdUserCurrent: Int): QueryObservable? {
        // Returns the unread rows themselves in both directions, not a number, so the count is the
        // number of rows in each emission.
        val query = "SELECT * " +
                "FROM message WHERE isReaded = 0 AND fromId = $mIdUser AND toId = $mIdUserCurrent" +
                " UNION SELECT * FROM message WHERE isReaded = 0 AND toId = $mIdUser AND fromId = $mIdUserCurrent"
        return mDbObservable?.createQuery("message", query)
    }

    /**
     * Save message
     */
    fun addMessage(mMessage: Messages): Long? {
        val values = ContentValues()
        values.put("fromId", mMessage.mFrom)
        values.put("toId", mMessage.mTo)
        values.put("isReaded", mMessage.mIsReaded)
        values.put("message", mMessage.mMessage)

        // The insert notifies the queries on "message", so the observables from getMessages and
        // getUnreadedCount re-emit.
        return mDbObservable?.insert("message", values)
    }

    /**
     * Updated unreaded messages by users
     */
    fun updateReaded(mIdUser: Int, mIdFromUser: Int): Int? {
        val values = ContentValues()
        values.put("isReaded", Consts.MESSAGE_READED)
        // AND binds tighter than OR, so this selects every message in either direction between the
        // two users.
        val selection = "fromId = $mIdUser AND toId = $mIdFromUser OR fromId = $mIdFromUser AND toId = $mIdUser"
        val result = mDbObservable?.update("message", values, selection)
        // The wrapper is closed after the update, and the updated row count is returned.
        mDbObservable?.close()
        return result
    }

}
