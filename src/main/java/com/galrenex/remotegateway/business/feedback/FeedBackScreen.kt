/*
 * Collects an issue category, a contact email and a message, checks them, and submits a ticket
 * through ZendeskFeedbackManager. When the ticket call reports success, a new thread posts the
 * local log file and a JSON summary as a multipart request to a fixed upload endpoint. Both stages
 * report back through the handler's what codes, which hide the loading state and show a toast. The
 * chosen category lives only in the four checkboxes: each row click clears them all and checks
 * one, and issueCategory reads them back at submit time. The activity is pushed onto ActivityStack
 * in onCreate and removed in onDestroy.
 */
package com.galrenex.remotegateway.business.feedback

import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.Message
import android.text.Editable
import android.text.TextWatcher
import android.view.Gravity
import android.view.View
import android.view.WindowManager
import android.widget.CheckBox
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import com.galrenex.remotegateway.R
import com.galrenex.remotegateway.business.common.DialogHelper
import com.galrenex.remotegateway.business.feedback.zendesk.ZendeskFeedbackManager
import com.galrenex.remotegateway.business.ActivityStack
import app.net.api.ApiCallback
import app.device.AppInfo
import app.device.AppPrefs
import app.device.EmailValidator
import app.log.FileLogger
import okhttp3.MediaType
import okhttp3.MultipartBody
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody
import org.json.JSONObject
import java.io.File
import java.util.concurrent.TimeUnit

