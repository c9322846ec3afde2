/*
 * Runs the app's single UI state through sign-in, registration, PIN management and the signed-in
 * portal, and publishes each change as an immutable UiState copy on a StateFlow. Each public
 * action launches a coroutine in viewModelScope. It sets busy and clears error, calls the API,
 * then writes back the result or a user message through set. The shared SessionStore holds tokens
 * and saved credentials, and it is loaded in init before the first screen is chosen. loadAll is
 * the common landing step after login, PIN setup and payout resend. doSignOut is the common exit,
 * and the network layer's session-end callback also reaches it.
 */
package com.calrobex.uchaguzi

import android.app.Application
import android.util.Base64
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.calrobex.uchaguzi.data.Api
import com.calrobex.uchaguzi.data.ForgotPinRequest
import com.calrobex.uchaguzi.data.LoginRequest
import com.calrobex.uchaguzi.data.MyKyc
import com.calrobex.uchaguzi.data.Network
import com.calrobex.uchaguzi.data.ResetPinRequest
import com.calrobex.uchaguzi.data.SendOtpRequest
import com.calrobex.uchaguzi.data.SessionStore
import com.calrobex.uchaguzi.data.SetPinRequest
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

class AppViewModel(app: Application) : AndroidViewModel(app) {

    private val session = SessionStore(app)
    /**
     * Every write goes through set, which uses update, so each change is an atomic
     * read-modify-write copy of the whole state.
     */
    internal val _state = MutableStateFlow(UiState())
    val state: StateFlow<UiState> = _state.asStateFlow()

    /**
     * The lambda launches doSignOut in viewModelScope, so a session end reported by the network
     * layer always resets the state to LOGIN.
     */
    internal val api: Api = Network.build(session) {
        // Callback from the network layer when the session has to end.
        viewModelScope.launch { doSignOut() }
    }

    init {
        // session.load must finish before hasSession is read, or a stored session would look
        // absent and the user would land on LOGIN.
        viewModelScope.launch {
            session.load()
            if (session.hasSession) loadAll(initial = true)
            else _state.update { it.copy(screen = Screen.LOGIN, canBiometric = session.hasSavedCredentials) }
        }
    }

    /**
     * update may run the block again if another coroutine changed the state in between, so blocks
     * passed here must be plain copies with no side effects.
     */
    private fun set(block: (UiState) -> UiState) = _state.update(block)

    fun clearError() = set { it.copy(error = null) }
    fun clearToast() = set { it.copy(toast = null) }

    /**
     * Errors are caught and shown through state, so they never reach the caller. The returned Job
     * is only for cancellation or joining.
     */
    fun login(username: String, pin: String, role: String? = null) = viewModelScope.launch {
        set { it.copy(busy = true, error = null) }
        try {
            var r = api.login(LoginRequest(username.trim(), pin.trim(), role))
            // The account has several roles: sign in again as the aspirant.
            if (r.chooseRole) r = api.login(LoginRequest(username.trim(), pin.trim(), r.roles.firstOrNull { it.equals("ASPIRANT", true) } ?: "ASPIRANT"))
            // A missing access token ends the coroutine with a generic error and busy cleared, and
            // nothing is saved.
            val access = r.accessToken ?: return@launch set { it.copy(busy = false, error = "Could not sign in. Please try again.") }
            session.save(access, r.refreshToken)
            // runCatching means a failure to store credentials never blocks sign-in. canBiometric
            // is not updated here.
            runCatching { session.saveCredentials(username.trim(), pin.trim()) }   // enable biometric unlock next time
            // On the loadAll path busy is left true, because loadAll's success copy clears it.
            if (r.mustSetPin) set { it.copy(screen = Screen.SET_PIN, busy = false) }
            else loadAll(initial = true)
        } catch (e: Exception) {
            set { it.copy(busy = false, error = e.userMessage()) }
        }
    }

    /** Biometric unlock: sign in with the saved phone + PIN. */
    fun biometricLogin() {
        val phone = session.savedPhone
        val pin = session.savedPin
        // If either saved value is null or blank the call does nothing: no error and no busy flag.
        if (!phone.isNullOrBlank() && !pin.isNullOrBlank()) login(phone, pin)
    }

    fun goToRegister() {
        set { it.copy(screen = Screen.REGISTER, error = null) }
        loadRegisterData()
    }

