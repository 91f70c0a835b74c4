package info.selvatec.checkup.ui.activity

import android.content.BroadcastReceiver
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.IntentFilter
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.util.Log
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.Toast

import androidx.appcompat.widget.Toolbar
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import androidx.recyclerview.widget.LinearLayoutManager

import com.google.android.gms.tasks.OnCompleteListener
import com.google.android.gms.tasks.OnFailureListener
import com.google.android.gms.tasks.Task
import com.google.firebase.auth.AuthResult
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.database.ChildEventListener
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.FirebaseDatabase
import com.google.firebase.database.ValueEventListener

import info.selvatec.checkup.R
import info.selvatec.checkup.model.Messages
import info.selvatec.checkup.model.Professionals
import info.selvatec.checkup.service.Api
import info.selvatec.checkup.ui.adapter.ChatAdapter
import info.selvatec.checkup.ui.presenter.ChatPresenter
import info.selvatec.checkup.ui.view.ChatView
import info.selvatec.checkup.utils.ChatNotificationUtils
import info.selvatec.checkup.utils.Consts
import info.selvatec.checkup.utils.NotifyWithBroadCast
import info.selvatec.checkup.utils.alert
import info.selvatec.checkup.utils.currentDate
import info.selvatec.checkup.utils.init
import info.selvatec.checkup.utils.retrofit

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.functions.Consumer
import io.reactivex.schedulers.Schedulers

import java.io.IOException

import kotlinx.android.synthetic.main.activity_chat.*

import me.alexrs.prefs.lib.Prefs

import okhttp3.Call
import okhttp3.Callback
import okhttp3.MediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody
import okhttp3.Response

import org.json.JSONException
import org.json.JSONObject

import timber.log.Timber

class ChatActivity : BaseActivity(), ChatView {


    val mAdapter by lazy {
        ChatAdapter()
    }
    val mProfessional by lazy {
        intent.extras.getSerializable(Consts.DATA_PROFESSIONAL) as Professionals
    }
    val api: Api by lazy { retrofit(token = Prefs.with(this).getString(Consts.PREF_USER_TOKEN, "")).create(Api::class.java) }
    var mCall: Disposable? = null
    var mTitle: String = ""
    private var mAuth: FirebaseAuth? = null
    var errorAuth = false
    var chatPresenter: ChatPresenter? = null
    var reference = ""
    var fireMessages: ArrayList<DataSnapshot> = arrayListOf()
    var mChildEvent: ChildEventListener? = null
    var mAuthListener: FirebaseAuth.AuthStateListener? = null
    var tokensAndroid = arrayListOf<String>()
    var tokensIOS = arrayListOf<String>()
    var mBroadCast: BroadcastReceiver? = null
    private val JSON: MediaType? = MediaType.parse("application/json; charset=utf-8")
    private var client = OkHttpClient()
    val lang: String? by lazy { Prefs.with(this).getString("language_key", "es") }

    companion object {
        var isActivityVisible: Boolean = false
            private set

        fun activityResumed() {
            isActivityVisible = true
        }

        fun activityPaused() {
            isActivityVisible = false
        }
    }


    fun postNotification(json: String, callback: Callback): Call {
        val body = RequestBody.create(JSON, json)
        val request: Request = Request.Builder()
                .addHeader("Content-Type", "application/json")
                .addHeader("Authorization", "key=" + Consts.FCM_SERVER_KEY)
                .url(Consts.URL_FCM_API)
                .post(body)
                .build()
        val call = client.newCall(request)
        call.enqueue(callback)
        return call
    }

    override fun onChatLoaded(mMessages: List<Messages>) {
        mAdapter.items = ArrayList(mMessages)
        if (mAdapter.itemCount > 1) {
            mRecyclerChat.smoothScrollToPosition(mAdapter.itemCount)
        }
    }

    override fun showLoading() {
        mProgressBar.visibility = View.VISIBLE
        mContentChat.visibility = View.GONE
    }

    override fun hideLoading(mError: Boolean?, mMessage: String?) {
        mProgressBar.visibility = View.GONE
        mContentChat.visibility = View.VISIBLE
    }

    override fun onMessageAdded(mAdded: Boolean) {
        if (mAdded) {
            mInputMessage.setText("")
        }
    }