class FeedBackScreen : AppCompatActivity() {
    private val appPrefs by lazy {
        AppPrefs(this)
    }
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE)
        setContentView(R.layout.feedback_layout)
        ActivityStack.instanceLazy.push(this)
        // Each category row calls hideIssueCheckBoxes first, so afterwards exactly one checkbox is
        // visible and checked; the three listeners below follow the same pattern.
        findViewById<LinearLayout>(R.id.accountLayout).setOnClickListener {
            hideIssueCheckBoxes()
            findViewById<CheckBox>(R.id.accountIssueCb).visibility = View.VISIBLE
            findViewById<CheckBox>(R.id.accountIssueCb).isChecked = true
        }
        findViewById<LinearLayout>(R.id.deviceLayout).setOnClickListener {
            hideIssueCheckBoxes()
            findViewById<CheckBox>(R.id.deviceIssuesCb).visibility = View.VISIBLE
            findViewById<CheckBox>(R.id.deviceIssuesCb).isChecked = true
        }
        findViewById<LinearLayout>(R.id.appFeaturesLayout).setOnClickListener {
            hideIssueCheckBoxes()
            findViewById<CheckBox>(R.id.appFeaturesIssuesCb).visibility = View.VISIBLE
            findViewById<CheckBox>(R.id.appFeaturesIssuesCb).isChecked = true
        }
        findViewById<LinearLayout>(R.id.othersLayout).setOnClickListener {
            hideIssueCheckBoxes()
            findViewById<CheckBox>(R.id.othersIssuesCb).visibility = View.VISIBLE
            findViewById<CheckBox>(R.id.othersIssuesCb).isChecked = true
        }
        findViewById<EditText>(R.id.contentEd).addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(
                s: CharSequence?,
                start: Int,
                count: Int,
                after: Int
            ) {
            }

            override fun onTextChanged(
                s: CharSequence?,
                start: Int,
                before: Int,
                count: Int
            ) {
                val inputTextCount = findViewById<TextView>(R.id.inputTextCount)
                // Shows the current length against 1000, e.g. 12 characters gives "12/1000". This
                // counter does not limit input. It assumes s is non-null and would throw on null.
                inputTextCount.text = "${s!!.length}/1000"
            }

            override fun afterTextChanged(s: Editable?) {

            }

        })
        findViewById<ImageView>(R.id.closeButton).setOnClickListener {
            finish()
        }
        findViewById<TextView>(R.id.submitButton).setOnClickListener {
            submitFeedBack()
        }
    }

    /**
     * The boxes are tested in a fixed order, so the first checked box wins. If none is checked,
     * for example before any row is tapped, the result is "gateway_others".
     */
    private fun issueCategory(): String {
        return if (findViewById<CheckBox>(R.id.accountIssueCb).isChecked) {
            "gateway_account_issues"
        } else if (findViewById<CheckBox>(R.id.deviceIssuesCb).isChecked) {
            "gateway_device_issues"
        } else if (findViewById<CheckBox>(R.id.appFeaturesIssuesCb).isChecked) {
            "gateway_app_issues"
        } else {
            "gateway_others"
        }
    }

    /**
     * The checks run in order: empty contact, empty content, then email format. The first check
     * that fails shows its toast and returns before anything is sent. Emptiness is tested on the
     * untrimmed text. A contact of only spaces passes the first check and is then rejected by the
     * email check on its trimmed form, while content of only spaces is accepted.
     */
    private fun submitFeedBack() {
        FileLogger.info(TAG, "onSubmitFeedBack")
        val feedBackContent = findViewById<EditText>(R.id.contentEd).text.toString()
        val contactInfo = findViewById<EditText>(R.id.accountEd).text.toString()
        if (contactInfo == "") {
            val tips = resources.getString(R.string.feedback_request_contact)
            showToast(tips)
            return
        }
        if (feedBackContent == "") {
            val tips = resources.getString(R.string.feedback_request_content)
            showToast(tips)
            return
        }
        if (!EmailValidator.isValidEmail(contactInfo.trim(), true)) {
            val message = resources.getString(R.string.email_format_error)
            showToast(message)
            return
        }
        // The sending toast appears only after all three checks pass.
        DialogHelper(this).showToast(getString(R.string.sending))
        val category = issueCategory()
        // topicName is the display title for the category key; the key and the title are sent
        // together under secType.
        val topicName = ZendeskFeedbackManager.INSTANCE.getSubOptionTitle(this, category)
        val region = appPrefs.region
        val phoneOrEmail = appPrefs.userAccount
        val phonePrefix = appPrefs.prefix
        val map = HashMap<String, Any>()
        map["appname"] = "YOUR_APP_NAME"
        map["appVersion"] = AppInfo.instance.getVersionName(this).toString()
        map["email"] = contactInfo
        map["region"] = region
        map["country"] = phonePrefix
        map["userAccount"] = phoneOrEmail
        map["logTitle"] =
            "Version:${AppInfo.instance.getVersionName(this).toString()}" + "-$region,account:$phoneOrEmail"
        map["content"] = feedBackContent
        map["firType"] = ZendeskFeedbackManager.INSTANCE.createTicketTemplate(this)
        val subType = HashMap<String, String>()
        subType["key"] = category
        subType["name"] = topicName
        map["secType"] = subType
        map["accountLevel"] = appPrefs.accountLevel

        // The log upload starts only from onSuccess. A ticket failure skips it and reports 1002
        // straight away.
        ZendeskFeedbackManager.INSTANCE.uploadTicket(map, object : ApiCallback {
            override fun onFailure(e: Exception?) {
                handler.sendEmptyMessage(1002)
                FileLogger.info(TAG, "_upLoadTicket onFail e: ${e?.message}")
            }

            override fun onSuccess(obj: JSONObject?) {
                FileLogger.info(TAG, "_upLoadTicket success obj: $obj")
                // execute blocks, so the upload runs on its own thread rather than the callback's
                // thread. Results reach the UI only through handler messages.
                Thread {
                    val responseJson = try {
                        // The size field is the file's length in bytes as a string. File.length
                        // gives 0 for a missing file.
                        val file = File(FileLogger.logFilePath)
                        val body: RequestBody =
                            RequestBody.create(MediaType.parse("application/octet-stream"), file)
                        val jsonlog = JSONObject()
                            .put("username", phoneOrEmail)
                            .put("title", title.toString())
                            .put("content", feedBackContent)
                            .put("size", file.length().toString())
                            .toString()
                        // The form has two parts: the raw log under "filelog" with its file name,
                        // and the JSON summary under "jsonlog".
                        val requestBody: RequestBody = MultipartBody.Builder(
                            "--------------aifudao7816510d1hq"
                        )
                            .setType(MultipartBody.FORM)
                            .addFormDataPart("filelog", file.name, body)
                            .addFormDataPart("jsonlog", jsonlog).build()

                        val requestBuilder: Request.Builder = Request.Builder()
                        requestBuilder.url("https://cn-ota.gateway.example:8080/otaother/log/upload")
                        requestBuilder.post(requestBody)

                        var responseStr: String? = null
                        val request: Request = requestBuilder.build()
                        // A new client is built for each upload, with a 10 s connect timeout and a
                        // 15 s read timeout. A timeout throws into the catch below, which reports
                        // 1002.
                        val clientBuilder = OkHttpClient.Builder()
                        clientBuilder.connectTimeout(10, TimeUnit.SECONDS)
                        clientBuilder.readTimeout(15, TimeUnit.SECONDS)
                        val responseBody = clientBuilder.build().newCall(request).execute().body()
                        if (responseBody != null) {
                            responseStr = responseBody.string()
                        }
                        FileLogger.warn(TAG, "post file responseStr:$responseStr")
                        // A null or non-JSON body throws here. The catch below logs it, sends 1002
                        // and ends the thread before the result check.
                        JSONObject(responseStr)
                    } catch (e: Exception) {
                        FileLogger.warn(TAG, "post file e:$e")
                        handler.sendEmptyMessage(1002)
                        return@Thread
                    }
                    try {
                        // Success needs both rtnMsg "success" and rtnCode 0. optInt returns 0 for
                        // a missing key, so a reply with rtnMsg "success" and no rtnCode also
                        // counts as success.
                        if (responseJson.optString("rtnMsg") == "success" && responseJson.optInt("rtnCode") == 0) {
                            handler.sendEmptyMessage(1001)
                            finish()
                        } else {
                            handler.sendEmptyMessage(1002)
                        }
                    } catch (e: Exception) {
                        // failures while reporting the result are ignored
                    }
                }.start()
            }
        })
    }

    /**
     * Resets all four boxes to hidden and unchecked; each row listener then reveals and checks
     * one.
     */
    private fun hideIssueCheckBoxes() {
        findViewById<CheckBox>(R.id.accountIssueCb).visibility = View.GONE
        findViewById<CheckBox>(R.id.accountIssueCb).isChecked = false
        findViewById<CheckBox>(R.id.deviceIssuesCb).visibility = View.GONE
        findViewById<CheckBox>(R.id.deviceIssuesCb).isChecked = false
        findViewById<CheckBox>(R.id.appFeaturesIssuesCb).visibility = View.GONE
        findViewById<CheckBox>(R.id.appFeaturesIssuesCb).isChecked = false
        findViewById<CheckBox>(R.id.othersIssuesCb).visibility = View.GONE
        findViewById<CheckBox>(R.id.othersIssuesCb).isChecked = false
    }

    /**
     * A centered short toast, used both for validation errors and for the final result.
     */
    private fun showToast(message: String) {
        val toast = Toast.makeText(this, message, Toast.LENGTH_SHORT)
        toast.setGravity(Gravity.CENTER, 0, 0)
        toast.show()
    }

    // 1001: log upload succeeded, 1002: feedback or log upload failed
    val handler: Handler = object : Handler(Looper.myLooper()!!) {
        // Every message, including an unknown code, calls hideLoading on a new DialogHelper. Only
        // 1001 and 1002 also show a toast.
        override fun handleMessage(msg: Message) {
            DialogHelper(this@FeedBackScreen).hideLoading()
            super.handleMessage(msg)
            when (msg.what) {
                1001 -> showToast(getString(R.string.feedback_success))
                1002 -> showToast(getString(R.string.feedback_fail))
            }
        }
    }

    /**
     * Undoes the push done in onCreate.
     */
    override fun onDestroy() {
        super.onDestroy()
        ActivityStack.instanceLazy.remove(this)
    }

    companion object {
        private const val TAG = "FeedBackScreen"
    }
}
