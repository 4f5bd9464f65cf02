/*
 * Drives the sign-in screen. It restores a saved account and region label, loads region entries
 * through CountryListLoader to preselect the device's country, and runs a three-step chain from
 * the login button. login() posts a signed JSON body; on success bindDevice() registers this
 * device with the returned token, and connectWebSocket() fetches a dispatch host, stores a wss URL
 * and opens the home screen. Each failure in these steps posts a numeric code to handler, which
 * hides the loading indicator and shows the matching toast or dialog. The steps share state
 * through the AppPrefs instance presenter, so each one reads the region, prefix and token written
 * by the one before.
 */
package com.galrenex.remotegateway.business.login

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.Message
import android.text.method.HideReturnsTransformationMethod
import android.text.method.PasswordTransformationMethod
import android.util.Log
import android.view.View
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import app.device.AppInfo
import app.device.AppPrefs
import app.device.EmailValidator
import app.device.hmacSha256
import app.device.LocaleInfo
import app.net.api.ApiCallback
import app.net.api.ApiRequest
import app.log.FileLogger
import com.galrenex.remotegateway.R
import com.galrenex.remotegateway.business.ActivityStack
import com.galrenex.remotegateway.business.common.DialogBuilder
import com.galrenex.remotegateway.business.common.DialogHelper
import com.galrenex.remotegateway.business.common.WebViewScreen
import com.galrenex.remotegateway.business.home.HomePageScreen
import com.galrenex.remotegateway.business.login.country.CountryListListener
import com.galrenex.remotegateway.business.login.country.CountryListLoader
import com.galrenex.remotegateway.business.login.country.SelectCountryCodeScreen
import kotlinx.android.synthetic.main.login_layout.*
import org.json.JSONException
import org.json.JSONObject
import java.io.IOException
import kotlin.system.exitProcess

/**
 * 描述：登录界面
 */
class LoginScreen : AppCompatActivity() {

    /**
     * The preferences store shared by every step. It is lazy, so it is created on first use, and
     * the first read happens in onCreate, after the activity has a context.
     */
    private val presenter: AppPrefs by lazy { AppPrefs(this@LoginScreen) }
    /**
     * initViews sets this when a saved country name and prefix exist. loadRegionMapping then skips
     * the locale-based preselection, so the saved choice is not overwritten.
     */
    private var hasCachedRegion: Boolean = false
    /**
     * Holds raw region entries, and each entry's toString() is parsed as JSON. The list stays
     * empty until the loader reports a non-null list, and while it is empty the country field
     * ignores clicks.
     */
    private var countryList: ArrayList<*> = ArrayList<Any>()
    /**
     * Bound to the looper of the thread that creates the activity, so codes posted from network
     * callbacks are handled on that thread. The !! throws if that thread has no looper.
     */
    val handler = object : Handler(Looper.myLooper()!!) {
        override fun handleMessage(msg: Message) {
            super.handleMessage(msg)
            // Every code, including unknown ones, first hides the loading indicator. For 6010 the
            // loading toast is then shown straight after.
            DialogHelper(this@LoginScreen).hideLoading()
            when (msg.what) {
                // The login button posts this just before calling login().
                6010 -> {
                    DialogHelper(this@LoginScreen).showToast(resources.getString(R.string.loading))
                }
                6011 -> {
                    // connectWebSocket posts this on success. The handler only logs it; its
                    // visible effect is the hideLoading call above.
                    FileLogger.debug("LoginScreen", "Login processor finish")
                }
                // The 100xx codes are the login response's error values, forwarded unchanged by
                // login(). 10003 gets the no-such-user message.
                10003 -> {
                    showLoginWarning(resources.getString(R.string.user_inexistence))
                }
                10001,
                10014 -> {
                    showLoginWarning(resources.getString(R.string.login_info_error))
                }
                // 6000 means an unexpected login error or reply-handling failure, 6001 a failed
                // login request, 6002 a failed device bind and 6003 a failed dispatch lookup. All
                // four share one generic message.
                6000,
                6001,
                6002,
                6003 -> {
                    showLoginWarning(resources.getString(R.string.login_fail))
                }
                // The 7xxx codes come from local checks in login(), before any request is sent:
                // 7001 is an empty account, 7002 an empty password, 7003 an empty country and 7004
                // a bad email format.
                7001,
                7002 -> {
                    Toast.makeText(
                        this@LoginScreen,
                        resources.getString(R.string.user_name_or_password_empty),
                        Toast.LENGTH_SHORT
                    )
                        .show()
                }
                7003 -> {
                    Toast.makeText(
                        this@LoginScreen,
                        resources.getString(R.string.country_empty),
                        Toast.LENGTH_SHORT
                    )
                        .show()
                }
                7004 -> {
                    showLoginWarning(resources.getString(R.string.email_format_error))
                }
                else -> {
                }
            }
        }

        // Shows the text in the warning confirm dialog, with dialog_submit_message as its second
        // string.
        private fun showLoginWarning(text: String) {
            DialogHelper(this@LoginScreen).showWarningConfirmDialog(
                text,
                resources.getString(R.string.dialog_submit_message)
            )
        }
    }

