/*
 * Drives a Jira REST API by running curl through runCommand, using token for credentials and
 * configJiraInstance as the base URL, and turns the JSON replies into Ticket values or printed
 * status lines. Ticket keys and release names arrive as String receivers. Lookups such as
 * findReleaseId and findTransition supply the ids that the actions findReleaseIdAndRelease and
 * migrateTicket need. Request bodies are written to files in cacheDir and sent with curl's @file
 * form. When demo is set, migrateTicket, the version release and createReleaseTicket print a skip
 * message instead of writing, but GET lookups still run.
 */
package utils

import model.Ticket
import org.json.JSONArray
import org.json.JSONObject
import unnamed.cacheDir
import unnamed.configCustomReleaseFields
import unnamed.configCustomRequireQAField
import unnamed.configJiraInstance
import unnamed.configReleaseAssignee
import unnamed.configReleaseProject
import unnamed.configTitle
import unnamed.demo
import unnamed.token
import java.io.File
import java.util.Objects
import java.util.stream.Collectors

/**
 * Each key is fetched on a parallel stream. Keys whose reply has no "fields" object are printed
 * and dropped, so the list can be shorter than the set.
 */
fun Set<String?>.retrieveTickets(): List<Ticket?> {
    fun retrieveTicket(ticket: String?): Ticket? {
        val output = runCommand(
                listOf("curl", "-sS",
                        "-X", "GET",
                        "--user", token,
                        "-H", "Content-Type: application/json",
                        "${configJiraInstance}rest/api/3/issue/" + ticket
                )
        )
        // A null reply is parsed as an empty object, which has no "fields", so it is reported as a
        // failed fetch.
        val obj = JSONObject(output ?: "{}").optJSONObject("fields")
        if (obj == null) {
            println("- Failed to fetch information for: $ticket - $output")
        }
        return obj?.let { convertToTicket(ticket, it) }
    }

    return this.parallelStream().map {
        retrieveTicket(it)
    }.filter {
        Objects.nonNull(it)
    }.collect(Collectors.toList())
}

/**
 * The receiver is the issue key. The transition is chosen by its target status name through
 * findTransition, and then POSTed. If no match is found, nothing is written or sent.
 */
fun String.migrateTicket(transition: String) {
    val transitionId = findTransition(transition)
    if (transitionId == null) {
        println("-- Couldn't find transition for $this")
        return
    }

    val any = JSONObject()
            .put("transition", JSONObject()
                    .put("id", transitionId))
    // Every call overwrites the same transition.json in cacheDir.
    val file = File(cacheDir, "transition.json")
    file.writeText(any.toString())

    if (demo) {
        println("-- Skipping the transition for this ticket")
    } else {
        val output = runCommand(
                listOf("curl", "-sS",
                        "-X", "POST",
                        "--user", token,
                        "-H", "Content-Type: application/json",
                        "--data", "@${file.absolutePath}",
                        "${configJiraInstance}rest/api/3/issue/" + this + "/transitions"
                )
        )

        // The code counts an empty reply as success and prints any returned body as an error.
        if (output.isNullOrEmpty()) {
            println("-- Transitioned ticket into: $transition")
        } else {
            println("-- ERROR: $output")
        }
    }
}

/**
 * The receiver is the release name, and it must equal a version's "name" exactly, case included.
 * The first match's "id" is returned. The result is null when nothing matches, or when the reply
 * is not a JSON array, because that throws and is caught.
 */
internal fun String.findReleaseId(project: String): String? {
    fun assertRelease(item: JSONObject?, name: String): Boolean {
        return name == item?.optString("name")
    }

    val output = runCommand(
            listOf("curl", "-sS",
                    "-X", "GET",
                    "--user", token,
                    "-H", "Content-Type: application/json",
                    "${configJiraInstance}rest/api/3/project/" + project + "/versions"
            )
    ) ?: "[]"
    try {
        // Elements that are not objects become null, and assertRelease returns false for them.
        val releases = JSONArray(output).map { it as? JSONObject }
        return releases.find { assertRelease(it, this) }?.optString("id")
    } catch (t: Throwable) {
        println("--- Failed to find the releaseId for this project ($project): ${t.message}")
        return null
    }
}

/**
 * Returns the parsed reply as is, with a null reply becoming an empty object. Parsing is not
 * inside a try here, so a JSONException from a non-JSON reply reaches the caller.
 */
internal fun getVersionIssueCount(id: String): JSONObject {
    fun unresolvedIssues(content: String): JSONObject {
        return JSONObject(content)
    }

    val output = runCommand(
            listOf("curl", "-sS",
                    "-X", "GET",
                    "--user", token,
                    "-H", "Content-Type: application/json",
                    "${configJiraInstance}rest/api/3/version/" + id + "/unresolvedIssueCount"
            )
    )
    return unresolvedIssues(output ?: "{}")
}