    /** Load geo + party options for the register screen. */
    fun loadRegisterData() = viewModelScope.launch {
        // The lists count as cached only when both are non-empty. If either came back empty, both
        // are fetched again next time.
        if (_state.value.geo.isNotEmpty() && _state.value.parties.isNotEmpty()) return@launch
        // Failures silently become empty lists, so the register screen shows no error for them.
        val geo = runCatching { api.geo() }.getOrNull()?.counties ?: emptyList()
        val parties = runCatching { api.parties() }.getOrNull()?.parties ?: emptyList()
        set { it.copy(geo = geo, parties = parties) }
    }
    fun goToLogin() = set { it.copy(screen = Screen.LOGIN, error = null) }

    fun register(body: JsonObject, onDone: () -> Unit) = viewModelScope.launch {
        set { it.copy(busy = true, error = null) }
        try {
            val res = api.register(body)
            // A blank server message falls back to the default toast. onDone runs only on success,
            // after the state has moved to LOGIN.
            set { it.copy(busy = false, screen = Screen.LOGIN, toast = res.message.ifBlank { "Registered. Sign in to continue." }) }
            onDone()
        } catch (e: Exception) { set { it.copy(busy = false, error = e.userMessage()) } }
    }

    fun sendOtp(phone: String, onDone: (Boolean) -> Unit) = viewModelScope.launch {
        // Busy is not set here and an earlier error is not cleared. The caller learns the outcome
        // only through the Boolean.
        runCatching { api.sendOtp(SendOtpRequest(phone.trim())) }
            .onSuccess { set { it.copy(toast = it.toast ?: "Code sent.") }; onDone(true) }   // don't clobber a richer toast
            .onFailure { set { s -> s.copy(error = it.userMessage()) }; onDone(false) }
    }

    fun setPin(pin: String) = viewModelScope.launch {
        set { it.copy(busy = true, error = null) }
        // Errors from loadAll never land in this catch, because loadAll handles its own. With
        // initial true, a failing me() signs the user out.
        try { api.setPin(SetPinRequest(pin.trim())); loadAll(initial = true) }
        catch (e: Exception) { set { it.copy(busy = false, error = e.userMessage()) } }
    }

    fun forgotPin(phone: String, onSent: () -> Unit) = viewModelScope.launch {
        set { it.copy(busy = true, error = null) }
        // onSent runs only after the request succeeds and busy is cleared.
        try { api.forgotPin(ForgotPinRequest(phone.trim())); set { it.copy(busy = false) }; onSent() }
        catch (e: Exception) { set { it.copy(busy = false, error = e.userMessage()) } }
    }

    fun resetPin(phone: String, code: String, pin: String, onDone: () -> Unit) = viewModelScope.launch {
        set { it.copy(busy = true, error = null) }
        try {
            api.resetPin(ResetPinRequest(phone.trim(), code.trim(), pin.trim()))
            set { it.copy(busy = false, toast = "PIN reset. Sign in with your new PIN.") }
            onDone()
        } catch (e: Exception) { set { it.copy(busy = false, error = e.userMessage()) } }
    }

    fun refreshData() = viewModelScope.launch { loadAll(initial = false) }

    /**
     * initial decides how a failure ends. A failing me() signs the user out on first landing, but
     * on a refresh it only shows the error and keeps the current data. Only me() can fail the
     * whole load, because the other four calls are wrapped in runCatching. For example, if wallet
     * fails the result is still PORTAL, with wallet = null.
     */
    private suspend fun loadAll(initial: Boolean) {
        if (initial) set { it.copy(screen = Screen.LOADING) }
        try {
            val me = api.me()
            session.save(session.access, session.refresh)
            val wallet = runCatching { api.wallet() }.getOrNull()
            val donations = runCatching { api.donations() }.getOrNull()?.donations ?: emptyList()
            val dis = runCatching { api.disbursements() }.getOrNull()
            val settings = runCatching { api.settings() }.getOrNull()
            set { it.copy(screen = Screen.PORTAL, me = me, wallet = wallet, donations = donations, disbursements = dis, settings = settings, busy = false, error = null) }
        } catch (e: Exception) {
            if (initial) doSignOut() else set { it.copy(busy = false, error = e.userMessage()) }
        }
    }