    /**
     * WebViewScreen is handed the page address as the linkUrl extra and the heading as the title
     * extra.
     */
    private fun openWebView(url: String, title: String) {
        val intent = Intent(this, WebViewScreen::class.java)
        intent.putExtra("linkUrl", url)
        intent.putExtra("title", title)
        startActivity(intent)
    }

    /**
     * Loads region entries and, only when no region was cached, picks the entry whose country
     * matches the device locale. It saves all of that entry's fields to presenter and shows the
     * entry as name(prefix). For example, an entry with country us, en_name United States and
     * prefix 1 under an English locale shows United States(1).
     */
    private fun loadRegionMapping() {
        CountryListLoader().run {
            setContext(this@LoginScreen)
            setListener(object : CountryListListener {
                override fun onLoadStarted() {
                    FileLogger.info("LoginScreen", "onAsyncTaskStart")
                }

                override fun onLoadFinished(list: ArrayList<*>?) {
                    FileLogger.info("LoginScreen", "onAsyncTaskFinish list:$list")
                    if (list != null) {
                        // A null list keeps the previous, possibly empty, list, and the matching
                        // below then runs over that list.
                        countryList = list
                    }
                    FileLogger.warn("LoginScreen", "mHasCacheUserRegionInfo:$hasCachedRegion")
                    if (!hasCachedRegion) {
                        FileLogger.warn("LoginScreen", "get local region")
                        // The code is lower-cased here, but the comparison below also ignores
                        // case, so either form matches.
                        val localRegion =
                            LocaleInfo.getCountryCode(this@LoginScreen).toLowerCase()
                        FileLogger.warn("LoginScreen", "localRegion:$localRegion")
                        // Each entry is parsed again from its string form. An entry that is not
                        // valid JSON is skipped after its error is printed.
                        countryList.indices.forEach { i ->
                            try {
                                val jsonObject = JSONObject(countryList[i].toString())
                                if (jsonObject.optString("country")
                                        .equals(localRegion, ignoreCase = true)
                                ) {
                                    FileLogger.info("LoginScreen", "jsonObject:$jsonObject")
                                    // Only the exact language code zh-hans shows the simplified
                                    // Chinese name. Every other language gets the English name,
                                    // though both Chinese names are saved below.
                                    val name = if (LocaleInfo.languageCode == "zh-hans") {
                                        jsonObject.optString("zh-Hans_name")
                                    } else {
                                        jsonObject.optString("en_name")
                                    }
                                    val countryPrefix = jsonObject.optString("prefix")

                                    // The region is saved too, because login() builds its API URL
                                    // from presenter.region.
                                    presenter.country =
                                        jsonObject.optString("country")
                                    presenter.prefix = countryPrefix
                                    presenter.zhHansName =
                                        jsonObject.optString("zh-Hans_name")
                                    presenter.zhHantName =
                                        jsonObject.optString("zh-Hant_name")
                                    presenter.enName = jsonObject.optString("en_name")
                                    presenter.region = jsonObject.optString("region")

                                    countryEd.setText(String.format("%s(%s)", name, countryPrefix))
                                    // A non-local return out of onLoadFinished: forEach is inline,
                                    // so the first match ends the search and later entries are
                                    // ignored.
                                    return
                                }
                            } catch (e: JSONException) {
                                e.printStackTrace()
                            }
                        }
                    }
                }
            })
            // Starts the load, and the listener above runs when the load finishes.
            execute("LocaleRegionMapping.json")
        }
    }

