// Stand-in for the app's backend API, which can't be had here: a small in-memory server on
// 127.0.0.1 (carried by MockWebServer) that answers every endpoint of data/Api.kt for real.
// Every SMS it would send (codes, one-time PINs) is written to its log instead.
// Donations and payouts arrive through its own Kotlin calls (donate, payout): the app makes none.
package com.calrobex.uchaguzi.stubs

import com.calrobex.uchaguzi.data.Network
import java.io.ByteArrayInputStream
import java.util.Base64
import java.util.concurrent.atomic.AtomicLong
import javax.imageio.ImageIO
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import okio.Buffer
import org.junit.rules.ExternalResource

/** Raised by a handler: answered as [status] with {"detail": message}. */
private class Fail(val status: Int, message: String) : Exception(message)

/**
 * The backend's state and rules. [accessTtlMillis] is how long an access token lives, so a test
 * can let one expire and see the refresh. As a JUnit rule it starts on 127.0.0.1 and points the
 * app at itself through the app's own setting, `Network.baseUrl`, before the activity's rule runs.
 */
class StandInServer(private val accessTtlMillis: Long = 15 * 60_000L) : ExternalResource() {
    val web = MockWebServer()
    /** Every SMS the server would have sent, as "phone: text". */
    val smsLog = mutableListOf<String>()

    private val settings = mutableMapOf("commission_percent" to 10.0, "aspirant_percent" to 88.0, "referral_percent" to 2.0)
    /**
     * Only two counties are listed, and geoJson numbers them 001 and 002 in list order; Kenya has
     * 47 counties, and their official codes give Mombasa 001 and Nairobi 047.
     */
    private val geo = mapOf(
        "Nairobi" to mapOf("Westlands" to listOf("Parklands", "Kangemi"), "Lang'ata" to listOf("Karen", "Nairobi West")),
        "Mombasa" to mapOf("Mvita" to listOf("Majengo", "Tononoka"), "Nyali" to listOf("Kongowea", "Frere Town")),
    )
    private val parties = listOf("ODM" to "Orange Democratic Movement", "UDA" to "United Democratic Alliance",
        "JP" to "Jubilee Party", "WDM" to "Wiper Democratic Movement")

    class Payout(val amount: Double, var status: String, var resultDesc: String = "", val createdAt: String = now())
    class Donation(val donorName: String, val donorPhone: String, val amount: Double, val message: String, val status: String)
    class Account(val id: Long, val phone: String, var pin: String, var oneTime: Boolean, val roles: List<String>) {
        val aspirant = mutableMapOf<String, JsonElement>()
        val donations = mutableListOf<Donation>()
        val payouts = mutableListOf<Payout>()
        val banners = linkedMapOf<Long, ByteArray>()
        var referredBy = ""
        val slug get() = aspirant["slug"]?.jsonPrimitive?.content.orEmpty()
    }

    private val ids = AtomicLong(100)
    private val accounts = mutableListOf<Account>()
    private val codes = mutableMapOf<String, String>()
    private val access = mutableMapOf<String, Triple<Account, Long, String>>()
    private val refresh = mutableMapOf<String, Pair<Account, String>>()

    val url: String get() = "http://127.0.0.1:${web.port}/"