    fun openReferrals() = viewModelScope.launch {
        set { it.copy(showReferrals = true) }
        // showReferrals is set before the fetch so the view opens at once. A failed fetch gives an
        // empty list with no error.
        val r = runCatching { api.referrals() }.getOrNull()?.referrals ?: emptyList()
        set { it.copy(referrals = r) }
    }
    fun closeReferrals() = set { it.copy(showReferrals = false) }

    /** Load the aspirant's banners (metadata, then image bytes one by one). */
    fun loadBanners() = viewModelScope.launch {
        // Nothing happens unless the state holds an aspirant slug, which each image request needs.
        val slug = _state.value.aspirant?.slug ?: return@launch
        val meta = runCatching { api.myBanners() }.getOrNull()?.banners ?: emptyList()
        // Placeholders without images are published first. Images are then fetched one after
        // another and filled in as they arrive.
        set { s -> s.copy(banners = meta.map { BannerItem(it.id) }) }
        meta.forEach { b ->
            val img = runCatching {
                "data:image/jpeg;base64," + Base64.encodeToString(api.bannerImage(slug, b.id).bytes(), Base64.NO_WRAP)
            }.getOrNull() ?: return@forEach
            // Matching is by id against the current list, so a banner removed meanwhile stays
            // removed. A failed image fetch leaves its placeholder without a dataUrl.
            set { s -> s.copy(banners = s.banners.map { if (it.id == b.id) it.copy(dataUrl = img) else it }) }
        }
    }

    fun addBanner(dataUrl: String) = viewModelScope.launch {
        set { it.copy(busy = true, error = null) }
        try {
            // The whole data URL string is sent as the image_url field.
            api.addBanner(JsonObject(mapOf("image_url" to JsonPrimitive(dataUrl))))
            set { it.copy(busy = false, toast = "Banner revealed on your powerbox.") }
            // loadBanners launches its own coroutine, so this one finishes without waiting for the
            // images.
            loadBanners()
        } catch (e: Exception) { set { it.copy(busy = false, error = e.userMessage()) } }
    }

    fun deleteBanner(id: Long) = viewModelScope.launch {
        // The banner is removed from state before the server call, so the list updates at once.
        set { s -> s.copy(banners = s.banners.filterNot { it.id == id }) }
        // On failure the banner is still on the server: show why and load the banners again.
        runCatching { api.deleteBanner(id) }.onFailure { e -> set { it.copy(error = e.userMessage()) }; loadBanners() }
    }

    /** Refresh the logged-in user's KYC status. */
    fun loadKyc() = viewModelScope.launch {
        // kyc is null while loading. Any failure becomes a MyKyc with false and a fixed message
        // rather than an error.
        set { it.copy(kyc = null) }
        val kyc = runCatching { api.kyc() }.getOrElse { MyKyc(false, "verification could not run") }
        set { it.copy(kyc = kyc) }
    }

    /** Ask the server to resend the M-Pesa payout, then reload the data. */
    fun resendPayout() = viewModelScope.launch {
        // Unlike the other actions, error is not cleared before the call.
        set { it.copy(busy = true) }
        try {
            api.resendPayout()
            set { it.copy(busy = false, toast = "Resending to your M-Pesa…") }
            // initial false keeps the portal and only shows an error if the reload fails.
            loadAll(initial = false)
        } catch (e: Exception) { set { it.copy(busy = false, error = e.userMessage()) } }
    }

    fun updateProfile(body: JsonObject, toast: String = "Saved.", onDone: () -> Unit = {}) =
        viewModelScope.launch {
            set { it.copy(busy = true, error = null) }
            try {
                api.updateProfile(body)
                // The profile is re-read with me() rather than built from body. A failure in
                // either call shows the error and skips onDone and loadKyc.
                val me = api.me()
                set { it.copy(me = me, busy = false, toast = toast) }
                onDone()
                loadKyc()
            } catch (e: Exception) { set { it.copy(busy = false, error = e.userMessage()) } }
        }

    fun signOut() = viewModelScope.launch { doSignOut() }

    /**
     * The flag is read after session.clear, so it reflects whatever credentials are still stored
     * once the session is cleared.
     */
    internal suspend fun doSignOut() {
        session.clear()
        // Reset the whole state, keeping only the saved-credentials flag.
        set { UiState(screen = Screen.LOGIN, canBiometric = session.hasSavedCredentials) }
    }
}
