package info.selvatec.checkup.model

/**
 * Values exchanged with the blood-pressure measuring app through its URI; each travels as its
 * name (toString()).
 */
class EnumsLayered {
    /** The "status" the measuring app returns. */
    enum class LayeredResponse { SUCCESS, CANCEL, CANCELED, FAILURE }

    /** The "cmd" sent to the measuring app. */
    enum class LayeredAction { ACTION_ADD_MEASURE }

    /** The "deviceModel" sent to the measuring app. */
    enum class iHealthDeviceType { HEALTHDEVICETYPE_BP5 }

    /** The "addType" sent to the measuring app. */
    enum class LayeredAddType { ACTION_ADD_DEVICE_WITH_SCAN }
}