    /**
     * Wires the password toggle and the clear button, then restores the saved account and region
     * label. The label appears only when both the prefix and the name for the current language are
     * non-empty, and only then is hasCachedRegion set.
     */
    private fun initViews() {
        ibPasswordVisibility.setOnClickListener {
            val newVisibility: Boolean
            // The toggle state is kept in presenter rather than read from the view, and it is
            // flipped on every click.
            if (!presenter.passwordVisible) {
                ibPasswordVisibility.setImageDrawable(
                    ContextCompat.getDrawable(
                        this@LoginScreen,
                        R.drawable.ic_login_password_visible
                    )
                )
                passwordEd.transformationMethod = HideReturnsTransformationMethod.getInstance()
                newVisibility = true
            } else {
                ibPasswordVisibility.setImageDrawable(
                    ContextCompat.getDrawable(
                        this@LoginScreen,
                        R.drawable.ic_login_password_invisible
                    )
                )
                passwordEd.transformationMethod = PasswordTransformationMethod.getInstance()
                newVisibility = false
            }
            presenter.passwordVisible = newVisibility
            // Puts the cursor back at the end of the text after the masking changes.
            passwordEd.setSelection(passwordEd.text.toString().length)
        }
        ibClearAccount.setOnClickListener {
            accountEd.setText(null)
        }

        val userAccount = presenter.userAccount
        // An empty string means no account has been saved.
        if (userAccount != "") {
            accountEd.setText(userAccount)
        }
        val prefix = presenter.prefix
        val zhHansName: String
        val enName: String
        if (LocaleInfo.languageCode == "zh-hans") {
            zhHansName = presenter.zhHansName
            if (zhHansName != "" && prefix != "") {
                countryEd.setText(String.format("%s(%s)", zhHansName, prefix))
                hasCachedRegion = true
            }
        } else {
            enName = presenter.enName
            if (enName != "" && prefix != "") {
                countryEd.setText(String.format("%s(%s)", enName, prefix))
                hasCachedRegion = true
            }
        }
    }

    /**
     * Checks the three fields, builds and signs the request, and posts it to the region's login
     * endpoint. A phone login sends the prefix plus the account with spaces removed: prefix 86 and
     * account "138 0000 0000" become "8613800000000" under phoneNumber. An account containing @ is
     * trimmed and sent under email, after a format check.
     */
    private fun login() {
        val headers: HashMap<String, String> = HashMap()
        val userAccount = accountEd.text
        val password = passwordEd.text
        val country = countryEd.text

        val prefix = presenter.prefix
        // A request goes out only when all three fields are non-empty. Otherwise control falls
        // through to the checks at the end, which can post several codes in one call.
        if (country.isNotEmpty()) {
            if (userAccount.isNotEmpty()) {
                if (password.isNotEmpty()) {
                    val loginType: String
                    // Any language other than en is sent as cn.
                    val lang: String = if (LocaleInfo.languageCode != "en") "cn" else "en"
                    val at: String
                    val loginAccount: String
                    if (!userAccount.contains("@")) {
                        at = (prefix + userAccount).replace(" ", "")
                        // The stored account is the raw text, without the prefix or space removal,
                        // so initViews refills the field as the user typed it.
                        loginAccount = userAccount.toString()
                        loginType = "phoneNumber"
                    } else {
                        at = userAccount.toString().trim()
                        loginAccount = userAccount.toString().trim()
                        // check email format
                        if (!(EmailValidator.isValidEmail(at, true))) {
                            handler.sendEmptyMessage(7004)
                            return
                        }
                        loginType = "email"
                    }


                    val requestJson = JSONObject()
                        .put("lang", lang)
                        .put("countryCode", prefix)
                        .put(loginType, at)
                        .put("password", password.toString())

                    val body = requestJson.toString()
                    // The header signs body. The request below posts requestJson.toString() again,
                    // which gives the same text because the object is not changed in between.
                    headers["Authorization"] = "Sign " + hmacSha256(body)

                    // The region selects the server host. It comes from the cached or picked
                    // region, or from a 10004 reply.
                    val loginUrl = ApiRequest.buildApiUrl(presenter.region, "/v2/user/login")

                    ApiRequest.postJson(loginUrl, requestJson.toString(), headers, object : ApiCallback {
                        override fun onSuccess(response: JSONObject?) {
                            FileLogger.warn("LoginScreen", "login success")
                            try {
                                // A null response makes the when-subject null, which falls to else
                                // and reports 6000.
                                when (response?.optInt("error")) {
                                    10003 -> {
                                        handler.sendEmptyMessage(10003)
                                    }
                                    10001 -> {
                                        handler.sendEmptyMessage(10001)
                                    }
                                    10014 -> {
                                        handler.sendEmptyMessage(10014)
                                    }
                                    10004 -> {
                                        // A 10004 reply carries the right region in data. The
                                        // region is saved and login() runs again with the same
                                        // field values against that region's URL. If data or its
                                        // region is absent, the !! throws and the catch below
                                        // reports 6000.
                                        presenter.region = response?.optJSONObject("data")?.optString("region")!!
                                        login()
                                    }
                                    0 -> {
                                        // The token at is saved before bindDevice, which sends it
                                        // as a Bearer header. If data is absent, neither
                                        // bindDevice runs nor any code is posted.
                                        response?.optJSONObject("data")?.let { userData ->
                                            presenter.at = userData.optString("at")
                                            userData.optJSONObject("user")?.let { userInfo ->
                                                presenter.userAccount = loginAccount
                                                // accountLevel 10 maps to free and 20 to advanced.
                                                // Any other value, including a missing field read as
                                                // 0 by optInt, maps to professional.
                                                val accountLevel = when(userInfo.optInt("accountLevel")){
                                                    10->"free"
                                                    20->"advanced"
                                                    else->"professional"
                                                }

                                                presenter.accountLevel = accountLevel
                                                // optLong gives 0 when levelExpiredAt is absent.
                                                presenter.levelExpiredAt = userInfo.optLong("levelExpiredAt")
                                                presenter.userApiKey = userInfo.optString("apikey")
                                                presenter.nickName = if(userInfo.has("nickname")) userInfo.optString("nickname") else "eWeLink"
                                            }
                                            bindDevice()
                                        }
                                    }
                                    else -> {
                                        handler.sendEmptyMessage(6000)
                                    }
                                }
                            } catch (e: Exception) {
                                // Any exception thrown while handling the reply, such as one from
                                // the !! above, is reported as 6000.
                                handler.sendEmptyMessage(6000)
                            }
                        }

                        override fun onFailure(e: Exception?) {
                            FileLogger.warn("LoginScreen", "login fail:" + e?.message)
                            // Transport failures get 6001, kept apart from the server error values
                            // handled above.
                            handler.sendEmptyMessage(6001)
                        }
                    })
                    return
                }
            }
        }
        if (country.isEmpty()) {
            handler.sendEmptyMessage(7003)
        }
        if (userAccount.isEmpty()) {
            handler.sendEmptyMessage(7001)
        }
        if (password.isEmpty()) {
            handler.sendEmptyMessage(7002)
        }
    }