    override fun onTokenRefreshed(success: Boolean, ex: Throwable?) {
        if (success) {
            signInFirebase()
        } else {
            finish()
            Toast.makeText(this, getString(R.string.error_firebase_auth, ex?.localizedMessage?.toString()), Toast.LENGTH_LONG).show()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_chat)
        val mToolbar = findViewById<Toolbar>(R.id.toolbar)
        setSupportActionBar(mToolbar)
        chatPresenter = ChatPresenter(this, this)
        if (mProfessional != null) {
            mTitle = mProfessional.first_name + " " + mProfessional.last_name
            reference = "chats/" + mProfessional.patient_entity_professional_id
            title = mTitle
            mToolbar.subtitle = mProfessional.entity_name
            mToolbar.setNavigationIcon(R.drawable.ic_arrow_back_white_24dp)
            mToolbar.setNavigationOnClickListener(object : View.OnClickListener {
                override fun onClick(v: View?) {
                    finish()
                }
            })
            NotifyWithBroadCast(this).hideNotification(mProfessional.patient_entity_professional_id)
            loadUserTokens()
        }

        mRecyclerChat.init()
        val mLayoutManager = mRecyclerChat.layoutManager as LinearLayoutManager
        mLayoutManager.stackFromEnd = true
        mRecyclerChat.layoutManager = mLayoutManager
        mRecyclerChat.adapter = mAdapter
        mInputMessage.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable?) {

            }

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {

            }

            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
                mBtnSendMessage.isEnabled = (s.length > 0)
            }

        })
        mBtnSendMessage.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                if ("${mInputMessage.text?.trim()}".length != 0) {
                    val mMessageSend = "${mInputMessage.text?.trim()}"
                    sendToFirebase(mMessageSend)
                    sendNotify(mMessageSend)
                }
            }

        })
        mBroadCast = object : BroadcastReceiver() {
            override fun onReceive(context: Context?, intent: Intent) {
                if (intent.hasExtra("chat")) {
                    val mMessage = intent.getParcelableExtra<Messages>("chat")

                    if (mMessage.mFrom != mProfessional.patient_entity_professional_id
                            || mMessage.mTo != Integer.parseInt(mProfessional.patient_id)) {
                        ChatNotificationUtils(applicationContext).showNotification(mMessage)
                    }
                }
            }
        }
        mAuthListener = object : FirebaseAuth.AuthStateListener {
            override fun onAuthStateChanged(it: FirebaseAuth) {
                if (it.currentUser == null) {
                    signInFirebase()
                }
            }
        }


    }

    private fun loadUserTokens() {
        mCall = api.getTokens(mProfessional.user_id.toString())
                .subscribeOn(Schedulers.newThread())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(Consumer {
                    if (it.success) {
                        for (token in it.tokensAndroid) {
                            tokensAndroid.add(token)
                            Timber.i("added token to android collection: $token")
                        }
                        for (token in it.tokensIOS) {
                            Log.i("ChatActivity", "En la linea 207 !!!!!!!!!!!!!!!!!")
                            tokensIOS.add(token.token)
                            Timber.i("added token to iOs collection: ${token.token}")
                        }
                        Timber.i("Token added succesfully")
                    }
                }, Consumer {
                    Timber.e(it, it.message)
                })
    }

    private fun sendNotify(message: String) {
        mCall = api.sendNotification(
                        mProfessional.user_id.toString(),
                        mProfessional.patient_entity_professional_id.toString(),
                        mTitle,
                        message,
                        currentDate())
                .subscribeOn(Schedulers.newThread())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(Consumer {
                    if (it.success)
                        Timber.i("Notification sended")
                    else
                        Timber.i("Notification not sended")

                }, Consumer { Timber.e(it.message)})
    }

    private fun sendNotification(message: String?) {
        try {
            val titles = JSONObject()
            val bodies = JSONObject()
            val data = JSONObject()
            val notification = JSONObject()
            val payload = JSONObject()
            val options = JSONObject()
            val iosNotification = JSONObject()
            val iosData = JSONObject()

            when (lang) {
                "es" -> {
                    titles.put("es", getString(R.string.noti_new_message))
                    bodies.put("es", getString(R.string.noti_new_message_content))
                    data.put("notification_type", Consts.NOTI_TYPE_NEW_MESSAGE)
                    data.put("user_id", mProfessional.user_id)
                    data.put("patient_entity_professional_id_from", mProfessional.patient_entity_professional_id)
                    data.put("message", message)

                    notification.put("title", titles)
                    notification.put("body", bodies)
                    notification.put("data", data)
                    notification.put("sound", "default")

                    iosNotification.put("title", getString(R.string.noti_new_message))
                    iosNotification.put("body", getString(R.string.noti_new_message_content))
                    iosNotification.put("sound", "default")

                    iosData.put("data", data)
                }
                "en" -> {
                    titles.put("en", getString(R.string.noti_new_message))
                    bodies.put("en", getString(R.string.noti_new_message_content))
                    data.put("notification_type", Consts.NOTI_TYPE_NEW_MESSAGE)
                    data.put("user_id", mProfessional.user_id)
                    data.put("patient_entity_professional_id_from", mProfessional.patient_entity_professional_id)
                    data.put("message", message)

                    notification.put("title", titles)
                    notification.put("body", bodies)
                    notification.put("data", data)
                    notification.put("sound", "default")

                    iosNotification.put("title", getString(R.string.noti_new_message))
                    iosNotification.put("body", getString(R.string.noti_new_message_content))
                    iosNotification.put("sound", "default")

                    iosData.put("data", data)
                }
            }


            // set expire time to 20 min
            options.put("time_to_live", 1200)

            payload.put("data", notification)

            for (token in tokensAndroid) {
                payload.put("to", token)
                val jsonTemp = payload.toString()

                postNotification(jsonTemp, object : Callback{
                    override fun onFailure(call: Call, e: IOException) {
                        TODO("not implemented")
                    }

                    override fun onResponse(call: Call, response: Response) {
                        if (response.isSuccessful) {
                            Timber.d("Response", "${response.body()!!.string()}")
                        } else {
                            Timber.e("Response not succesfull")
                        }
                    }
                })
            }

            for (token in tokensIOS) {
                Log.i("ChatActivity", "En la linea 310 !!!!!!!!!!!!!!!!!")
                payload.put("to", token)
                val jsonTemp = payload.toString()

                postNotification(jsonTemp, object : Callback{
                    override fun onFailure(call: Call, e: IOException) {
                        TODO("not implemented")
                    }

                    override fun onResponse(call: Call, response: Response) {
                        if (response.isSuccessful) {
                            Timber.d("Response", "${response.body()!!.string()}")
                        } else {
                            Timber.e("Response not succesfull")
                        }
                    }
                })
            }

        } catch (e: JSONException) {
            Timber.e("Exception", "JSON Exception", e)
        }

    }

    override fun onCreateOptionsMenu(menu: Menu?): Boolean {
        menuInflater.inflate(R.menu.chat_menu, menu)
        return super.onCreateOptionsMenu(menu)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when (item.itemId) {
            android.R.id.home -> {
                if (intent.extras.containsKey(Consts.DATA_IS_FROM_NOTI)) {
                    val intent = Intent(this, MainActivity::class.java)
                    intent.putExtra(Consts.SHOW_MESSAGES, true)
                    startActivity(intent)
                }
                finish()
                true
            }
            R.id.delete_action -> {
                deleteMessages()
            }
            else -> {
                super.onOptionsItemSelected(item)
            }
        }

    }

    override fun onBackPressed() {
        if (intent.extras.containsKey(Consts.DATA_IS_FROM_NOTI)) {
            val intent = Intent(this, MainActivity::class.java)
            intent.putExtra(Consts.SHOW_MESSAGES, true)
            startActivity(intent)
        }
        finish()
    }

    private fun deleteMessages(): Boolean {
        val mDialog = alert(R.string.chat_delete_title, R.string.chat_delete_message)
        mDialog.setPositiveButton(R.string.accept, object : DialogInterface.OnClickListener {
            override fun onClick(dialog: DialogInterface?, which: Int) {
                var mReferenceUpdate = FirebaseDatabase.getInstance().getReference(reference + "/conversation")
                for (chat in fireMessages) {
                    var mMessageRef = HashMap<String, Any>()
                    mMessageRef.put("user_can_see", 0)
                    mReferenceUpdate.child(chat.key).updateChildren(mMessageRef)
                }
                mAdapter.items.clear()
                mAdapter.notifyDataSetChanged()

                dialog!!.dismiss()
            }
        })
        mDialog.setNegativeButton(R.string.cancel, object : DialogInterface.OnClickListener {
            override fun onClick(dialog: DialogInterface?, which: Int) {
                dialog!!.dismiss()
            }
        })
        mDialog.create().show()
        return true
    }

    override fun onResume() {
        super.onResume()
        activityResumed()
    }

    override fun onPause() {
        super.onPause()
        activityPaused()

    }

    override fun onStop() {
        super.onStop()
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mBroadCast!!)
        if (mAuthListener != null && mAuth != null) {
            mAuth!!.removeAuthStateListener(mAuthListener!!)
        }
        mChildEvent?.let { FirebaseDatabase.getInstance().getReference(reference + "/conversation").removeEventListener(it) }
    }

    override fun onStart() {
        super.onStart()
        mAuth = FirebaseAuth.getInstance()
        if (mAuth != null) {
            mAuth?.addAuthStateListener(this.mAuthListener!!)
        }
        if (mAuth?.currentUser == null) {
            signInFirebase()
        } else {
            getConversation()
        }
        LocalBroadcastManager.getInstance(this).registerReceiver(mBroadCast!!, IntentFilter(Consts.BROAD_CHAT_KEY))
    }

    private fun sendToFirebase(mMessage: String) {
        var mRefString = reference + "/conversation"
        var mReferenceUpdate = FirebaseDatabase.getInstance().getReference(mRefString)
        var message: HashMap<String, Any?> = HashMap()
        message.put("sender_id", mProfessional.patient_id)
        message.put("receiver_id", mProfessional.professional_id)
        message.put("message", mMessage)
        message.put("created", currentDate())
        message.put("user_can_see", 1)
        message.put("professional_can_see", 1)
        message.put("conversation_id", mProfessional.patient_entity_professional_id)

        mReferenceUpdate.push().setValue(message)
        var mReference = FirebaseDatabase.getInstance().getReference(reference)
        mReference.child("professional_not_readed").addListenerForSingleValueEvent(object : ValueEventListener {
            override fun onCancelled(p0: DatabaseError) {
            }

            override fun onDataChange(p0: DataSnapshot) {
                var mNotReaded = p0.value

                mReference.child("professional_not_readed").setValue((mNotReaded as Long) + 1)
            }

        })
        onMessageAdded(true)
    }

    private fun getConversation() {
        var mReferenceUpdate = FirebaseDatabase.getInstance().getReference(reference + "/conversation")
        mReferenceUpdate.keepSynced(true)
        var mPrevMessages: Int = fireMessages.size
        // A new listener is handed every message again, so the previous one and its list go.
        mChildEvent?.let { mReferenceUpdate.removeEventListener(it) }
        fireMessages.clear()
        mAdapter.items = arrayListOf()

        mChildEvent = object : ChildEventListener {
            override fun onCancelled(p0: DatabaseError) {
            }

            override fun onChildMoved(p0: DataSnapshot, p1: String?) {
            }

            override fun onChildChanged(p0: DataSnapshot, p1: String?) {

            }

            override fun onChildAdded(p0: DataSnapshot, p1: String?) {
                if (p0.hasChild("user_can_see")) {
                    var mCouldSeeDB = p0.child("user_can_see")
                    var mCouldSee = mCouldSeeDB.value
                    if ((mCouldSee as Long) > 0) {
                        fireMessages.add(p0)
                        var mMessage = Messages()
                        var mMessageDB = p0.child("message")
                        mMessage.mMessage = "${mMessageDB.value}"
                        var mFromDB = p0.child("sender_id")
                        mMessage.mFrom = "${mFromDB.value}".toInt()
                        var mToDB = p0.child("conversation_id")
                        mMessage.mTo = "${mToDB.value}".toInt()
                        var mDateDB = p0.child("created")
                        mMessage.mDate = "${mDateDB.value}"
                        mMessage.mIsReaded = Consts.MESSAGE_READED
                        mMessage.mCurrentPatient = Integer.parseInt(mProfessional.patient_id)

                        mAdapter.items.add(mMessage)
                        mAdapter.notifyDataSetChanged()
                        if (mAdapter.itemCount > 1) {
                            mRecyclerChat.smoothScrollToPosition(mAdapter.itemCount)
                        }
                    }

                }
                hideLoading(false)
            }

            override fun onChildRemoved(p0: DataSnapshot) {

            }

        }
        mReferenceUpdate.addChildEventListener(mChildEvent!!)
        FirebaseDatabase.getInstance().getReference(reference).child("patient_not_readed").setValue(0)
        hideLoading(false)
    }

    private fun signInFirebase() {
        var mToken = Prefs.with(this).getString(Consts.PREF_USER_TOKEN_FIREBASE, "")

        mAuth?.signInWithCustomToken(mToken)?.addOnCompleteListener(object : OnCompleteListener<AuthResult> {
            override fun onComplete(it: Task<AuthResult>) {
                if (it.isComplete && it.isSuccessful) {
                    getConversation()
                }
            }

        })?.addOnFailureListener(object : OnFailureListener {
            override fun onFailure(it: Exception) {
                if (!errorAuth) {
                    errorAuth = true
                    chatPresenter?.refreshToken()
                }
                Timber.e("Error", it)
                it.printStackTrace()
            }

        })
    }
}
