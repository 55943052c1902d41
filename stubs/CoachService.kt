// Stand-in for the coach service, which can't be had here: a small HTTPS server on localhost
// (okhttp's mockwebserver3) with in-memory accounts and stores, serving what ../shared/API.md lists.
// Every answer is computed from its state and the request. It runs inside the test JVM; the app
// reaches it through the coach.baseUrl system property, and trusts it through the JVM trust store.
package local.sellingservicecoach.stubs

import java.io.File
import java.math.BigDecimal
import java.security.KeyStore
import java.time.Instant
import java.time.LocalDate
import java.time.LocalDateTime
import java.time.LocalTime
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.UUID
import mockwebserver3.Dispatcher
import mockwebserver3.MockResponse
import mockwebserver3.MockWebServer
import mockwebserver3.RecordedRequest
import okhttp3.Headers
import okhttp3.tls.HandshakeCertificates
import okhttp3.tls.HeldCertificate
import local.sellingservicecoach.fixture.rows
import org.json.JSONArray
import org.json.JSONObject
import org.junit.rules.ExternalResource
import org.robolectric.shadows.ShadowLooper

class Account(val email: String, val name: String, var password: String) {
    var hasPassword = true
    var managerSetupEmail: String? = null
    var managerCode: String? = null
    var legalAccepted = true
    var revision = 1
    var preferences = JSONObject()
    var storeId: String? = null
}

class Member(val id: String, val account: Account, var role: String, var jobTitle: String? = null) {
    var roles = mutableListOf(role)
    val permissions = mutableMapOf("repair" to true, "snippets" to true, "stories" to true)
    val study = JSONObject()
}

class Store(val id: String, var name: String, var productAccess: String, var ready: Boolean) {
    var phoneWritingEnabled = true
    var technicianWorkspace = false
    var roLookupEnabled = false
    var unit = "inches"
    var timeZone = "America/New_York"
    val brands = mutableListOf<String>()
    var promise = JSONObject().put("start", "08:00").put("split", "12:00").put("end", "18:00").put("days", JSONArray(listOf(1, 2, 3, 4, 5)))
    val storeEnabled = mutableMapOf("repair" to true, "snippets" to true, "stories" to true)
    var pricing = "separate"
    var custom = JSONArray()
    var disabled = JSONArray()
    val members = mutableListOf<Member>()
    val assignments = mutableListOf<JSONObject>()
    val visits = mutableListOf<JSONObject>()
    val quotes = mutableListOf<JSONObject>()
}

class Refusal(val code: Int, message: String) : Exception(message)

/** Start it in each test, before the activity: a JUnit rule of a lower order than the compose rule. */
class CoachService : ExternalResource() {
    val stores = mutableListOf<Store>()
    val accounts = mutableListOf<Account>()
    private val sessions = mutableMapOf<String, Account>()
    private val server = MockWebServer()
    private val features = listOf("repair", "snippets", "stories")
    private val token = Regex("\\{\\{([A-Za-z][A-Za-z0-9 -]{0,39})\\}\\}")
    private val saves = mutableMapOf<String, Int>()
    private val roNumber = Regex("[A-Z0-9][A-Z0-9 /_.-]{0,39}")
    private val phrases = JSONArray()
        .put(JSONObject().put("id", "while").put("text", "While we have your car,").put("finalOnly", false))
        .put(JSONObject().put("id", "also").put("text", "We also found that").put("finalOnly", false))
        .put(JSONObject().put("id", "last").put("text", "Last,").put("finalOnly", true))
    private val master = listOf(
        repair("ford-brakes", "ford", "Front brake pads", "289.95", "Front pads are worn close to the limit."),
        repair("ford-battery", "ford", "Battery replacement", "219.00", null),
        repair("ford-alignment", "ford", "Wheel alignment", null, "Tires are wearing unevenly."),
        repair("mini-brakes", "mini", "Brake fluid exchange", "129.00", null),
        repair("mini-wipers", "mini", "Wiper blades", "39.95", null),
        repair("bmw-oil", "bmw", "Oil service", "149.00", null),
        repair("volkswagen-coolant", "volkswagen", "Coolant flush", "179.00", null),
        repair("mercedes-benz-cabin", "mercedes-benz", "Cabin air filter", "89.00", null),
    )
    private val storeRepairs = listOf(repair("store-detail", "other", "Interior detail", "149.00", null).put("source", "store"))