    /**
     * The second login step. It registers this device, identified by its Android ID sent as imei,
     * under the account, using the token just saved. From the reply it keeps the name, deviceid
     * and devicekey of the first thingList entry, then calls connectWebSocket.
     */
    fun bindDevice() {
        val headers: HashMap<String, String> = HashMap()
        headers["Authorization"] = "Bearer " + presenter.at

        val srNo = AppInfo.getAndroidId(this@LoginScreen)
        val requestJson =
            JSONObject("{\"partnerDevice\":[{\"imei\":\"$srNo\"}], \"type\":13}")
        val url = ApiRequest.buildApiUrl(presenter.region, "/v2/device/inherit/add-partner-device")

        ApiRequest.postJson(url, requestJson.toString(), headers, object : ApiCallback {
            override fun onSuccess(response: JSONObject?) {
                FileLogger.warn("LoginScreen", "bind success")
                try {
                    val thingList = response?.optJSONObject("data")?.optJSONArray("thingList")
                    // An empty or missing thingList makes this line or the parse below throw, and
                    // the catch reports it as 6002.
                    val firstThing = thingList?.get(0)
                    val itemData = JSONObject(firstThing.toString()).optJSONObject("itemData")
                    // If itemData is absent, toString() on the null value stores the text null.
                    presenter.setDeviceName(itemData?.optString("name").toString())
                    presenter.setDeviceid(itemData?.optString("deviceid").toString())
                    presenter.setDeviceKey(itemData?.optString("devicekey").toString())
                    connectWebSocket()
                } catch (e: Exception) {
                    handler.sendEmptyMessage(6002)
                }
            }

            override fun onFailure(e: Exception?) {
                FileLogger.warn("LoginScreen", "bind fail " + e?.message)
                handler.sendEmptyMessage(6002)
            }
        })
    }

    fun connectWebSocket() {
        val dispatchUrl = ApiRequest.buildDispatchUrl(presenter.region, "/dispatch/app")
        ApiRequest.get(dispatchUrl, object : ApiCallback {
            override fun onSuccess(response: JSONObject?) {
                try {
                    // getString and getInt throw when domain or port is missing, so nothing is
                    // stored and 6003 is posted.
                    presenter.wsUrl =
                        "wss://${response?.getString("domain")}:${response?.getInt("port")}/api/ws"
                    val intent = Intent(this@LoginScreen, HomePageScreen::class.java)
                    FileLogger.warn("LoginScreen", "get ws success :$response")
                    handler.sendEmptyMessage(6011)
                    // The activity is removed from the activity stack before the home screen
                    // starts, and it is not finished here.
                    ActivityStack.instanceLazy.remove(this@LoginScreen)
                    startActivity(intent)
                } catch (e: Exception) {
                    handler.sendEmptyMessage(6003)
                }
            }

            override fun onFailure(e: Exception?) {
                FileLogger.warn("LoginScreen", "get ws fail " + e?.message)
                handler.sendEmptyMessage(6003)
            }
        })
    }

