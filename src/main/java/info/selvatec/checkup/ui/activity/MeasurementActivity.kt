/*
 * Hands a blood-pressure measurement off to an external app through an ihealth-layer URI, then
 * receives its answer when that app reopens this activity with a data URI. Before the hand-off,
 * the alarm and assignment extras are saved as JSON in Prefs, because the reopening intent carries
 * only query parameters. On a success status, the first result object is stored through
 * DaoMeasurement against the saved assignment and passed to a fresh SurveyActivity. On a cancel or
 * failure status, a dialog offers to start the hand-off again or to close.
 */
package info.selvatec.checkup.ui.activity

import android.content.ActivityNotFoundException
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import com.google.gson.Gson
import info.selvatec.checkup.R
import info.selvatec.checkup.data.dao.DaoMeasurement
import info.selvatec.checkup.model.Assignments
import info.selvatec.checkup.model.EnumsLayered
import info.selvatec.checkup.model.TaskAlarm
import info.selvatec.checkup.utils.Consts
import info.selvatec.checkup.utils.alert
import me.alexrs.prefs.lib.Prefs
import org.json.JSONArray
import org.json.JSONException

class MeasurementActivity : BaseActivity() {

  /**
   * Query parameters of the returning URI, copied as strings; stays null when the activity opens
   * without data.
   */
  var iHealthResponse: Bundle? = null
  var mAssigment: Assignments? = null
  var taskAlarm: TaskAlarm? = null

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    setContentView(R.layout.activity_measurement)