    override fun before() {
        web.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest): MockResponse = synchronized(this@StandInServer) { answer(request) }
        }
        web.start(java.net.InetAddress.getByName("127.0.0.1"), 0)
        Network.baseUrl = url
    }

    override fun after() = web.shutdown()

    // ---- the server's own calls: accounts, donations and payouts ----

    /** An aspirant account with a PIN of its own (no SMS); [roles] beyond ASPIRANT make login ask for one. */
    @Synchronized
    fun addAspirant(phone: String, pin: String, fullName: String, roles: List<String> = listOf("ASPIRANT"), oneTime: Boolean = false) =
        createAspirant(JsonObject(mapOf("phone" to JsonPrimitive(phone), "full_name" to JsonPrimitive(fullName))), pin, oneTime, roles)

    /** A paid M-Pesa donation to the aspirant with [phone]. */
    @Synchronized
    fun donate(phone: String, amount: Double, donorName: String, donorPhone: String, message: String = "") {
        account(phone).donations += Donation(donorName, donorPhone, amount, message, "PAID")
    }

    /** A payout to the aspirant's M-Pesa with [status] PAID, PENDING or FAILED. */
    @Synchronized
    fun payout(phone: String, amount: Double, status: String, resultDesc: String = "") {
        account(phone).payouts += Payout(amount, status, resultDesc)
    }

    @Synchronized
    fun account(phone: String) = accounts.first { it.phone == phone }

    /** The last code or PIN texted to [phone]. */
    @Synchronized
    fun lastSms(phone: String) = smsLog.last { it.startsWith("$phone:") }

    // ---- HTTP ----

    private fun answer(req: RecordedRequest): MockResponse = try {
        val path = req.requestUrl!!.encodedPath.removePrefix("/")
        val body = req.body.readUtf8().let { if (it.isBlank()) JsonObject(emptyMap()) else Json.parseToJsonElement(it).jsonObject }
        route(req.method!!, path, body, req)
    } catch (e: Fail) {
        json(buildJsonObject { put("detail", e.message) }, e.status)
    }

    private fun route(method: String, path: String, body: JsonObject, req: RecordedRequest): MockResponse {
        val p = path.split("/")
        return when {
            path == "v1/public/settings" -> json(buildJsonObject {
                settings.forEach { (k, v) -> put(k, v) }; put("platform_name", "M-Plus")
            })
            path == "v1/public/geo" -> json(geoJson())
            path == "v1/public/parties" -> json(obj("parties" to JsonArray(parties.map { (code, name) -> obj("code" to str(code), "name" to str(name)) })))
            path.startsWith("v1/public/aspirants/") && p.size == 6 -> {
                val bytes = accounts.firstOrNull { it.slug == p[3] }?.banners?.get(p[5].toLongOrNull())
                    ?: throw Fail(404, "No such poster.")
                MockResponse().setHeader("Content-Type", "image/jpeg").setBody(Buffer().write(bytes))
            }
            path == "v1/otp/send" -> { sendCode(text(body, "phone")); ok() }
            path == "v1/register" -> register(body)
            path == "v1/auth/login" -> login(body)
            path == "v1/auth/refresh" -> {
                val (a, role) = refresh.remove(text(body, "refresh_token")) ?: throw Fail(401, "Session expired. Sign in again.")
                json(tokens(a, role))
            }
            path == "v1/auth/pin/forgot" -> {
                val phone = text(body, "phone")
                if (accounts.none { it.phone == phone }) throw Fail(404, "No account with that phone.")
                sendCode(phone); ok()
            }
            path == "v1/auth/pin/reset" -> {
                val phone = text(body, "phone")
                checkCode(phone, text(body, "code"))
                account(phone).apply { pin = newPin(text(body, "pin")); oneTime = false }
                ok()
            }
            path.startsWith("v1/me") -> signedIn(req).let { (a, role) -> me(method, p, body, a, role) }
            else -> throw Fail(404, "Not found.")
        }
    }

    private fun me(method: String, p: List<String>, body: JsonObject, a: Account, role: String): MockResponse = when (p.getOrNull(2)) {
        null -> json(meJson(a, role))
        "profile" -> {
            body.forEach { (k, v) -> if (k in PROFILE_KEYS) a.aspirant[k] = v }
            json(meJson(a, role))
        }
        "pin" -> { a.pin = newPin(text(body, "pin")); a.oneTime = false; ok() }
        "wallet" -> json(walletJson(a))
        "donations" -> json(obj("donations" to JsonArray(a.donations.map { d ->
            obj("uuid" to str("d${a.donations.indexOf(d)}"), "donor_name" to str(d.donorName), "donor_phone" to str(d.donorPhone),
                "donor_message" to str(d.message), "amount" to money(d.amount), "net" to money(d.amount * pct("aspirant_percent")),
                "status" to str(d.status), "created_at" to str(now()))
        })))
        "disbursements" -> if (p.getOrNull(3) == "resend") {
            val failed = a.payouts.lastOrNull { it.status == "FAILED" } ?: throw Fail(400, "No failed payout to resend.")
            failed.status = "PENDING"; failed.resultDesc = ""
            ok()
        } else json(obj(
            "paid" to money(a.payouts.filter { it.status == "PAID" }.sumOf { it.amount }),
            "pending" to money(a.payouts.filter { it.status == "PENDING" }.sumOf { it.amount }),
            "payouts" to JsonArray(a.payouts.map { po ->
                obj("amount" to money(po.amount), "status" to str(po.status), "result_desc" to str(po.resultDesc),
                    "phone" to str(a.phone), "created_at" to str(po.createdAt))
            }),
        ))
        "referrals" -> json(obj("referrals" to JsonArray(referred(a).map { r ->
            obj("full_name" to r.aspirant["full_name"]!!, "status" to r.aspirant["status"]!!, "earned" to money(earnedFrom(r)),
                "created_at" to r.aspirant["created_at"]!!)
        })))
        "banners" -> when (method) {
            "GET" -> json(obj("banners" to JsonArray(a.banners.keys.map { obj("id" to JsonPrimitive(it)) })))
            "POST" -> {
                if (a.banners.size >= 8) throw Fail(400, "Up to 8 slideshow posters.")
                val bytes = dataUrlBytes(text(body, "image_url")) ?: throw Fail(400, "That poster is not an image.")
                val id = ids.incrementAndGet()
                a.banners[id] = bytes
                json(obj("id" to JsonPrimitive(id)))
            }
            else -> { a.banners.remove(p.getOrNull(3)?.toLongOrNull()) ?: throw Fail(404, "No such poster."); ok() }
        }
        "kyc" -> json(kycJson(a))
        else -> throw Fail(404, "Not found.")
    }

    private fun register(body: JsonObject): MockResponse {
        val phone = text(body, "phone")
        checkCode(phone, text(body, "otp"))
        if (accounts.any { it.phone == phone }) throw Fail(409, "That phone is already registered.")
        if (text(body, "full_name").isBlank()) throw Fail(400, "Enter your full name.")
        if (text(body, "position_sought").isBlank()) throw Fail(400, "Choose the seat you are seeking.")
        val pin = (1..4).map { (0..9).random() }.joinToString("")
        val a = createAspirant(body, pin, oneTime = true, roles = listOf("ASPIRANT"))
        sms(phone, "Your one-time Uchaguzi PIN is $pin")
        return json(obj("status" to a.aspirant["status"]!!, "slug" to str(a.slug), "account_ref" to a.aspirant["account_ref"]!!,
            "message" to str("Registered. Your one-time PIN was sent by SMS.")))
    }

    private fun login(body: JsonObject): MockResponse {
        val a = accounts.firstOrNull { it.phone == text(body, "username") && it.pin == text(body, "password") }
            ?: throw Fail(401, "Wrong phone or PIN.")
        val role = body["role"]?.jsonPrimitive?.content
        if (role == null && a.roles.size > 1) return json(obj("choose_role" to JsonPrimitive(true), "roles" to JsonArray(a.roles.map { str(it) })))
        if (role != null && role !in a.roles) throw Fail(403, "This account has no $role role.")
        return json(tokens(a, role ?: a.roles.first()))
    }

    private fun createAspirant(body: JsonObject, pin: String, oneTime: Boolean, roles: List<String>): Account {
        val a = Account(ids.incrementAndGet(), text(body, "phone"), pin, oneTime, roles)
        body.forEach { (k, v) -> if (k in REGISTER_KEYS) a.aspirant[k] = v }
        val slug = "${text(body, "full_name").lowercase().replace(Regex("[^a-z0-9]+"), "-").trim('-')}-${a.id}"
        a.aspirant += mapOf("id" to JsonPrimitive(a.id), "slug" to str(slug), "account_ref" to str("UCH${a.id}"),
            "status" to str("PENDING"), "phone_verified" to JsonPrimitive(true), "referral_code" to str("R${a.id}"),
            "share_url" to str("${url}d/$slug"), "created_at" to str(now()))
        a.referredBy = text(body, "referral_code")
        accounts += a
        return a
    }

    private fun signedIn(req: RecordedRequest): Pair<Account, String> {
        val token = req.getHeader("Authorization")?.removePrefix("Bearer ") ?: throw Fail(401, "Sign in first.")
        val (a, expires, role) = access[token] ?: throw Fail(401, "Session expired.")
        if (System.currentTimeMillis() > expires) { access.remove(token); throw Fail(401, "Session expired.") }
        return a to role
    }

    private fun tokens(a: Account, role: String): JsonObject {
        val at = "a-" + java.util.UUID.randomUUID(); val rt = "r-" + java.util.UUID.randomUUID()
        access[at] = Triple(a, System.currentTimeMillis() + accessTtlMillis, role)
        refresh[rt] = a to role
        return obj("access_token" to str(at), "refresh_token" to str(rt), "role" to str(role), "must_set_pin" to JsonPrimitive(a.oneTime))
    }

    private fun sendCode(phone: String) {
        if (phone.isBlank()) throw Fail(400, "Enter your phone number.")
        val code = (1..6).map { (0..9).random() }.joinToString("")
        codes[phone] = code
        sms(phone, "Your Uchaguzi code is $code")
    }

    private fun checkCode(phone: String, code: String) {
        if (code.isBlank() || codes[phone] != code) throw Fail(400, "Invalid code")
        codes.remove(phone)
    }

    private fun newPin(pin: String): String {
        if (!pin.matches(Regex("\\d{4,6}"))) throw Fail(400, "A PIN is 4 to 6 digits.")
        return pin
    }

    private fun sms(phone: String, text: String) {
        smsLog += "$phone: $text"
        println("[stand-in server] SMS to $phone: $text")
    }

    // ---- computed views ----

    private fun pct(key: String) = settings.getValue(key) / 100

    private fun referred(a: Account) = accounts.filter { it.referredBy.isNotBlank() && it.referredBy == a.aspirant["referral_code"]?.jsonPrimitive?.content }

    private fun earnedFrom(r: Account) = r.donations.filter { it.status == "PAID" }.sumOf { it.amount } * pct("referral_percent")

    private fun meJson(a: Account, role: String) = obj("credential_id" to JsonPrimitive(a.id), "role" to str(role),
        "aspirant" to JsonObject(a.aspirant + mapOf("referred_count" to JsonPrimitive(referred(a).size),
            "referral_earned" to money(referred(a).sumOf { earnedFrom(it) }))))

    private fun walletJson(a: Account): JsonObject {
        val raised = a.donations.filter { it.status == "PAID" }.sumOf { it.amount }
        val net = raised * pct("aspirant_percent")
        val inFlight = a.payouts.filter { it.status == "PENDING" }.sumOf { it.amount }
        val paid = a.payouts.filter { it.status == "PAID" }.sumOf { it.amount }
        return obj("raised" to money(raised), "service_charge" to money(raised * pct("commission_percent")),
            "net_credited" to money(net), "in_flight" to money(inFlight), "withdrawable" to money(net - inFlight - paid),
            "donation_count" to JsonPrimitive(a.donations.size), "donor_count" to JsonPrimitive(a.donations.map { it.donorPhone }.distinct().size))
    }

    private fun kycJson(a: Account): JsonObject {
        val images = listOf("selfie" to "selfie_url", "id_front" to "id_front_url", "id_back" to "id_back_url").map { (name, key) ->
            val url = a.aspirant[key]?.jsonPrimitive?.content.orEmpty()
            val readable = url.isNotBlank() && dataUrlBytes(url)?.let { ImageIO.read(ByteArrayInputStream(it)) } != null
            name to listOf(
                check("Photo uploaded", url.isNotBlank(), "no photo yet"),
                check("Readable image", readable, "the file is not an image"),
            )
        }
        val reasons = images.flatMap { (name, checks) -> checks.filter { !it.second }.map { "$name: ${it.first}" } }
        return obj("available" to JsonPrimitive(true), "ok" to JsonPrimitive(reasons.isEmpty()),
            "images" to JsonObject(images.associate { (name, checks) ->
                name to obj("ok" to JsonPrimitive(checks.all { it.second }), "checks" to JsonArray(checks.map { c ->
                    obj("label" to str(c.first), "ok" to JsonPrimitive(c.second), "reason" to if (c.second) JsonPrimitive(null as String?) else str(c.third))
                }))
            }),
            "reasons" to JsonArray(reasons.map { str(it) }))
    }

    /**
     * Constituency and ward codes are the first three letters of each name, upper-cased, so
     * Lang'ata becomes LAN, whereas IEBC's codes are numbers.
     */
    private fun geoJson() = obj("country" to str("Kenya"), "counties" to JsonArray(geo.entries.mapIndexed { i, (county, cons) ->
        obj("code" to str("%03d".format(i + 1)), "name" to str(county), "constituencies" to JsonArray(cons.entries.map { (c, wards) ->
            obj("code" to str(c.take(3).uppercase()), "name" to str(c), "wards" to JsonArray(wards.map { w -> obj("code" to str(w.take(3).uppercase()), "name" to str(w)) }))
        }))
    }))

    private companion object {
        val REGISTER_KEYS = setOf("full_name", "preferred_name", "phone", "id_number", "position_sought", "party", "county",
            "constituency", "ward")
        val PROFILE_KEYS = setOf("full_name", "preferred_name", "bio", "id_number", "photo_url", "selfie_url", "id_front_url",
            "id_back_url", "target_amount")

        fun now() = java.time.Instant.now().toString()
        fun str(s: String) = JsonPrimitive(s)
        fun money(v: Double) = JsonPrimitive("%.2f".format(java.util.Locale.ROOT, v))
        fun obj(vararg pairs: Pair<String, JsonElement>) = JsonObject(mapOf(*pairs))
        fun text(body: JsonObject, key: String) = body[key]?.jsonPrimitive?.content.orEmpty().trim()
        fun check(label: String, ok: Boolean, reason: String) = Triple(label, ok, reason)
        fun ok() = json(obj("ok" to JsonPrimitive(true)))
        fun json(body: JsonObject, status: Int = 200) =
            MockResponse().setResponseCode(status).setHeader("Content-Type", "application/json").setBody(body.toString())

        /** The bytes of a base64 data URL (or bare base64); null when it is neither. */
        fun dataUrlBytes(url: String) = runCatching { Base64.getMimeDecoder().decode(url.substringAfter(",")) }.getOrNull()
    }
}
