/*
 * Holds a SqlBrite database that subclasses assign and callers close.
 */
package info.selvatec.checkup.data.dao

import com.squareup.sqlbrite.BriteDatabase

open class BaseDao {
    open var mDbObservable: BriteDatabase? = null

    fun closeDb() {
        mDbObservable?.close()
    }
}
