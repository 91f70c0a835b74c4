/*
 * Shows one survey question as a stepper page, builds the input widget that matches the question's
 * type, and keeps the user's current answer as a single string in mDataAnswer. Each widget
 * callback (text watcher, list clicks, date changes, photo results) overwrites that string. The
 * stepper's next and complete buttons hand it to onResponseListener, and verifyStep rejects it
 * while empty. When the step is selected, an earlier answer fetched from the listener by position
 * is written back into the widgets. The arguments must carry the question and "pos" before
 * onCreateView, and the widgets built in onViewCreated must exist before onSelected and the
 * setters look them up.
 */
package info.selvatec.checkup.ui.fragment

import android.Manifest
import android.app.Activity
import android.app.ProgressDialog
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import android.speech.tts.TextToSpeech
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.DatePicker
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.RadioButton
import android.widget.RadioGroup
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AlertDialog
import androidx.core.app.ActivityCompat
import androidx.fragment.app.Fragment

import com.google.android.material.textfield.TextInputLayout
import com.squareup.picasso.Picasso
import com.stepstone.stepper.BlockingStep
import com.stepstone.stepper.Step
import com.stepstone.stepper.StepperLayout
import com.stepstone.stepper.VerificationError

import info.selvatec.checkup.R
import info.selvatec.checkup.model.Questions
import info.selvatec.checkup.ui.activity.survey.ResponseListener
import info.selvatec.checkup.ui.view.CustomView
import info.selvatec.checkup.ui.view.SurveyQuestionView
import info.selvatec.checkup.utils.Consts
import info.selvatec.checkup.utils.ListViewUtils
import info.selvatec.checkup.utils.getImageSelected
import info.selvatec.checkup.utils.sanitizeInput
import info.selvatec.checkup.utils.showProgressDialog
import info.selvatec.checkup.utils.takePic

import java.io.File
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale

import timber.log.Timber

/**
 * Implements every widget listener itself, so each callback lands on this instance and writes the
 * same answer field.
 */