    init {
        val harbor = Store("harbor", "Harbor Motors", "both", true).apply {
            technicianWorkspace = true; roLookupEnabled = true; brands += listOf("ford", "mini")
            promise = JSONObject().put("timeZone", timeZone).put("start", "08:00").put("split", "12:00").put("end", "18:00")
        }
        val setup = Store("northside", "New dealership", "both", false).apply { timeZone = "America/Chicago" }
        val bayview = Store("bayview", "Bayview Auto", "coach", true)
        val lakeside = Store("lakeside", "Lakeside Motors", "coach", true)
        stores += listOf(harbor, setup, bayview, lakeside)
        join(harbor, account("manager@harbor.test", "Morgan Lee"), "manager", "Service Manager")
        val advisor = account("advisor@harbor.test", "Avery Park")
        join(harbor, advisor, "advisor", "Service Advisor")
        join(harbor, account("coach@harbor.test", "Casey Diaz"), "coach")
        join(harbor, account("tech@harbor.test", "Taylor Brooks"), "technician")
        join(harbor, account("jordan@harbor.test", "Jordan Reyes"), "advisor")
        join(setup, account("setup@northside.test", "Sam Ortiz"), "manager")
        account("newhire@harbor.test", "Riley Chen").let { join(harbor, it, "advisor"); it.hasPassword = false }
        account("owner@northside.test", "Drew Patel").let {
            join(setup, it, "manager"); it.hasPassword = false
            it.managerSetupEmail = "gm@northside.test"; it.managerCode = "482913"
        }
        account("multi@bayview.test", "Jamie Fox").let { join(bayview, it, "advisor"); join(lakeside, it, "advisor"); it.legalAccepted = false }
        advisor.preferences.put("pocket-coach-personal-snippets", JSONArray().put(
            JSONObject().put("id", "mine-follow").put("title", "My follow-up").put("body", "I will call you after lunch with an update.").put("abbreviation", "/follow")
        ).toString()).put("pocket-coach-snippet-favorites", JSONArray().put("standard:thanks").toString())
            .put("pocket-coach-app-tip-favorites", "[]")
        harbor.quotes += quote(harbor, listOf(master[0]), copiedText = "Front brake pads: Front pads are worn close to the limit. $289.95. Total $289.95.")
        harbor.quotes += quote(harbor, listOf(master[1], master[4]), copiedText = null)
    }

    val baseUrl: String get() = server.url("/").toString()

    fun account(email: String) = accounts.first { it.email == email }

    fun store(id: String) = stores.first { it.id == id }

    fun member(email: String, storeId: String = "harbor") = store(storeId).members.first { it.account.email == email }