/**
 * Looks up the version id for the receiver name and marks that version released with a PUT. The id
 * is returned whenever it was found, even in demo mode or when the PUT prints an error.
 */
internal fun String.findReleaseIdAndRelease(project: String): String? {
    fun releaseProject(id: String?) {
        println("- $project Release: ${configJiraInstance}projects/${project}/versions/${id}")

        if (demo) {
            println("-- Skipping releasing the version on jira")
        } else {
            val output2 = runCommand(
                    listOf("curl", "-sS",
                            "-X", "PUT",
                            "--user", token,
                            "-H", "Content-Type: application/json",
                            "--data", """{"released": true}""",
                            "${configJiraInstance}rest/api/3/version/$id"
                    )
            )
            val trim = output2?.trim()
            // Any non-blank reply body is treated as an error.
            if (trim.isNullOrEmpty()) {
                println("-- Released the version on jira ($project) - $this")
            } else {
                println("-- ERROR ($project) - $this: $trim")
            }
        }
    }

    val releaseId = findReleaseId(project)
    if (releaseId == null) {
        println("-- Couldn't find id for release ($project) - $this")
    } else {
        releaseProject(releaseId)
    }
    return releaseId
}

/**
 * The receiver is the issue key. The name matches when it is a case-insensitive substring of a
 * transition's target status name, and the first one in list order wins. For example, "qa" matches
 * both "Ready for QA" and "In QA", and whichever comes first is used.
 */
internal fun String.findTransition(name: String): String? {
    fun findTransitionId(any: List<JSONObject?>, type: String): String? {
        fun IntRange.findTransition(any: List<JSONObject?>, type: String): String? {
            for (i in this) {
                val get = any[i]
                // A transition without a "to" object yields null here and is skipped.
                val found = get?.optJSONObject("to")?.optString("name")
                if (found != null && found.contains(type, ignoreCase = true)) {
                    return get?.optString("id")
                }
            }
            return null
        }

        return (0 until any.size).findTransition(any, type)
    }

    // Returns null when the reply has no "transitions" array. Elements that are not objects become
    // null entries, which the search passes over through the safe calls.
    fun parseTransitions(content: String): List<JSONObject?>? {
        val json = JSONObject(content)
        val transitions = json.optJSONArray("transitions")
        val map = transitions?.map {
            it as? JSONObject
        }
        return map
    }

    val output = runCommand(
            listOf("curl", "-sS",
                    "-X", "GET",
                    "--user", token,
                    "-H", "Content-Type: application/json",
                    "${configJiraInstance}rest/api/3/issue/" + this + "/transitions"
            )
    )
    val transitions = parseTransitions(output ?: "{}")
    val findTransition = findTransitionId(transitions ?: listOf(), name)
    return findTransition
}

/**
 * The receiver is the version name, used as fixVersion in a JQL search for issues labeled Release
 * in inProject. At most 12 issues are requested, with only status and key.
 */
internal fun String.findPreviousReleaseTickets(inProject: String): ArrayList<Ticket> {
    fun retrieveReleaseTickets(content: String): ArrayList<Ticket> {
        val list = arrayListOf<Ticket>()
        try {
            val any = JSONObject(content)
            // The printed total can exceed the number of issues processed, because the search asks
            // for at most 12.
            println("-- Found ${any.optInt("total")} matching release tickets to associate")
            (0 until (any.optJSONArray("issues")?.length() ?: 0)).forEach {
                // The key sits beside the issue's fields, which hold its status.
                val issue = any.optJSONArray("issues").getJSONObject(it)
                // A missing "fields" becomes an empty object, so convertToTicket gives that ticket
                // the status "To Do".
                val releaseTicket = convertToTicket(issue.optString("key"), issue.optJSONObject("fields") ?: JSONObject())
                println("--- Matching release ticket: ${releaseTicket.ticket}")
                list.add(releaseTicket)
            }
        } catch (t: Throwable) {
            // Tickets added before the exception stay in the returned list.
            println("--- Failed to retrieve previous release ticket: ${t.message}")
        }
        return list
    }

    val output = runCommand(
            listOf("curl", "-sS",
                    "-X", "POST",
                    "--user", token,
                    "-H", "Content-Type: application/json",
                    "--data", """{"jql":"project = $inProject AND fixVersion = $this AND labels = Release","startAt":0,"maxResults":12,"fields":["status","key"]}""",
                    "${configJiraInstance}rest/api/2/search"
            )
    )
    return retrieveReleaseTickets(output ?: "{}")
}