    if (intent.data != null) {
      iHealthResponse = Bundle()
      // Each parameter is stored under its own name; a status matching none of the three outcomes
      // below shows nothing.
      val parameters = intent.data!!.queryParameterNames.iterator()
      while (parameters.hasNext()) {
        val param = parameters.next()
        iHealthResponse!!.putString(param, intent.data!!.getQueryParameter(param).toString())
      }

      /**
       *  1. ON SUCCESS
       */
      if (iHealthResponse!!.getString("status") == EnumsLayered.LayeredResponse.SUCCESS.toString()) {
        try {
          // Only the first object of the result array is kept; an empty or malformed array throws
          // JSONException, which is just logged, so nothing is saved and no survey starts.
          val result = JSONArray(iHealthResponse!!.getString("result")).getJSONObject(0)
          val mSurveyActivity = Intent(this, SurveyActivity::class.java)
          // The empty-string default marks a key never saved, which skips restoring that value.
          if (Prefs.with(this).getString(Consts.DATA_IS_FROM_ALARM, "").isNotEmpty()) {
            taskAlarm = Gson().fromJson(
                Prefs.with(this).getString(Consts.DATA_IS_FROM_ALARM, ""), TaskAlarm::class.java)
            mSurveyActivity.putExtra(Consts.DATA_IS_FROM_ALARM, taskAlarm)
          }
          if (Prefs.with(this).getString(Consts.DATA_ASSIGNMENT, "").isNotEmpty()) {
            mAssigment = Gson().fromJson(
                Prefs.with(this).getString(Consts.DATA_ASSIGNMENT, ""), Assignments::class.java)
            mSurveyActivity.putExtra(Consts.DATA_ASSIGNMENT, mAssigment)
          }
          // Without a saved assignment there is no survey to fill, so only this screen closes.
          val assignmentId = mAssigment?.id ?: return finish()
          // Any running survey is closed first so the new one, carrying the measurement, replaces
          // it.
          SurveyActivity.instance?.finish()
          DaoMeasurement(this).addMeasurement(result.toString(), assignmentId)
          mSurveyActivity.putExtra(Consts.DATA_MEASUREMENT, result.toString())
          // Prefs are cleared only on success, so a retry after cancel or failure still finds the
          // saved alarm and assignment.
          Prefs.with(this).remove(Consts.DATA_ASSIGNMENT)
          Prefs.with(this).remove(Consts.DATA_IS_FROM_ALARM)
          startActivity(mSurveyActivity)
          finish()
        } catch (e: JSONException) {
          e.printStackTrace()
        }
      } else if (iHealthResponse!!.getString("status") == EnumsLayered.LayeredResponse.CANCEL.toString() || iHealthResponse!!.getString("status") == EnumsLayered.LayeredResponse.CANCELED.toString()) {
        /**
         * 2. IF THE MEASUREMENT WAS CANCELED
         */
        alert(R.string.layered_measure_cancel_title,
            R.string.layered_measure_cancel_content).apply {
          // Accepting launches the external app again through showLayeredMeasurement.
          setPositiveButton(R.string.accept) { dialog, _ ->
            dialog.dismiss()
            showLayeredMeasurement()
          }
          setNegativeButton(R.string.cancel) { dialog, _ ->
            dialog.dismiss()
            finish()
          }
        }.create().show()
      } else if (iHealthResponse!!.getString(
            "status") == EnumsLayered.LayeredResponse.FAILURE.toString()) {
        /**
         * 3. IF THE MEASUREMENT FAILED
         */
        alert(R.string.layered_measure_failure_title,
            R.string.layered_measure_failure_content).apply {
          setPositiveButton(R.string.accept) { dialog, _ ->
            dialog.dismiss()
            showLayeredMeasurement()
          }
          setNegativeButton(R.string.cancel) { dialog, _ ->
            dialog.dismiss()
            finish()
          }
        }.create().show()
      }
    } else {
      showLayeredMeasurement()
    }
  }

  /**
   * Builds the request URI for a BP5 measurement added by device scan, stores the caller's context
   * in Prefs and leaves for the external app.
   */
  fun showLayeredMeasurement() {
    val uriBuilder = Uri.Builder()
    uriBuilder.scheme("ihealth-layer")
    uriBuilder.appendQueryParameter("cmd", EnumsLayered.LayeredAction.ACTION_ADD_MEASURE.toString())
    uriBuilder.appendQueryParameter("deviceModel",
        EnumsLayered.iHealthDeviceType.HEALTHDEVICETYPE_BP5.toString())
    uriBuilder.appendQueryParameter("addType",
        EnumsLayered.LayeredAddType.ACTION_ADD_DEVICE_WITH_SCAN.toString())
    uriBuilder.appendQueryParameter("unit", "2")
    uriBuilder.appendQueryParameter("ver", "100")
    uriBuilder.appendQueryParameter("appId", "YOUR_APP_ID")
    try {

      // SAVE ALARM
      if (intent.hasExtra(Consts.DATA_IS_FROM_ALARM)) {
        taskAlarm = intent.getParcelableExtra(Consts.DATA_IS_FROM_ALARM)
        Prefs.with(this).save(Consts.DATA_IS_FROM_ALARM, Gson().toJson(taskAlarm))
      }

      // SAVE ASSIGNMENT
      if (intent.hasExtra(Consts.DATA_ASSIGNMENT)) {
        mAssigment =
            intent.extras!!.getSerializable(Consts.DATA_ASSIGNMENT) as Assignments
        Prefs.with(this).save(Consts.DATA_ASSIGNMENT, Gson().toJson(mAssigment))
      }

      // OPEN IHEALTH LAYERED
      val actionView = Intent()
      actionView.data = uriBuilder.build()
      actionView.action = "android.intent.action.VIEW"
      startActivity(actionView)
      // The result comes back as a new launch of this activity rather than to this instance.
      finish()
    } catch (e: ActivityNotFoundException) {
      // No app handles the ihealth-layer scheme, so a dialog explains that it is missing and
      // either button closes the screen.
      alert(R.string.layered_not_installed, R.string.layered_not_installed_desc).apply {
        setPositiveButton(R.string.continue_to_survey) { dialog, _ ->
          finish()
          dialog.dismiss()
        }
        setNegativeButton(R.string.cancel) { dialog, _ ->
          dialog.dismiss()
          finish()
        }
      }.create().show()
    }
  }
}