    override fun before() {
        server.useHttps(certificate.let { HandshakeCertificates.Builder().heldCertificate(it).build() }.sslSocketFactory())
        server.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest): MockResponse = answer(request)
        }
        server.start()
        System.setProperty("coach.baseUrl", baseUrl)
    }

    override fun after() {
        server.close()
        // Compose hands state changes to the main thread; running what the app left queued there
        // keeps it from being dropped when Robolectric resets the thread for the next test.
        ShadowLooper.idleMainLooper()
    }

    private fun account(email: String, name: String) = Account(email, name, "Coach2026!").also { accounts += it }

    private fun join(store: Store, account: Account, role: String, title: String? = null) {
        store.members += Member("${store.id}-${store.members.size + 1}", account, role, title)
    }

    private fun repair(id: String, brand: String, name: String, price: String?, finding: String?) = JSONObject()
        .put("id", id).put("source", "master").put("name", name).put("brand", brand).put("fixedPrice", price).put("automaticFinding", finding)

    private fun quote(store: Store, repairs: List<JSONObject>, copiedText: String?): JSONObject {
        val items = JSONArray(repairs.map {
            JSONObject().put("id", it.getString("id")).put("source", "master").put("price", it.getString("fixedPrice"))
                .put("finding", it.optString("automaticFinding")).put("repair", it).put("name", it.getString("name"))
                .put("shortName", it.getString("name"))
        })
        return JSONObject().put("id", UUID.randomUUID().toString()).put("store", store.id).put("names", JSONArray(repairs.map { it.getString("name") }))
            .put("updatedAt", "2026-12-01 09:30").put("copied", copiedText != null).put("snapshot", JSONObject().put("items", items))
            .put("copiedText", copiedText ?: JSONObject.NULL)
    }

    @Synchronized
    private fun answer(request: RecordedRequest): MockResponse {
        val path = request.url.encodedPath.removePrefix("/")
        val body = request.body?.utf8()?.takeIf { it.isNotBlank() }?.let(::JSONObject)
        val cookie = request.headers["Cookie"].orEmpty().split(";").map(String::trim).firstOrNull { it.startsWith("session=") }
        val account = cookie?.removePrefix("session=")?.let(sessions::get)
        return try {
            when (path) {
                "api/auth/login" -> login(body!!)
                "api/auth/logout" -> {
                    cookie?.removePrefix("session=")?.let(sessions::remove)
                    MockResponse.Builder().code(200).addHeader("Set-Cookie", "session=; Path=/; Max-Age=0; Secure; HttpOnly").body("{}").build()
                }
                else -> json(route(path, body, account))
            }
        } catch (refusal: Refusal) {
            MockResponse(refusal.code, Headers.headersOf("Content-Type", "application/json"), JSONObject().put("error", refusal.message).toString())
        }
    }

    private fun json(value: Any) = MockResponse(200, Headers.headersOf("Content-Type", "application/json"), value.toString())

    private fun login(body: JSONObject): MockResponse {
        val account = accounts.firstOrNull { it.email.equals(body.optString("email"), true) && it.password == body.optString("password") }
            ?: throw Refusal(401, "That email and password don't match an account.")
        // With a single dealership there is nothing to choose, so it is chosen at sign-in.
        memberships(account).singleOrNull()?.let { account.storeId = it.first.id }
        val id = UUID.randomUUID().toString()
        sessions[id] = account
        return MockResponse.Builder().code(200).addHeader("Set-Cookie", "session=$id; Path=/; Secure; HttpOnly").body("{}").build()
    }

    private fun memberships(account: Account) = stores.flatMap { store -> store.members.filter { it.account == account }.map { store to it } }

    private fun chosen(account: Account) = memberships(account).firstOrNull { it.first.id == account.storeId }

    private fun route(path: String, body: JSONObject?, account: Account?): Any {
        when (path) {
            "api/session" -> return snapshot(account)
            "lessons.json", "tips.json" -> return JSONArray(File("src/main/assets/$path").readText())
        }
        account ?: throw Refusal(401, "Sign in again.")
        when (path) {
            "api/auth/password" -> {
                if (body!!.optString("password").length < 8) throw Refusal(400, "Use at least 8 characters.")
                account.password = body.getString("password"); account.hasPassword = true
                return JSONObject()
            }
            "api/auth/setup-manager" -> {
                if (!body!!.optString("managerEmail").equals(account.managerSetupEmail, true) || body.optString("code") != account.managerCode) {
                    throw Refusal(400, "That manager email and code don't match the code we sent.")
                }
                if (body.optString("password").length < 8) throw Refusal(400, "Use at least 8 characters.")
                account.password = body.getString("password"); account.hasPassword = true
                account.managerSetupEmail = null; account.managerCode = null
                return JSONObject()
            }
            "api/legal/accept" -> { account.legalAccepted = true; return JSONObject() }
            "api/store" -> {
                val id = body!!.getString("id")
                if (memberships(account).none { it.first.id == id }) throw Refusal(403, "You are not a member of that dealership.")
                account.storeId = id
                return JSONObject()
            }
        }
        val (store, member) = chosen(account) ?: throw Refusal(409, "Choose a dealership first.")
        return when (path) {
            "api/work" -> work(store, member, body!!)
            "api/app-tips" -> JSONObject().put("storeId", store.id).put("memberId", member.id).put("tips", appTips())
            "api/promise-times" -> promiseTimes(store, member, body)
            "api/tire-measurements" -> manager(store, member).also { store.unit = body!!.getString("unit") }.let { JSONObject() }
            "api/team-brands" -> manager(store, member).let {
                val brand = body!!.getString("brand")
                if (body.getString("action") == "add") { if (brand !in store.brands) store.brands += brand } else store.brands -= brand
                JSONObject()
            }
            "api/technical-stories" -> manager(store, member).also { store.technicianWorkspace = true }.let { JSONObject() }
            "api/team-members/role" -> changeRole(store, member, body!!)
            "api/store-writing-access" -> writingAccess(store, member, body)
            "api/phone-writing" -> manager(store, member).also { store.phoneWritingEnabled = body!!.getBoolean("enabled") }.let { JSONObject() }
            "api/quote-pricing" -> manager(store, member).let {
                body?.let { store.pricing = it.getString("mode") }
                JSONObject().put("mode", store.pricing)
            }
            "api/team-snippets" -> teamSnippets()
            "api/personal-snippets/insertion" -> JSONObject().put("snippets", JSONArray(personal(account).filterNot { it.optBoolean("hidden") }))
            "api/mobile/promise-times" -> JSONObject().put("periods", periods(store))
            "api/mobile/snippet-preview" -> preview(store, body!!)
            "api/ro-stories" -> roStories(store, member, body!!)
            "api/ro-quote" -> roQuote(store, body!!)
            "api/repair-catalog" -> builder(store, member).let {
                JSONObject().put("repairs", JSONArray(catalog(store))).put("pricing", store.pricing)
                    .put("transitions", JSONObject().put("phrases", phrases).put("custom", store.custom).put("disabled", store.disabled))
            }
            "api/transition-phrases" -> builder(store, member).let {
                store.custom = body!!.getJSONArray("custom"); store.disabled = body.getJSONArray("disabled")
                JSONObject().put("custom", store.custom).put("disabled", store.disabled)
            }
            "api/quotes" -> writeQuote(store, member, body!!)
            "api/recent-quotes" -> recentQuotes(store, member, body)
            else -> throw Refusal(404, "There is no $path here.")
        }
    }

    private fun snapshot(account: Account?): JSONObject {
        account ?: return JSONObject().put("signedIn", false)
        val snapshot = JSONObject().put("signedIn", true).put("email", account.email).put("hasPassword", account.hasPassword)
            .put("legalAccepted", account.legalAccepted).put("revision", account.revision).put("preferences", account.preferences)
            .put("teams", JSONArray(memberships(account).map { JSONObject().put("id", it.first.id).put("name", it.first.name) }))
            .put("managerSetupEmail", account.managerSetupEmail)
        val (store, member) = chosen(account) ?: return snapshot
        return snapshot.put("store", storeView(store, member))
            .put("members", JSONArray(store.members.map {
                JSONObject().put("id", it.id).put("name", it.account.name).put("email", it.account.email).put("role", it.role)
                    .put("roles", JSONArray(it.roles)).put("jobTitle", it.jobTitle ?: JSONObject.NULL)
            }))
            .put("advisors", JSONArray(store.members.filter { it.role == "advisor" }.map {
                JSONObject().put("id", it.id).put("name", it.account.name).put("email", it.account.email)
            }))
            .put("assignments", JSONArray(store.assignments.filter { it.getString("advisor") == member.id }))
            .put("study", member.study)
    }

    private fun storeView(store: Store, member: Member): JSONObject {
        val available = store.productAccess != "coach"
        val view = JSONObject()
        for (feature in features) {
            // Tech Stories also need the technician workspace and a technical or admin role.
            val stories = feature != "stories" || store.technicianWorkspace && member.roles.any { it in setOf("technician", "tech_admin", "manager") }
            val enabled = available && stories && store.storeEnabled.getValue(feature) && member.permissions.getValue(feature)
            view.put(feature, JSONObject().put("enabled", enabled).put("available", available).put("storeEnabled", store.storeEnabled.getValue(feature)))
        }
        return JSONObject().put("id", store.id).put("memberId", member.id).put("name", store.name).put("role", member.role)
            .put("roles", JSONArray(member.roles)).put("productAccess", store.productAccess).put("ready", store.ready)
            .put("phoneWritingEnabled", store.phoneWritingEnabled).put("technicianWorkspace", store.technicianWorkspace)
            .put("roLookupEnabled", store.roLookupEnabled).put("unit", store.unit).put("timeZone", store.timeZone)
            .put("brands", JSONArray(store.brands)).put("expansion", JSONObject().put("snippetPrefix", "/")).put("features", view)
    }

    private fun manager(store: Store, member: Member) {
        if (member.role != "manager") throw Refusal(403, "Only a Store Admin of ${store.name} can change this.")
    }

    private fun builder(store: Store, member: Member) {
        if (!storeView(store, member).getJSONObject("features").getJSONObject("repair").getBoolean("enabled") ||
            member.role !in setOf("manager", "advisor", "coach")
        ) throw Refusal(403, "Repair Builder is not on for you at ${store.name}.")
    }

    private fun work(store: Store, member: Member, body: JSONObject): JSONObject {
        val data = body.optJSONObject("data") ?: JSONObject()
        when (body.getString("action")) {
            "setup" -> {
                manager(store, member)
                if (store.ready) throw Refusal(409, "${store.name} is already set up.")
                store.name = data.getString("name").trim().ifEmpty { throw Refusal(400, "Name the dealership.") }
                store.timeZone = data.getString("timeZone"); store.ready = true
            }
            "timezone" -> { manager(store, member); store.timeZone = data.getString("timeZone") }
            "study" -> member.study.put(data.getInt("lesson").toString(), LocalDateTime.now().toString())
            "complete" -> store.assignments.firstOrNull { it.getString("id") == data.getString("id") && it.getString("advisor") == member.id }
                ?.put("completed", true) ?: throw Refusal(404, "That assignment is gone.")
            "preferences" -> {
                if (data.getInt("revision") != member.account.revision) throw Refusal(409, "Your preferences changed on another device. Reload and try again.")
                member.account.preferences = data.getJSONObject("value"); member.account.revision += 1
            }
            "assign" -> return assign(store, member, data)
            else -> throw Refusal(400, "Unknown action.")
        }
        return JSONObject()
    }

    private fun assign(store: Store, member: Member, data: JSONObject): JSONObject {
        if (member.role !in setOf("manager", "coach")) throw Refusal(403, "Only a Store Admin or Coach can assign lessons.")
        val lessons = data.optJSONArray("lessons")?.let { a -> List(a.length(), a::getInt) } ?: listOf(data.getInt("lesson"))
        val refresher = data.optBoolean("refresher")
        val outcomes = JSONArray()
        for (id in data.getJSONArray("recipients").let { a -> List(a.length(), a::getString) }) {
            val advisor = store.members.firstOrNull { it.id == id && it.role == "advisor" } ?: throw Refusal(400, "That advisor is not at ${store.name}.")
            for (lesson in lessons) {
                val rows = store.assignments.filter { it.getString("advisor") == id && it.getInt("lesson") == lesson }
                val done = advisor.study.has(lesson.toString()) || rows.any { it.getBoolean("completed") }
                val label = when {
                    rows.any { !it.getBoolean("completed") } -> "Already assigned to"
                    done && !refresher -> "Prior completion counted"
                    done -> "Refresher sent to"
                    else -> "Lesson sent to"
                }
                if (label != "Already assigned to") store.assignments += JSONObject().put("id", UUID.randomUUID().toString()).put("advisor", id)
                    .put("lesson", lesson).put("completed", label == "Prior completion counted").put("intro", data.optString("intro"))
                outcomes.put(JSONObject().put("name", advisor.account.name).put("label", label).put("lesson", lesson))
            }
        }
        return JSONObject().put("outcomes", outcomes)
    }

    private fun appTips() = JSONArray(listOf(
        Triple(2, "Repair Builder", "Start a quote from the catalog" to "Open Repair builder, add each repair, and check every price before you write the quote."),
        Triple(4, "Snippets", "Find a snippet fast" to "Search by a word from the title, the wording or the code."),
        Triple(7, "Web", "Print a quote" to "Printing is done from the desktop site."),
        Triple(10, "Lessons", "Finish a lesson" to "Read the lesson, try it at the counter, then mark it complete."),
        Triple(110, "Tech Stories", "Open a repair order" to "Type the RO number and open it to add what the technician found."),
        Triple(112, "Account", "Switch dealerships" to "Members of more than one dealership can switch from the account screen."),
    ).map { (id, section, text) -> JSONObject().put("id", id).put("section", section).put("title", text.first).put("body", text.second) })

    private fun promiseTimes(store: Store, member: Member, body: JSONObject?): JSONObject {
        manager(store, member)
        if (body != null) {
            store.timeZone = body.getString("timeZone")
            store.promise = JSONObject(store.promise.toString()).put("timeZone", store.timeZone).put("hours", body.getJSONObject("hours"))
        }
        return JSONObject().put("settings", JSONObject(store.promise.toString()).put("timeZone", store.timeZone))
    }

    private fun changeRole(store: Store, member: Member, body: JSONObject): JSONObject {
        manager(store, member)
        val target = store.members.firstOrNull { it.id == body.getString("id") } ?: throw Refusal(404, "That person is not at ${store.name}.")
        if (target == member) throw Refusal(403, "You can't change your own role.")
        val expected = body.getJSONArray("expectedRoles").let { a -> List(a.length(), a::getString).toSet() }
        if (target.role != body.getString("expectedRole") || target.roles.toSet() != expected) throw Refusal(409, "${target.account.name}'s role changed. Review it and try again.")
        target.role = body.getString("role")
        target.roles = listOfNotNull(target.role, body.optString("technicalRole").ifBlank { null }).toMutableList()
        return JSONObject()
    }

    private fun writingAccess(store: Store, member: Member, body: JSONObject?): JSONObject {
        manager(store, member)
        when (body?.getString("action")) {
            "store" -> store.storeEnabled[body.getString("feature")] = body.getBoolean("enabled")
            "members" -> {
                val changes = body.getJSONArray("changes").rows()
                for (change in changes) {
                    val target = store.members.firstOrNull { it.id == change.getString("memberId") } ?: throw Refusal(404, "That person is not at ${store.name}.")
                    if (target.permissions[change.getString("feature")] != change.getBoolean("expected")) {
                        throw Refusal(409, "${target.account.name}'s access changed elsewhere. Review it and try again.")
                    }
                }
                changes.forEach { change -> store.members.first { it.id == change.getString("memberId") }.permissions[change.getString("feature")] = change.getBoolean("enabled") }
            }
        }
        val members = JSONObject()
        store.members.forEach { person -> members.put(person.id, JSONObject(features.associateWith { JSONObject().put("storeEnabled", person.permissions.getValue(it)) })) }
        return JSONObject().put("features", JSONObject(features.associateWith { JSONObject().put("available", store.productAccess != "coach") }))
            .put("employees", JSONArray(store.members.filter { it != member }.map {
                JSONObject().put("id", it.id).put("name", it.account.name).put("email", it.account.email).put("role", it.role)
            })).put("members", members)
    }

    private fun teamSnippets(): JSONObject {
        fun snippet(id: String, title: String, body: String, code: String) = JSONObject().put("id", id).put("title", title).put("body", body).put("abbreviation", code)
        val stock = JSONArray()
            .put(snippet("standard:thanks", "Thank you", "Thank you for your visit today. We appreciate your business.", "/thanks"))
            .put(snippet("standard:update", "Status update", "Hi {{Customer name}}, your car is in progress. We will update you {{Next update time}}.", "/update"))
            .put(snippet("standard:ready", "Ready for pickup", "Your car is ready for pickup.", "/ready"))
            .put(snippet("standard:parts", "Waiting on parts", "We are waiting on a part for your car.", "/parts"))
        val overrides = JSONObject()
            .put("standard:parts", JSONObject().put("hidden", true))
            .put("standard:ready", JSONObject().put("template", snippet("standard:ready", "Ready for pickup", "Your car is ready. We are open until 7 PM tonight.", "/ready")))
            .put("team:loaner", JSONObject().put("template", snippet("team:loaner", "Loaner car", "A loaner car is waiting for you at the front desk.", "/loaner")))
        return JSONObject().put("stock", stock).put("snippets", overrides)
    }

    private fun personal(account: Account) =
        JSONArray(account.preferences.optString("pocket-coach-personal-snippets", "[]")).rows()

    private fun periods(store: Store): JSONArray {
        val today = LocalDate.now(ZoneId.of(store.timeZone))
        val times = JSONArray()
        var time = LocalTime.parse(store.promise.optString("start", "08:00")).withMinute(0).plusHours(1)
        val end = LocalTime.parse(store.promise.optString("end", "18:00"))
        while (time <= end) {
            times.put(JSONObject().put("value", time.toString()).put("label", time.format(DateTimeFormatter.ofPattern("h:mm a"))))
            time = time.plusHours(1)
        }
        fun period(value: String, date: LocalDate?, label: String, choices: JSONArray) =
            JSONObject().put("value", value).put("date", date?.toString() ?: "").put("label", label).put("disabled", false).put("times", choices)
        return JSONArray().put(period("today", today, "Today", times)).put(period("tomorrow", today.plusDays(1), "Tomorrow", times))
            .put(period("other", null, "Another time", JSONArray()))
    }

    private fun preview(store: Store, body: JSONObject): JSONObject {
        val values = body.optJSONObject("values") ?: JSONObject()
        val timing = body.optJSONObject("timing") ?: JSONObject()
        val periods = periods(store).rows()
        var missing: String? = null
        val text = token.replace(body.getString("body")) { match ->
            val field = match.groupValues[1]
            val value = if (field != "Next update time") values.optString(field).trim() else {
                val period = periods.firstOrNull { it.getString("value") == timing.optString("period") }
                when {
                    period == null -> ""
                    period.getString("value") == "other" -> timing.optString("custom").trim()
                    else -> period.getJSONArray("times").rows()
                        .firstOrNull { it.getString("value") == timing.optString("time") }
                        ?.let { "${period.getString("label").lowercase()} at ${it.getString("label")}" }.orEmpty()
                }
            }
            if (value.isEmpty() && missing == null) missing = field
            value
        }
        return if (missing != null) JSONObject().put("text", "").put("error", "Fill in $missing.") else JSONObject().put("text", text).put("error", "")
    }

    private fun roStories(store: Store, member: Member, body: JSONObject): Any {
        val view = storeView(store, member)
        when (body.optString("action")) {
            "setting" -> { manager(store, member); store.roLookupEnabled = body.getBoolean("enabled"); return JSONObject() }
            "finished" -> {
                builder(store, member)
                if (!store.roLookupEnabled) throw Refusal(403, "Starting quotes from Tech Stories is off.")
                return JSONArray(store.visits.filter { it.getString("number") == body.getString("number") }.mapNotNull { visit ->
                    val lines = visit.getJSONArray("lines").rows().filter { it.optString("text").isNotBlank() }
                    if (lines.isEmpty()) null else JSONObject().put("id", visit.getString("id")).put("store", store.id).put("member", visit.getString("member"))
                        .put("tech", visit.getString("tech")).put("created", visit.getString("created")).put("updated", visit.getString("updated"))
                        .put("lines", JSONArray(lines.map { line ->
                            JSONObject().put("id", line.getString("id")).put("name", line.getString("name")).put("number", line.optString("number"))
                                .put("text", line.getString("text")).put("brand", line.optString("brand", "other")).put("unit", line.optString("unit", store.unit))
                                .put("suggestion", JSONObject().put("id", "other").put("pending", false)
                                    .put("review", "Suggested: " + line.getJSONObject("edits").optString("recommendation")))
                        }))
                })
            }
        }
        if (!view.getJSONObject("features").getJSONObject("stories").getBoolean("enabled")) throw Refusal(403, "Tech Stories are not on for you.")
        val number = body.optString("ro")
        if (!roNumber.matches(number)) throw Refusal(400, "Enter a repair order number.")
        val mine = store.visits.filter { it.getString("number") == number && it.getString("member") == member.id }
        if (body.getString("action") == "mine") return JSONArray(mine.map { visit ->
            JSONObject().put("id", visit.getString("id")).put("revision", visit.getInt("revision")).put("created", visit.getString("created")).put("lines", visit.getJSONArray("lines"))
        })
        // A repeated request gets the revision its first save gave, and nothing is saved twice.
        saves[body.getString("request")]?.let { return JSONObject().put("revision", it) }
        val visit = mine.firstOrNull { it.getString("id") == body.getString("id") }
            ?: JSONObject().put("id", body.getString("id")).put("number", number).put("member", member.id).put("tech", member.account.name)
                .put("created", LocalDate.now().toString()).put("revision", 0).also { store.visits += it }
        if (visit.getInt("revision") != body.getInt("revision")) throw Refusal(409, "This repair order changed. Reopen it.")
        visit.put("lines", body.getJSONArray("lines")).put("revision", visit.getInt("revision") + 1).put("updated", Instant.now().toString())
        saves[body.getString("request")] = visit.getInt("revision")
        return JSONObject().put("revision", visit.getInt("revision"))
    }

    private fun catalog(store: Store) = master.filter { it.getString("brand") in store.brands } + storeRepairs

    private fun roQuote(store: Store, body: JSONObject): JSONObject {
        val visit = store.visits.firstOrNull { it.getString("id") == body.getString("visitId") } ?: throw Refusal(404, "That visit is gone.")
        if (visit.optString("updated") != body.getString("updated")) throw Refusal(409, "The technician changed this RO. Find it again.")
        val stories = visit.getJSONArray("lines").rows()
        val selection = body.getJSONArray("lines").rows().map { pick ->
            val story = stories.firstOrNull { it.getString("id") == pick.getString("line") && it.optString("text").isNotBlank() }
                ?: throw Refusal(409, "That story is not finished.")
            val edits = story.getJSONObject("edits")
            val line = JSONObject().put("finding", edits.optString("finding")).put("suggestedBy", visit.getString("tech"))
                .put("ro", JSONObject().put("line", story.getString("id")).put("visit", visit.getString("id")).put("number", visit.getString("number")))
            val repair = pick.optString("repair", "other")
            if (repair == "other") {
                // A write-in repair is named after the story and carries the technician's suggested action.
                line.put("repair", JSONObject().put("id", "other").put("source", "store").put("name", story.getString("name")).put("brand", story.optString("brand", "other")))
                    .put("writeIn", JSONArray().put(edits.optString("recommendation")))
            } else {
                val found = catalog(store).firstOrNull { it.getString("id") == repair } ?: throw Refusal(400, "That repair is not in the catalog.")
                line.put("repair", found).put("price", found.opt("fixedPrice"))
            }
        }
        return JSONObject().put("selection", JSONArray(selection))
    }

    private fun writeQuote(store: Store, member: Member, body: JSONObject): JSONObject {
        builder(store, member)
        val input = body.getJSONArray("lines").rows()
        if (input.isEmpty()) throw Refusal(400, "Add a repair first.")
        val rows = input.map { line ->
            val repair = if (line.has("writeIn")) JSONObject().put("id", line.getString("id")).put("source", line.getString("source")).put("name", line.getString("name"))
            else catalog(store).firstOrNull { it.getString("id") == line.getString("id") } ?: throw Refusal(400, "A repair is no longer in the catalog.")
            val price = line.getString("price").toBigDecimalOrNull()
            if (price == null || price.signum() < 0 || price.stripTrailingZeros().scale() > 2) throw Refusal(400, "Check the price of ${repair.getString("name")}.")
            JSONObject(line.toString()).put("repair", repair).put("name", repair.getString("name")).put("shortName", repair.getString("name"))
        }
        val pool = phrases.rows() + store.custom.rows()
        val off = List(store.disabled.length(), store.disabled::getString).toSet()
        val bundled = body.getString("pricing") == "bundled"
        val text = StringBuilder()
        rows.forEachIndexed { index, row ->
            val last = index == rows.lastIndex
            // Checked phrases come at random before the second repair and each one after it; a
            // final-only phrase only before the last.
            val phrase = if (index == 0) null else pool.filter { it.getString("id") !in off && (last || !it.optBoolean("finalOnly")) }.randomOrNull()
            val finding = row.optString("finding").ifBlank { row.getJSONObject("repair").optString("automaticFinding") }
            text.append(listOfNotNull(phrase?.getString("text"), row.getString("name") + ":", finding.ifBlank { null }).joinToString(" "))
            if (!bundled) text.append(" ${money(row.getString("price"))}.")
            text.append("\n")
        }
        val total = money(rows.sumOf { BigDecimal(it.getString("price")) }.toPlainString())
        text.append(if (!bundled) "Total $total." else "The price for ${if (rows.size == 1) "this repair" else if (rows.size == 2) "both repairs" else "all ${rows.size} repairs"} is $total.")
        val existing = store.quotes.firstOrNull { it.getString("id") == body.optString("id") }
        val quote = existing ?: JSONObject().put("id", UUID.randomUUID().toString()).put("store", store.id).also { store.quotes.add(0, it) }
        quote.put("names", JSONArray(rows.map { it.getString("name") })).put("updatedAt", LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm")))
            .put("copied", false).put("copiedText", JSONObject.NULL).put("snapshot", JSONObject().put("items", JSONArray(rows))).put("text", text.toString())
        return JSONObject().put("id", quote.getString("id")).put("text", text.toString())
    }

    private fun money(amount: String) = "$" + BigDecimal(amount).setScale(2).toPlainString()

    private fun recentQuotes(store: Store, member: Member, body: JSONObject?): JSONObject {
        builder(store, member)
        if (body == null) return JSONObject().put("quotes", JSONArray(store.quotes.map {
            JSONObject().put("id", it.getString("id")).put("names", it.getJSONArray("names")).put("updatedAt", it.getString("updatedAt")).put("copied", it.getBoolean("copied"))
        }))
        val quote = store.quotes.firstOrNull { it.getString("id") == body.getString("id") } ?: throw Refusal(404, "That quote is gone.")
        if (body.getString("action") == "copied") quote.put("copied", true).put("copiedText", body.getString("text"))
        return JSONObject().put("id", quote.getString("id")).put("snapshot", quote.getJSONObject("snapshot")).put("copiedText", quote.get("copiedText"))
    }

    companion object {
        /** One certificate for the JVM, trusted through the javax.net.ssl.trustStore properties. */
        val certificate: HeldCertificate by lazy {
            System.getProperty("coach.standIn.certificate")?.let { return@lazy HeldCertificate.decode(it) }
            val held = HeldCertificate.Builder().addSubjectAlternativeName("localhost").build()
            val store = KeyStore.getInstance("PKCS12").apply { load(null, null) }
            store.setCertificateEntry("coach-stand-in", held.certificate)
            val file = File.createTempFile("coach-stand-in", ".p12").apply { deleteOnExit() }
            file.outputStream().use { store.store(it, "stand-in".toCharArray()) }
            System.setProperty("javax.net.ssl.trustStore", file.path)
            System.setProperty("javax.net.ssl.trustStorePassword", "stand-in")
            System.setProperty("javax.net.ssl.trustStoreType", "PKCS12")
            System.setProperty("coach.standIn.certificate", held.certificatePem() + held.privateKeyPkcs8Pem())
            held
        }
    }
}
