package info.selvatec.checkup.model

/**
 * Holds three strings; id starts at 0 and is mutable.
 */
class EnqueueData (val mData : String, val mType: String, val mStatus: String) {
    var id = 0
}