    /**
     * Receives the result from SelectCountryCodeScreen, which the country field starts with
     * request code 1. Each extra is copied with toString(), so an absent extra is stored as the
     * text null.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == 1) {
            if (resultCode == Activity.RESULT_OK) {
                presenter.country = data?.extras?.get("country").toString()
                presenter.prefix = data?.extras?.get("prefix").toString()
                presenter.zhHansName = data?.extras?.get("zh-Hans_name").toString()
                presenter.zhHantName = data?.extras?.get("zh-Hant_name").toString()
                presenter.enName = data?.extras?.get("en_name").toString()
                presenter.region = data?.extras?.get("region").toString()
                val regionName: String =
                    if (LocaleInfo.languageCode == "zh-hans") {
                        presenter.zhHansName
                    } else {
                        presenter.enName
                    }
                countryEd.setText(String.format("%s(%s)", regionName, presenter.prefix))
            }
        }
    }

    /**
     * Opens the privacy policy or user agreement page for the four matching view ids. Any other
     * view returns without doing anything.
     */
    @Throws(IOException::class)
    fun onButtonClick(view: View) {
        var webViewTitle = ""
        val webViewUrl: String = when (view.id) {
            R.id.privacy,
            R.id.dialog_privacy -> {
                webViewTitle = getString(R.string.privacy_policy)
                presenter.privacyUrl
            }
            R.id.user_agreement,
            R.id.dialog_user_agreement -> {
                webViewTitle = getString(R.string.user_agreement)
                presenter.userAgreementUrl
            }
            else -> {
                return
            }
        }
        // Book-title brackets are stripped from the title, so 《Privacy Policy》 becomes Privacy
        // Policy.
        openWebView(webViewUrl, webViewTitle.replace("《", "").replace("》", ""))
    }

    /**
     * Pushes this activity onto ActivityStack first, so onDestroy has an entry to remove. A
     * logged-in user is sent straight to the home screen, and no views are wired.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.login_layout)
        ActivityStack.instanceLazy.push(this)
        if (presenter.isLogin){
            val intent = Intent(this@LoginScreen, HomePageScreen::class.java)
            ActivityStack.instanceLazy.remove(this@LoginScreen)
            startActivity(intent)
            return
        }
        // On first launch the privacy dialog appears. Agreeing clears the flag, and refusing ends
        // the process with exit code 0. The setup below runs while the dialog is open.
        if (presenter.isFirstOpen) {
            DialogHelper(this).showPrivacyDialog(
                getString(R.string.server_privacy),
                getString(R.string.privacy_content),
                getString(R.string.agree),
                getString(R.string.disagree),
                object : DialogBuilder.DialogListener {
                    override fun onConfirm() {
                        Log.d("LoginScreen", "confirm")
                        presenter.isFirstOpen = false
                    }

                    override fun cancel() {
                        Log.d("LoginScreen", "cancel")
                        exitProcess(0)
                    }
                })
        }

        // initViews runs before loadRegionMapping, so hasCachedRegion is set before the loader's
        // result is handled.
        initViews()
        loadRegionMapping()

        login.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View) {
                // Every login attempt is blocked until the agreement checkbox is checked.
                if(!user_privacy_cb.isChecked){
                    Toast.makeText(
                        this@LoginScreen,
                        getString(R.string.please_select_agreement),
                        Toast.LENGTH_SHORT
                    ).show()
                }else{
                    // 6010 is posted before login(), so the loading message is queued ahead of any
                    // validation codes that login() posts.
                    handler.sendEmptyMessage(6010)
                    login()
                }
            }
        })

        login.text = getString(R.string.login)
        tvRegister.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View) {
                DialogHelper(this@LoginScreen).showDownloadDialog()
            }
        })

        countryEd.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                // Clicks are ignored until the region list has loaded.
                if (countryList.size > 0) {
                    val intent =
                        Intent(this@LoginScreen, SelectCountryCodeScreen::class.java).apply {
                            // The list is passed as a Serializable extra, and the choice comes
                            // back in onActivityResult under request code 1.
                            putExtra("CountryCode", countryList)
                        }
                    startActivityForResult(intent, 1)
                }
            }
        })
    }

    override fun onDestroy() {
        super.onDestroy()
        // Matches the push in onCreate.
        ActivityStack.instanceLazy.remove(this)
    }
}