class StepFragment : Fragment(), Step, TextWatcher,
        RadioGroup.OnCheckedChangeListener, BlockingStep, DatePicker.OnDateChangedListener,
        SurveyQuestionView, View.OnClickListener, AdapterView.OnItemClickListener {

    /**
     * Read from the arguments in onCreateView; its question_type_id picks the widget, the restore
     * path in onSelected and the extra check in verifyStep.
     */
    private var mQuestion: Questions? = null
    /**
     * Created in onViewCreated and shut down in onDestroyView, so each new view gets its own
     * engine.
     */
    lateinit var mTTS: TextToSpeech

    /**
     * Position of this step taken from the "pos" argument, used as the key when asking the
     * listener for an earlier answer.
     */
    private var questionPositionIndex = 0

    var onResponseListener: ResponseListener? = null
    /**
     * Answer encoded by type: raw text, comma-joined option ids, "first,second" for the double
     * type, yyyy-MM-dd for dates, or an absolute file path for photos; empty means unanswered.
     */
    private var mDataAnswer = ""
    /**
     * Set only for the single and multiple choice types when options exist, and stays null
     * otherwise.
     */
    private var mListViewCheckBoxes: ListView? = null
    /**
     * Set only for the date type; setDateAnswer reaches it through a safe call.
     */
    private var datePicker: DatePicker? = null

    // Photo variables.
    private val PHOTO_SELECT = 8805
    private val REQUEST_IMAGE_CAPTURE = 9000
    /**
     * Path returned by takePic, kept so the camera result can be turned into the answer, because
     * that branch never reads the result intent.
     */
    private var mPhotoPath = ""

    // Dialogs
    private var mDialog: ProgressDialog? = null


    /**
     * Scratch list cleared and refilled on each validateDoubleType call.
     */
    private val mListMultiple = ArrayList<String>()

    override fun onBackClicked(callback: StepperLayout.OnBackClickedCallback) {
        // Only informs the listener; the callback is not invoked here, so moving back is left to
        // the listener.
        onResponseListener?.onPreviousQuestionPressed()
    }

    override fun onCompleteClicked(callback: StepperLayout.OnCompleteClickedCallback) {
        // Hands the current answer, in its type's encoding, to the listener.
        onResponseListener?.onResponse(mDataAnswer)
    }

    override fun onNextClicked(callback: StepperLayout.OnNextClickedCallback) {
        onResponseListener?.onResponse(mDataAnswer)
    }

    override fun showLoading(mMessage: Int) {
        // Throws if the fragment is not attached, because of the non-null assertion on activity.
        mDialog = activity!!.showProgressDialog(mMessage)
    }

    override fun hideLoading(mError: Boolean, mMessage: String?) {
        mDialog?.dismiss()
        if (mError) {
            Toast.makeText(activity, mMessage, Toast.LENGTH_SHORT).show()
        }
    }

    override fun onCreateView(
            inflater: LayoutInflater, container: ViewGroup?,
            savedInstanceState: Bundle?
    ): View? {
        // The cast throws if the argument is missing or is not a Questions.
        mQuestion = arguments!!.getSerializable(Consts.DATA_QUESTION) as Questions
        questionPositionIndex = arguments!!.getInt("pos")
        return inflater.inflate(R.layout.base_encuesta_question, container, false)
    }

    override fun verifyStep(): VerificationError? {
        // The double type writes its answer only here, so this must run before the empty check; if
        // either field is blank, mDataAnswer keeps its previous value.
        if (mQuestion?.question_type_id == Consts.QUESTION_TYPE_DOUBLE) {
            validateDoubleType()
        }
        if (mDataAnswer.isEmpty()) {
            return VerificationError(context!!.getString(R.string.error_no_answer))
        }
        return null
    }

    override fun onSelected() {
        // With no listener this is null, and the isNullOrEmpty check skips the restore.
        val response = onResponseListener?.onQuestionAlreadyResponded(questionPositionIndex)
        if (!response.isNullOrEmpty()) {
            mDataAnswer = response
            when (mQuestion?.question_type_id) {
                Consts.QUESTION_TYPE_TEXT -> {
                    setInputAnswer(response)
                }
                Consts.QUESTION_TYPE_NUMERIC -> {
                    setInputAnswer(response)
                }
                Consts.QUESTION_TYPE_PHOTO -> {
                    setPhotoAnswer(response)
                }
                Consts.QUESTION_TYPE_DOUBLE -> {
                    try {
                        // A stored "12,34" fills the fields with "12" and "34"; a value without a
                        // comma throws, is caught and logged, and leaves the fields blank while
                        // mDataAnswer still holds the value.
                        response.split(",").apply {
                            setDoubleAnswer(this[0], this[1])
                        }
                    } catch (ex: Exception) {
                        Timber.e(ex, ex.message)
                    }
                }
                Consts.QUESTION_TYPE_MULTIPLE -> {
                    setListAnswer(response)
                }
                Consts.QUESTION_TYPE_ONLY_ANSWER -> {
                    setListAnswer(response)
                }
                Consts.QUESTION_TYPE_DATE -> {
                    setDateAnswer(response)
                }
            }
        }
    }

    override fun onError(error: VerificationError) {
        Toast.makeText(context, error.errorMessage, Toast.LENGTH_SHORT).show()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        requireView().findViewById<TextView>(R.id.mTxtPregunta).text = mQuestion?.name
        requireView().findViewById<TextView>(R.id.mTxtPreguntaDesc).text = mQuestion?.description
        // The engine starts asynchronously; the language is set only once it reports a status
        // other than ERROR.
        mTTS = TextToSpeech(context, TextToSpeech.OnInitListener { initStatus ->
            when (initStatus) {
                TextToSpeech.ERROR -> {
                    Timber.e("No se puede inicializar el TTS")
                    Toast.makeText(context, "Error inicializando TTS", Toast.LENGTH_LONG).show()
                }
                else -> {
                    mTTS.language = Locale.getDefault()
                }
            }
        })

        requireView().findViewById<ImageButton>(R.id.mImgButtonSpeak).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                val value = mQuestion?.name
                if (value != "") {
                    mTTS.speak(value, TextToSpeech.QUEUE_FLUSH, null)
                }
            }
        })
        // Must run after the question text is set and the view exists, because it adds its widget
        // to mLinearBase.
        createTypeView()
    }

    /**
     * The speech engine made with the view is shut down with it; a new view makes a new one.
     */
    override fun onDestroyView() {
        mTTS.shutdown()
        super.onDestroyView()
    }

    /**
     * Builds the widget for the question type and adds it to mLinearBase; a type that no branch
     * matches gets no input.
     */
    private fun createTypeView() {
        when (mQuestion?.question_type_id) {
            Consts.QUESTION_TYPE_TEXT -> {
                val input = CustomView(context!!).createInput(
                        android.text.InputType.TYPE_CLASS_TEXT
                )
                // The layout is tagged with the question id so setInputAnswer can find it later
                // with findViewWithTag.
                input.tag = mQuestion?.id
                input.editText?.addTextChangedListener(this)
                input.editText?.tag = mQuestion?.id
                requireView().findViewById<LinearLayout>(R.id.mLinearBase).addView(input)
            }
            Consts.QUESTION_TYPE_ONLY_ANSWER -> {
                // Without options no list is added and mListViewCheckBoxes stays null.
                if (mQuestion?.options != null) {
                    val view = activity!!.layoutInflater.inflate(
                            R.layout.question_listview, null
                    )
                    mListViewCheckBoxes = view.findViewById(R.id.mListView)

                    val adapter = ArrayAdapter<Questions.Questions_Options>(
                            activity, android.R.layout.simple_list_item_single_choice,
                            mQuestion?.options
                    )
                    mListViewCheckBoxes!!.adapter = adapter
                    mListViewCheckBoxes!!.choiceMode = ListView.CHOICE_MODE_SINGLE
                    mListViewCheckBoxes!!.onItemClickListener = this
                    requireView().findViewById<LinearLayout>(R.id.mLinearBase).addView(view)
                }
            }
            Consts.QUESTION_TYPE_MULTIPLE -> {
                if (mQuestion?.options != null) {
                    val view = activity!!.layoutInflater.inflate(
                            R.layout.question_listview, null
                    )
                    mListViewCheckBoxes = view.findViewById(R.id.mListView)

                    val adapter = ArrayAdapter<Questions.Questions_Options>(
                            activity, android.R.layout.simple_list_item_multiple_choice,
                            mQuestion?.options
                    )
                    mListViewCheckBoxes!!.adapter = adapter
                    mListViewCheckBoxes!!.choiceMode = ListView.CHOICE_MODE_MULTIPLE
                    mListViewCheckBoxes!!.onItemClickListener = this
                    requireView().findViewById<LinearLayout>(R.id.mLinearBase).addView(view)
                }
            }
            Consts.QUESTION_TYPE_NUMERIC -> {
                val inputEditText = CustomView(context!!).createInput(
                        android.text.InputType.TYPE_CLASS_NUMBER or android.text.InputType.TYPE_NUMBER_FLAG_DECIMAL
                )
                inputEditText.tag = mQuestion?.id
                inputEditText.editText?.addTextChangedListener(this)
                inputEditText.editText?.tag = mQuestion?.id
                requireView().findViewById<LinearLayout>(R.id.mLinearBase).addView(inputEditText)
            }
            Consts.QUESTION_TYPE_DOUBLE -> {
                val view = activity!!.layoutInflater.inflate(
                        R.layout.question_double, null
                )
                requireView().findViewById<LinearLayout>(R.id.mLinearBase).addView(view)
            }
            Consts.QUESTION_TYPE_DATE -> {
                val picker = CustomView(context!!)
                datePicker = picker.createDateInput(this)
                // The date question starts answered with the picker's initial date, so verifyStep
                // passes even if the user never changes it.
                mDataAnswer = getFullDate(datePicker!!)
                requireView().findViewById<LinearLayout>(R.id.mLinearBase).addView(datePicker)
            }
            Consts.QUESTION_TYPE_PHOTO -> {
                val view = activity!!.layoutInflater.inflate(
                        R.layout.question_photo, null
                )
                val button = view.findViewById<Button>(R.id.mBtnTakePic)
                button.setOnClickListener(this)
                requireView().findViewById<LinearLayout>(R.id.mLinearBase).addView(view)
            }
        }
    }

    override fun onItemClick(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
        // Maps checked positions to option ids: checking positions 0 and 2 of options with ids 5,
        // 7, 9 gives "5,9"; nothing checked gives "".
        val response = ListViewUtils().getCheckedPositions(mListViewCheckBoxes).map {
            mQuestion?.options?.get(it)?.id.toString()
        }
        mDataAnswer = if (response.isNotEmpty()) {
            response.joinToString(",")
        } else ""
    }

    override fun onCheckedChanged(group: RadioGroup?, checkedId: Int) {
        val button = group?.findViewById<RadioButton>(checkedId)
        // The answer is the tag of the checked radio button.
        mDataAnswer = if (button!!.isChecked) {
            button.tag.toString()
        } else ""
    }

    override fun afterTextChanged(s: Editable?) {

    }

    override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
    }

    override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
        // Clearing the field empties the answer, so verifyStep blocks the step again.
        mDataAnswer = if (s!!.isEmpty()) ""
        else s.toString()
    }

    override fun onDateChanged(datePicker: DatePicker, y: Int, m: Int, d: Int) {
        mDataAnswer = getFullDate(datePicker)
    }

    override fun onClick(v: View?) {
        launchRequestPhoto()
    }

    private fun launchRequestPhoto() {
        // On API 23 and above, the first missing permission triggers one request for all three;
        // the choice dialog is shown without waiting for the user's reply.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // Asignación de permisos.
            for (permission in arrayOf(
                    Manifest.permission.WRITE_EXTERNAL_STORAGE,
                    Manifest.permission.CAMERA,
                    Manifest.permission.READ_EXTERNAL_STORAGE
            )) {
                if (ActivityCompat.checkSelfPermission(activity!!, permission)
                        == PackageManager.PERMISSION_DENIED
                ) {
                    ActivityCompat.requestPermissions(
                            activity!!, arrayOf(
                            Manifest.permission.WRITE_EXTERNAL_STORAGE,
                            Manifest.permission.CAMERA,
                            Manifest.permission.READ_EXTERNAL_STORAGE
                    ), 17
                    )
                    break
                }

            }
        }
        // Presentación del dialogo de acción.
        AlertDialog.Builder(activity!!)
                .setTitle(R.string.title_choose)
                .setItems(R.array.photo_method) { dialogInterface, i ->
                    if (i == 0) {
                        // Item 0 opens the gallery picker and item 1 the camera; this order must
                        // match R.array.photo_method.
                        try {
                            Intent(Intent.ACTION_PICK).run {
                                type = "image/*"
                                startActivityForResult(this, PHOTO_SELECT)
                            }
                        } catch (ex: Exception) {
                            ex.printStackTrace()
                        }
                    } else if (i == 1) {
                        try {
                            // takePic starts the capture with this request code and returns the
                            // path the photo is written to.
                            mPhotoPath = takePic(
                                    REQUEST_IMAGE_CAPTURE
                            )
                        } catch (ex: Exception) {
                            ex.printStackTrace()
                        }
                    }
                }.create().show()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        when (requestCode) {
            PHOTO_SELECT -> {
                if (resultCode == Activity.RESULT_OK) {
                    // Resolves the picked image to a file path, which becomes the answer.
                    val file = data!!.getImageSelected(activity!!)
                    mDataAnswer = File(file).absolutePath
                }
            }
            REQUEST_IMAGE_CAPTURE -> {
                if (resultCode == Activity.RESULT_OK) {
                    mDataAnswer = File(mPhotoPath).absolutePath
                }
            }
        }
        // The preview is reloaded from mDataAnswer after any result, so a cancelled pick keeps
        // showing the earlier photo.
        val img = requireView().findViewById<LinearLayout>(R.id.mLinearBase)
                .findViewById<ImageView>(R.id.mImgPreviewPhoto)
        Picasso.with(activity).load(File(mDataAnswer)).into(img)
    }

    /**
     * DatePicker and Calendar both count months from zero, so a month value of 0 is formatted as
     * 01.
     */
    private fun getFullDate(datePicker: DatePicker): String {
        val day = datePicker.dayOfMonth
        val month = datePicker.month
        val year = datePicker.year

        val calendar = Calendar.getInstance()
        calendar.set(year, month, day)

        SimpleDateFormat("yyyy-MM-dd", Locale.US).run {
            return this.format(calendar.time)
        }
    }

    private fun setDateAnswer(response: String) {
        // Parses the stored yyyy-MM-dd string back into the picker; a malformed value throws
        // ParseException, which onSelected does not catch for dates.
        SimpleDateFormat("yyyy-MM-dd", Locale.US).run {
            this.parse(response).apply {
                val calendar = Calendar.getInstance()
                calendar.time = this
                datePicker?.updateDate(
                        calendar.get(Calendar.YEAR),
                        calendar.get(Calendar.MONTH),
                        calendar.get(Calendar.DAY_OF_MONTH)
                )
            }
        }
    }

    private fun setDoubleAnswer(mData1: String, mData2: String) {
        // Both fields come from the question_double layout that createTypeView added.
        val doubleInput1 = requireView().findViewById<LinearLayout>(R.id.mLinearBase)
                .findViewById<TextInputLayout>(R.id.mTxtInputDouble1)
        val doubleInput2 = requireView().findViewById<LinearLayout>(R.id.mLinearBase)
                .findViewById<TextInputLayout>(R.id.mTxtInputDouble2)
        doubleInput1.editText?.setText(mData1)
        doubleInput2.editText?.setText(mData2)
    }

    private fun setPhotoAnswer(mData: String) {
        requireView().findViewById<LinearLayout>(R.id.mLinearBase)
                .findViewById<ImageView>(R.id.mImgPreviewPhoto).run {
                    // Loads the stored file path into the preview image.
                    Picasso.with(activity).load(File(mData)).into(this)
                }
    }

    private fun setInputAnswer(mData: String) {
        // Finds the input by the question id tag set in createTypeView.
        requireView().findViewById<LinearLayout>(R.id.mLinearBase)
                .findViewWithTag<TextInputLayout>(mQuestion?.id).editText?.setText(mData)
    }

    private fun setListAnswer(response: String) {
        // Each comma-separated part must parse as an Int, or toInt throws; ids not found among the
        // options are skipped.
        response.split(",").forEach {
            val optionId = mQuestion?.options?.firstOrNull {
                option -> option.id == it.toInt()
            }
            if (optionId != null) mListViewCheckBoxes?.setItemChecked(
                    mQuestion?.options?.indexOf(optionId)!!, true
            )
        }
    }

    /**
     * Both fields must be non-empty after sanitizeInput; they are then joined as "first,second"
     * into mDataAnswer and true is returned, otherwise the answer is left unchanged and false is
     * returned.
     */
    private fun validateDoubleType(): Boolean {
        mListMultiple.clear()
        val doubleInput1 = requireView().findViewById<LinearLayout>(R.id.mLinearBase)
                .findViewById<TextInputLayout>(R.id.mTxtInputDouble1)
        val doubleInput2 = requireView().findViewById<LinearLayout>(R.id.mLinearBase)
                .findViewById<TextInputLayout>(R.id.mTxtInputDouble2)
        if (doubleInput1.sanitizeInput().isNotEmpty()
                && doubleInput2.sanitizeInput().isNotEmpty()) {
            mListMultiple.add(doubleInput1.sanitizeInput())
            mListMultiple.add(doubleInput2.sanitizeInput())
            mDataAnswer = mListMultiple.joinToString(",")
            return true
        }
        return false
    }
}
