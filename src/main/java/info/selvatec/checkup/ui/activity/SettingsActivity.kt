/*
 * Hosts the settings screen: the activity sets up the Up button and the title, then places
 * SettingsFragment over the content area. The fragment looks up preferences from R.xml.settings by
 * key. These are a language list that changes the locale and restarts the app, an alert switch
 * mirrored into Prefs, two time entries edited through one TimePickerDialog, and an entry that
 * opens TyCActivity. timeSelected tells showTimeDialog and onTimeSet which time entry was clicked,
 * so the click listener must set it before the dialog opens.
 */
package info.selvatec.checkup.ui.activity

import android.app.TimePickerDialog
import android.content.Intent
import android.os.Bundle
import android.preference.ListPreference
import android.preference.Preference
import android.preference.PreferenceFragment
import android.preference.SwitchPreference
import android.view.MenuItem
import android.widget.TimePicker

import com.crashlytics.android.Crashlytics

import info.selvatec.checkup.R
import info.selvatec.checkup.utils.Consts
import info.selvatec.checkup.utils.LocaleManager

import io.fabric.sdk.android.Fabric

import java.util.Calendar

import me.alexrs.prefs.lib.Prefs

/**
 * Presents the application settings.
 */
class SettingsActivity : AppCompatPreferenceActivity() {


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        Fabric.with(this, Crashlytics())
        setupActionBar()
        // replace swaps out any fragment already in the content area, such as one restored after
        // recreation, for a fresh one.
        fragmentManager.beginTransaction().replace(android.R.id.content, SettingsFragment()).commit()

    }

    /**
     * Sets up the action bar with the Up button and the title.
     */
    private fun setupActionBar() {
        val actionBar = supportActionBar
        // Show the Up button in the action bar.
        actionBar.setDisplayHomeAsUpEnabled(true)
        title = getString(R.string.ajustes)

    }


    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when (item.itemId) {
            android.R.id.home -> {
                finish()
                true
            }
            else -> super.onOptionsItemSelected(item)
        }
    }


    /**
     * Shows the application preferences.
     */

    class SettingsFragment : PreferenceFragment(), TimePickerDialog.OnTimeSetListener {

        /**
         * 1 means the start time and 2 the end time. The click listeners set it before
         * showTimeDialog runs, and any value other than 1 is treated as the end time.
         */
        var timeSelected: Int = 0

        override fun onCreate(savedInstanceState: Bundle?) {
            super.onCreate(savedInstanceState)
            addPreferencesFromResource(R.xml.settings)
            val languagePref = findPreference("pref_language") as ListPreference
            val alertPref = findPreference("alert_restriction") as SwitchPreference
            val startTimePref = findPreference("pref_hora_inicio")
            val endTimePref = findPreference("pref_hora_fin")
            val tycPref = findPreference("pref_tyc")

            tycPref.setOnPreferenceClickListener { showTyC() }

            // The list shows index 0 when the current locale is "es" and index 1 otherwise.
            languagePref.setValueIndex(if (LocaleManager.getLanguage(activity) == "es") 0 else 1)
            // A new value of "1" switches to Spanish and "2" to English; any other value changes
            // nothing. Returning true lets the list keep the choice.
            languagePref.setOnPreferenceChangeListener { preference, o ->
                if (o == "1") {
                    changeLanguage("es")
                }
                if (o == "2") {
                    changeLanguage("en")
                }
                true
            }


            // The switch starts from PREF_ALERT_RESTRICTION, or false when that key is unset, and
            // each change is written back to the same key.
            alertPref.isChecked = Prefs.with(activity).getBoolean(Consts.PREF_ALERT_RESTRICTION, false)
            alertPref.onPreferenceChangeListener = Preference.OnPreferenceChangeListener { preference, o ->
                Prefs.with(activity).save(Consts.PREF_ALERT_RESTRICTION, o as Boolean)
                true
            }

            // Both time entries open the same dialog; the flag set here decides which key
            // onTimeSet writes.
            startTimePref.onPreferenceClickListener = Preference.OnPreferenceClickListener { preference ->
                timeSelected = 1
                showTimeDialog()
                true
            }
            endTimePref.onPreferenceClickListener = Preference.OnPreferenceClickListener { preference ->
                timeSelected = 2
                showTimeDialog()
                true
            }
        }

        private fun showTyC(): Boolean {
            startActivity(Intent(activity, TyCActivity::class.java))
            return true
        }

        /**
         * Opens the picker at the saved time for the selected entry, or at the current time when
         * nothing is saved. Saved text has the form "hour,minute", so "19,5" opens the picker at
         * 19:05.
         */
        private fun showTimeDialog() {
            val timeText = if (timeSelected == 1) {
                Prefs.with(activity).getString(Consts.PREF_ALERT_START_TIME, "")
            } else {
                Prefs.with(activity).getString(Consts.PREF_ALERT_END_TIME, "")
            }


            val mcurrentTime = Calendar.getInstance()
            var hour = mcurrentTime.get(Calendar.HOUR_OF_DAY)
            var minute = mcurrentTime.get(Calendar.MINUTE)

            if (timeText.isNotEmpty()) {
                hour = Integer.parseInt(timeText.split(",")[0].trim())
                minute = Integer.parseInt(timeText.split(",")[1].trim())
            }

            // Passing false selects the 12-hour picker display.
            val mTimePicker = TimePickerDialog(activity, this, hour, minute, false)
            mTimePicker.show()
        }

        /**
         * Stores the 24-hour values without padding: 9:07 becomes "9,7", the format that
         * showTimeDialog parses back.
         */
        override fun onTimeSet(view: TimePicker?, hourOfDay: Int, minute: Int) {
            val comp = hourOfDay.toString() + "," + minute
            if (timeSelected == 1)
                Prefs.with(activity).save(Consts.PREF_ALERT_START_TIME, comp)
            else
                Prefs.with(activity).save(Consts.PREF_ALERT_END_TIME, comp)
        }

        /**
         * Saves the new locale and starts MainActivity in a new, cleared task. System.exit(0) then
         * ends the current process, so the app comes back up through MainActivity.
         */
        private fun changeLanguage(lang: String) {
            LocaleManager.setNewLocale(activity, lang)
            val i = Intent(activity, MainActivity::class.java)
            i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK)
            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            startActivity(i)
            System.exit(0)
        }
    }
}
