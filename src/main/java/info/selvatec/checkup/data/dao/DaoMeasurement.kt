/*
 * Stores measurement data strings per assignment id in the table measurement. Inserts and deletes
 * go through a SqlBrite wrapper, while getData queries the helper's readable database directly.
 */
package info.selvatec.checkup.data.dao

import android.content.ContentValues
import android.content.Context
import android.database.Cursor

import com.squareup.sqlbrite.SqlBrite

import info.selvatec.checkup.data.DbHelper

import rx.schedulers.Schedulers

class DaoMeasurement(var mContext: Context) : BaseDao() {
    var mDb: DbHelper? = DbHelper(mContext)
    var context: Context? = mContext

    init {
        // mDb is the same helper that getData uses, so both paths share one underlying database.
        mDbObservable = SqlBrite.Builder().build().wrapDatabaseHelper(mDb!!, Schedulers.io())
    }

    /**
     * Save measurement data
     */
    fun addMeasurement(measurementData: String, assigmentId: Int): Long? {
        val measurement = ContentValues()
        measurement.put("measurement_data", measurementData)
        measurement.put("assigment_id", assigmentId)

        return mDbObservable?.insert("measurement", measurement)
    }

    fun getData(assigmentId: Int): Cursor {
        // Returns a raw cursor; the caller owns it and must close it.
        return mDb!!.readableDatabase.rawQuery("SELECT * FROM measurement WHERE assigment_id = $assigmentId", null)
    }

    fun deleteSurvey(assigmentId: Int): Int? {
        val whereClause = "assigment_id = $assigmentId"
        // Returns the number of deleted rows for that assignment, then closes the wrapped
        // database.
        val result = mDbObservable?.delete("measurement", whereClause)
        mDbObservable?.close()
        return result
    }

}