/**
 * The key comes from json's "key" and falls back to the given ticket when that field is absent.
 */
internal fun convertToTicket(ticket: String?, json: JSONObject): Ticket {
    val key = json.optString("key", ticket)
    // A blank config value is treated the same as an unset one, so no QA field is read.
    val customReleaseField = if (configCustomRequireQAField.isNullOrBlank()) {
        null
    } else {
        configCustomRequireQAField
    }
    // Only the first value of the custom field array is relevant
    val requireQAValue = customReleaseField?.let { json.optJSONArray(it)?.optString(0) }
    // A missing status object gives "To Do", while a status object without a name gives an empty
    // string.
    val status = json.optJSONObject("status")?.optString("name", "") ?: "To Do"

    // Only the exact uppercase strings count. "yes", an absent field or an unset config all give
    // null.
    fun requiresQA(value: String?) = when (value) {
        "YES" -> true
        "NO" -> false
        else -> null
    }

    return Ticket(key, status, requiresQA(requireQAValue))
}

//region Link Ticket
internal fun Ticket.linkWith(inwardIssue: String) {
    // Creates a "Relates" link with the given key as the inward issue and this ticket as the
    // outward one. Unlike the other writing calls, it does not check demo.
    val any = JSONObject()
    any.put("type", JSONObject()
            .put("name", "Relates"))
    any.put("inwardIssue", JSONObject()
            .put("key", inwardIssue))
    any.put("outwardIssue", JSONObject()
            .put("key", ticket))

    try {
        // The file is named after the ticket, so links for different tickets each get their own
        // file.
        val f = File(cacheDir, "jira_link_${ticket}.json")
        f.writeText(any.toString())
        val output = runCommand(
                listOf("curl", "-sS",
                        "-X", "POST",
                        "--user", token,
                        "-H", "Content-Type: application/json",
                        "--data", "@${f.absolutePath}",
                        "${configJiraInstance}rest/api/2/issueLink/"
                )
        )
        val trim = output?.trim()
        if (trim.isNullOrEmpty()) {
            println("-- Associated ticket $ticket to $inwardIssue")
        } else {
            println("-- ERROR: $trim")
        }
    } catch (t: Throwable) {
        println("--- Failed to link ticket ($inwardIssue): ${t.message}")
    }
}
//endregion

//region Release Creation
internal fun createReleaseTicket(releaseNotes: String?, versions: JSONArray?, version: String): String? {
    // Builds the fields of a Task in configReleaseProject, assigned to configReleaseAssignee. Its
    // Release label is the one findPreviousReleaseTickets searches for.
    val data = JSONObject()
    data.put("project", JSONObject().put("key", configReleaseProject))
    if (versions != null) {
        data.put("fixVersions", versions)
    }
    data.put("summary", "$configTitle $version")
    // A null releaseNotes is rendered as the text "null" by the string template.
    data.put("description", "    $releaseNotes    ")
    data.put("issuetype", JSONObject().put("name", "Task"))
    data.put("assignee", JSONObject().put("id", configReleaseAssignee))
    data.put("labels", JSONArray().put("Release"))

    val fields = JSONObject()
    fields.put("fields", data)
    // These keys go into data after data was placed under "fields". Because org.json stores the
    // object reference, they still appear in the body, and they can overwrite summary or other
    // defaults.
    configCustomReleaseFields?.let {
        it.keySet().forEach { field ->
            data.put(field, it[field])
        }
    }

    val f = File(cacheDir, "jira_data.json")
    f.writeText(fields.toString())

    if (demo) {
        println("-- Skipping the creation of the release ticket")
    } else {
        try {
            val output = runCommand(
                    listOf("curl", "-sS",
                            "-X", "POST",
                            "--user", token,
                            "-H", "Content-Type: application/json",
                            "--data", "@${f.absolutePath}",
                            "${configJiraInstance}rest/api/2/issue/"
                    )
            )
            val trim = output?.trim()
            // An empty key means no issue was created, and in that case the raw reply is printed.
            val key = JSONObject(trim ?: "{}").optString("key")
            if (key.isNotEmpty()) {
                println("- Assigning release ticket to 'qa': ${configJiraInstance}browse/" + key)
                // The new ticket is moved through the first transition whose target status
                // contains "qa".
                key.migrateTicket("qa")
                return key
            } else {
                println(trim)
            }
        } catch (t: Throwable) {
            println("--- Failed to create release ticket: ${t.message}")
        }
    }
    // Reached in demo mode, on a missing key, or after an exception.
    return null
}

//endregion
