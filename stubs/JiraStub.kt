// A stand-in for Jira Cloud's REST API, for tests and trial runs; not part of the program's jar.
// It answers only the calls that utils/Jira.kt makes, from a state seeded from a JSON file
// (see seed.json): issues by key with their fields, projects with their versions, and the
// workflow's transitions. Authentication is not checked.
package stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import org.json.JSONArray
import org.json.JSONObject

class JiraStub(seed: JSONObject, port: Int = 0) {
    /** Issue key to its fields. */
    val issues: JSONObject = seed.getJSONObject("issues")
    /** Project key to its versions: {"id", "name", "released"}. */
    val projects: JSONObject = seed.getJSONObject("projects")
    /** The workflow's transitions: {"id", "to": {"name"}}; every one is open from every status. */
    val transitions: JSONArray = seed.getJSONArray("transitions")
    private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0)
    val port: Int get() = server.address.port

    init {
        server.createContext("/") { exchange -> respond(exchange) }
        server.start()
    }

    fun stop() = server.stop(0)

    private fun respond(exchange: HttpExchange) {
        val (code, body) = try {
            handle(exchange.requestMethod, exchange.requestURI.path, exchange.requestBody.readBytes().decodeToString())
        } catch (e: Exception) {
            error(400, "Bad request: ${e.message}")
        }
        println("jira stub: ${exchange.requestMethod} ${exchange.requestURI.path} -> $code")
        val bytes = body.toByteArray()
        exchange.sendResponseHeaders(code, if (bytes.isEmpty()) -1 else bytes.size.toLong())
        if (bytes.isNotEmpty()) exchange.responseBody.use { it.write(bytes) }
        exchange.close()
    }

    private fun handle(method: String, path: String, body: String): Pair<Int, String> {
        // rest/api/N/<resource>/<id>/<sub-resource>
        val parts = path.trim('/').split('/').drop(3)
        val id = parts.getOrElse(1) { "" }
        val shape = parts.mapIndexed { i, part -> if (i == 1) "*" else part }.joinToString("/")
        val request = if (body.isBlank()) JSONObject() else JSONObject(body)
        return when ("$method $shape") {
            "GET issue/*" -> issues.optJSONObject(id)?.let { 200 to issue(id, it).toString() } ?: noIssue(id)
            "GET issue/*/transitions" ->
                if (issues.has(id)) 200 to JSONObject().put("transitions", transitions).toString() else noIssue(id)
            "POST issue/*/transitions" -> {
                val fields = issues.optJSONObject(id) ?: return noIssue(id)
                val wanted = request.getJSONObject("transition").getString("id")
                val transition = transitions.map { it as JSONObject }.find { it.getString("id") == wanted }
                    ?: return error(400, "Transition id '$wanted' is not valid for this issue.")
                fields.put("status", JSONObject().put("name", transition.getJSONObject("to").getString("name")))
                204 to ""
            }
            "GET project/*/versions" ->
                projects.optJSONArray(id)?.let { 200 to it.toString() } ?: error(404, "No project could be found with key '$id'.")
            "PUT version/*" -> {
                val version = version(id) ?: return noVersion(id)
                version.second.put("released", request.optBoolean("released", version.second.optBoolean("released")))
                200 to ""
            }
            "GET version/*/unresolvedIssueCount" -> {
                val (project, version) = version(id) ?: return noVersion(id)
                val counted = keysIn(project).map { issues.getJSONObject(it) }
                    .filter { versionNames(it).contains(version.getString("name")) }
                // An issue counts as unresolved here whenever its status name is not "Done",
                // whereas Jira counts by the issue's resolution field.
                val unresolved = counted.count { it.optJSONObject("status")?.optString("name") != "Done" }
                200 to JSONObject().put("issuesCount", counted.size).put("issuesUnresolvedCount", unresolved).toString()
            }
            "POST search" -> search(request)
            "POST issue" -> create(request.getJSONObject("fields"))
            "POST issueLink" -> link(request)
            else -> error(404, "No stand-in for $method $path")
        }
    }

    /** JQL of the form `field = value AND ...` over project, fixVersion and labels. */
    private fun search(request: JSONObject): Pair<Int, String> {
        val clauses = request.getString("jql").split(" AND ").map { it.split("=", limit = 2).map(String::trim) }
        val found = issues.keySet().sorted().filter { key ->
            val fields = issues.getJSONObject(key)
            // A clause on any other field, or with any operator but "=", simply matches nothing
            // here, whereas Jira rejects JQL it cannot parse with a 400.
            clauses.all { (field, value) ->
                when (field) {
                    "project" -> key.substringBefore('-') == value
                    "fixVersion" -> versionNames(fields).contains(value)
                    "labels" -> fields.optJSONArray("labels")?.contains(value) == true
                    else -> false
                }
            }
        }
        // With no fields list, each hit comes back with empty fields here, whereas Jira's search
        // returns the navigable fields by default.
        val names = request.optJSONArray("fields")?.map { it.toString() }?.toTypedArray() ?: arrayOf()
        val results = found.take(request.optInt("maxResults", 50))
            .map { key -> issue(key, JSONObject(issues.getJSONObject(key), *names)) }
        return 200 to JSONObject().put("total", found.size).put("issues", JSONArray(results)).toString()
    }

    private fun create(fields: JSONObject): Pair<Int, String> {
        val project = fields.getJSONObject("project").getString("key")
        if (!projects.has(project)) return error(400, "Specify a valid project ID or key")
        val next = keysIn(project).maxOfOrNull { it.substringAfter('-').toInt() }?.plus(1) ?: 1
        val key = "$project-$next"
        // A new issue always starts in "To Do" here, whatever the project; Jira uses the initial
        // status of the project's workflow.
        issues.put(key, fields.put("status", JSONObject().put("name", "To Do")))
        return 201 to JSONObject().put("id", (10000 + issues.length()).toString()).put("key", key).toString()
    }

    private fun link(request: JSONObject): Pair<Int, String> {
        val inward = request.getJSONObject("inwardIssue").getString("key")
        val outward = request.getJSONObject("outwardIssue").getString("key")
        val type = request.getJSONObject("type")
        for ((key, other, side) in listOf(Triple(outward, inward, "inwardIssue"), Triple(inward, outward, "outwardIssue"))) {
            val fields = issues.optJSONObject(key) ?: return noIssue(key)
            if (!fields.has("issuelinks")) fields.put("issuelinks", JSONArray())
            fields.getJSONArray("issuelinks").put(JSONObject().put("type", type).put(side, JSONObject().put("key", other)))
        }
        return 201 to ""
    }

    private fun keysIn(project: String) = issues.keySet().filter { it.substringBefore('-') == project }

    private fun issue(key: String, fields: JSONObject) = JSONObject().put("key", key).put("fields", fields)

    private fun versionNames(fields: JSONObject) =
        fields.optJSONArray("fixVersions")?.map { (it as JSONObject).optString("name") } ?: listOf()

    /** The project key and the version with that id. */
    private fun version(id: String) = projects.keySet().flatMap { project ->
        projects.getJSONArray(project).map { project to it as JSONObject }
    }.find { it.second.optString("id") == id }

    private fun noIssue(key: String) = error(404, "Issue does not exist or you do not have permission to see it: $key")

    private fun noVersion(id: String) = error(404, "Could not find version for id '$id'")

    private fun error(code: Int, message: String) =
        code to JSONObject().put("errorMessages", JSONArray().put(message)).toString()
}

/** Starts the stand-in: `stubs.JiraStubKt <port> <seed.json>`. */
fun main(args: Array<String>) {
    val stub = JiraStub(JSONObject(File(args[1]).readText()), args[0].toInt())
    println("Jira stand-in on http://localhost:${stub.port}/")
}
