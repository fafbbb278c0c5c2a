/*
 * Runs a release from the command line: it reads the arguments and jira_magic_config.json,
 * collects the Jira ticket keys linked in the release description, moves eligible tickets on, runs
 * optional plugins, and creates a release ticket whose notes are the description converted to Jira
 * markup. The top-level vars are filled in by main before any imported utils helper is called, and
 * reading a lateinit one earlier throws. Previous release tickets are then linked to the new
 * ticket, the version is released in each associated project, and the results go to release.txt
 * and releaseMetaData.json in the cache directory.
 */
package unnamed

import java.io.File
import kotlin.system.exitProcess
import model.Ticket
import org.json.JSONArray
import org.json.JSONObject
import utils.applySmartLinks
import utils.createReleaseTicket
import utils.findPreviousReleaseTickets
import utils.findReleaseId
import utils.findReleaseIdAndRelease
import utils.getVersionIssueCount
import utils.identifyFixVersion
import utils.linkWith
import utils.migrateTicket
import utils.retrieveTickets
import utils.runCommand

/**
 * Set from the fourth argument; the plugin directory is resolved against it, and it is passed to
 * each plugin.
 */
private lateinit var projectDir: File
/**
 * Holds jira_magic_config.json and, in demo mode, demo.txt.
 */
private lateinit var configDir: File
/**
 * Created if absent; receives pluginOut.txt, release.txt and releaseMetaData.json.
 */
lateinit var cacheDir: File

/** Used to find links to JIRA tickets e.g. PROJ-3235 */
lateinit var jiraRegex: Regex

/** Used to find occurrences of GitHub PR tickets e.g. #345 */
val gitHubRegex = Regex(" #([0-9]{1,5})")

/**
 * The version of the release.
 * */
private var version: String = ""
/**
 * Set from the second argument.
 */
var token: String = ""

/**
 * Demo mode: a description of "demo" is replaced by the contents of demo.txt in the config directory.
 * */
var demo: Boolean = false

/**
 * Recomputed on every read from configVersionBase, so reading it before the config loads throws;
 * e.g. base android_ and version 1.2.0 give android_1.2.0.
 */
val resolvedVersion: String
    get() = configVersionBase + version
/**
 * Like resolvedVersion, but the version passes through identifyFixVersion first; this is the name
 * looked up as the Jira fix version.
 */
val resolvedTargetVersion: String
    get() = configVersionBase + version.identifyFixVersion()

lateinit var configJiraInstance: String
lateinit var configTitle: String
private lateinit var configDescriptionPlaceholder: String
private lateinit var configReleaseBaseUrl: String
lateinit var configReleaseAssignee: String
lateinit var configReleaseProject: String // The project for which the release ticket resides
private lateinit var configAssociatedProjects: Array<String> // Other projects to associate version with
/**
 * When true and the target fix version is missing in Jira, the ticket uses versionBase plus
 * configFallbackNextVersionName instead.
 */
private var configFallbackNextVersion: Boolean = false
private var configFallbackNextVersionName: String = "next"
/**
 * Prefix joined to the version in resolvedVersion, resolvedTargetVersion and the fallback name.
 */
private lateinit var configVersionBase: String
lateinit var configPrBaseUrl: String
/**
 * Relative to projectDir; when blank, no plugins run.
 */
private var configPluginDirectory: String = ""
/**
 * When false, ticket statuses are only listed, never moved.
 */
private var configMigrateTickets: Boolean = true
/**
 * Falls back to a built-in JSON object when the config has no customReleaseFields.
 */
var configCustomReleaseFields: JSONObject? = null
var configCustomRequireQAField: String = "customfield_10935"

fun main(args: Array<String>) {
    // Returns Nothing, so it can sit on the right of an elvis and the required fields stay
    // non-null Strings.
    fun exitMissing(field: String): Nothing {
        println("Requires a configuration field `$field`")
        exitProcess(1)
    }

    // Six arguments are needed: version, token, description, and the project, config and cache
    // directories; a seventh enables demo mode.
    if (args.size >= 6) {
        version = args[0]
        token = args[1]

        // This is our release notes
        var description = args[2]

        projectDir = File(args[3])
        if (!projectDir.exists()) {
            println("Provided projectDir does not exist. ${projectDir.absolutePath}")
            exitProcess(1)
        }

        configDir = File(args[4])
        if (!configDir.exists()) {
            println("Provided configDir does not exist. ${configDir.absolutePath}")
            exitProcess(1)
        }

        cacheDir = File(args[5])
        // mkdirs creates the directory when needed, so the check below fails only when creation
        // failed.
        cacheDir.mkdirs()
        if (!cacheDir.exists()) {
            println("Provided cacheDir does not exist. ${cacheDir.absolutePath}")
            exitProcess(1)
        }

        // Any non-empty seventh argument counts; e.g. "0" still enables demo mode.
        demo = args.size > 6 && args[6].isNotEmpty()

        println("Project directory: ${projectDir.absolutePath}")
        println("Config directory: ${configDir.absolutePath}")
        println("Cache directory: ${cacheDir.absolutePath}")

        val configFile = File(configDir, "jira_magic_config.json")
        if (configFile.exists()) {
            println("Loading Config")

            val json = JSONObject(configFile.readText())
            // optString with a null default yields null only when the key is absent, and
            // exitMissing then ends the run.
            configJiraInstance = json.optString("jiraInstance", null) ?: exitMissing("jiraInstance")
            configTitle = json.optString("title", null) ?: exitMissing("title")
            configDescriptionPlaceholder =
                json.optString("descriptionPlaceholder", null) ?: exitMissing("descriptionPlaceholder")
            configReleaseBaseUrl = json.optString("releaseBaseUrl", null) ?: exitMissing("releaseBaseUrl")
            configReleaseAssignee = json.optString("releaseAssignee", null) ?: exitMissing("releaseAssignee")
            configReleaseProject = json.optString("releaseProject", null) ?: exitMissing("releaseProject")
            // Non-string entries are dropped; without the key, only the release project is used.
            configAssociatedProjects = json.optJSONArray("associatedProjects")
                ?.mapNotNull { it as? String }
                ?.toTypedArray() ?: arrayOf(configReleaseProject)
            // Optional fields keep the defaults declared above when absent.
            configFallbackNextVersion = json.optBoolean("fallbackNextVersion", configFallbackNextVersion)
            configFallbackNextVersionName = json.optString("fallbackNextVersionName", configFallbackNextVersionName)
            configVersionBase = json.optString("versionBase", null) ?: exitMissing("versionBase")
            configPrBaseUrl = json.optString("prBaseUrl", null) ?: exitMissing("prBaseUrl")
            configPluginDirectory = json.optString("pluginDirectory", configPluginDirectory)
            configMigrateTickets = json.optBoolean("migrateTickets", configMigrateTickets)
            configCustomReleaseFields = json.optJSONObject("customReleaseFields")
                ?: JSONObject(
                    """
                            {
                                "customfield_10904": [
                                    {
                                        "value": "Android"
                                    }
                                ],
                                "customfield_10935": [
                                    "YES"
                                ]
                            }
                        """
                )
            configCustomRequireQAField = json.optString("customRequireQAField", "customfield_10935")

            println("Config:")
            println("-- jiraInstance: $configJiraInstance")
            println("-- title: $configTitle")
            println("-- releaseBaseUrl: $configReleaseBaseUrl")
            println("-- releaseAssignee: $configReleaseAssignee")
            println("-- releaseProject: $configReleaseProject")
            println("-- associatedProjects: ${configAssociatedProjects.joinToString()}")
            println("-- fallbackNextVersion: $configFallbackNextVersion")
            println("-- fallbackNextVersionName: $configFallbackNextVersionName")
            println("-- versionBase: $configVersionBase")
            println("-- version: $version")
            println("-- resolvedTargetVersion: $resolvedTargetVersion")
            println("-- prBaseUrl: $configPrBaseUrl")
            println("-- pluginDirectory: $configPluginDirectory")
            println()
            println("Doing jira migration for: ${version}")

            jiraRegex = Regex("${configJiraInstance}(.+?)([a-zA-Z]{3,4}-[0-9]{1,5})")
            if (demo) {
                println("-- Demo mode")

                // Only the literal description demo is replaced; any other description is used as
                // passed, even in demo mode.
                if (description == "demo") {
                    description = File(configDir, "demo.txt").readText().trimIndent()
                }
            }

            // Clean some files
            var mFile = File(cacheDir, "release.txt")
            // Both outputs are removed first, so files from an earlier run are not taken for this
            // run's results when no ticket is created.
            mFile.delete()

            mFile = File(cacheDir, "releaseMetaData.json")
            mFile.delete()

            // Extract the relevant tickets
            val relevantTickets = mutableSetOf<String>()
            // The set keeps each key once, even when the description links it several times.
            jiraRegex.findAll(description).forEach { matchResult ->
                relevantTickets.add(matchResult.groupValues[2])
            }

            println("Retrieve ticket information")
            // filterNotNull drops keys for which retrieveTickets produced no ticket.
            val tickets = relevantTickets.retrieveTickets().filterNotNull()

            if (!configMigrateTickets) {
                println("Migration of tickets disabled")
            }

            println("This release contains:")
            for (ticket in tickets) {
                println("- Ticket: ${ticket.ticket}, ${ticket.status}, ${ticket.requiresQA}")
                // Only tickets in Code Review or Waiting for deployment, compared
                // case-insensitively, are moved.
                if (configMigrateTickets && (ticket.status.equals("Code Review", ignoreCase = true) ||
                        ticket.status.equals("Waiting for deployment", ignoreCase = true))
                ) {
                    // Only requiresQA equal to false goes to done; every other value goes to qa.
                    if (ticket.requiresQA == false) {
                        ticket.ticket.migrateTicket("done")
                    } else {
                        ticket.ticket.migrateTicket("qa")
                    }
                }
            }

            println("Find and execute plugins")

            // Three outcomes: an empty string when no plugin directory is configured; the text of
            // the first plugin that leaves pluginOut.txt behind; or null when no plugin does or
            // the directory cannot be listed. Null later becomes an empty prefix.
            val pluginDescriptionOut: String? = if (configPluginDirectory.isNotBlank()) {
                val pluginsDir = File(projectDir, configPluginDirectory)
                println("- Looking in directory: ${pluginsDir.absolutePath}")

                // Plugins write their output to this file
                val pluginOut = File(cacheDir, "pluginOut.txt")
                // Deleted before any plugin runs, so only a file written during this run counts.
                pluginOut.delete()

                // Only the output of the first plugin that produces one is used.
                pluginsDir.listFiles()?.filter { it.name.endsWith("") }?.firstNotNullOfOrNull { file ->
                    println("-- Loaded: ${file.name}")

                    // Each file goes on the classpath and its name without extension is run as the
                    // main class; e.g. Notes.jar runs class Notes with the project directory and
                    // output path as arguments.
                    println(
                        runCommand(
                            listOf(
                                "java",
                                "-cp",
                                "${file.absolutePath}",
                                file.nameWithoutExtension,
                                projectDir.absolutePath,
                                pluginOut.absolutePath
                            )
                        )
                    )

                    // A non-null result stops firstNotNullOfOrNull, so later plugins are not run.
                    if (pluginOut.exists()) {
                        pluginOut.readText()
                    } else null
                }
            } else {
                ""
            }

            // The notes are the plugin output, the description and a Release section with
            // releaseBaseUrl plus version. Newlines become a backslash followed by n, and markdown
            // is mapped to Jira markup. Longer patterns go first: ### Fixes becomes h3. Fixes,
            // whereas replacing # first would leave ##h1. Fixes. Likewise, two spaces and a dash
            // become ** before a single dash becomes *.
            println("Create release ticket")

            // The placeholder goes in before the conversion, so it becomes Jira markup too.
            val noChanges = "- No changes"
            // The phrase - No changes is swapped for the configured placeholder, which then gets
            // the same markup conversion.
            if (description.contains(noChanges)) {
                description = description.replace(noChanges, configDescriptionPlaceholder)
            }

            // This is the release notes for this release.
            var releaseNotes = ((pluginDescriptionOut ?: "") + description +
                    "\\n\\n\n    ## Release\n    \n    * ${configReleaseBaseUrl}${version}\n    ".trimIndent())

                .replace("\n", "\\n")
                .replace("<br />", "\\n")
                .replace("#### ", "h4. ")
                .replace("### ", "h3. ")
                .replace("## ", "h2. ")
                .replace("# ", "h1. ")
                .replace("  - ", "** ")
                .replace("- ", "* ")

                .applySmartLinks()

            // E.g. versionBase android_ with the default name gives android_next.
            val fallback = "${configVersionBase}${configFallbackNextVersionName}"
            val jiraReleaseTickets: Collection<Ticket>
            val fixVersions: JSONArray?

            // Use the target fix version if it exists in jira, otherwise the fallback version when fallbackNextVersion is on
            if (resolvedTargetVersion.findReleaseId(configReleaseProject) != null) {
                // The target fix version exists, so its earlier release tickets are collected for
                // linking and it becomes the ticket's only fix version.
                println("-- Fix version exists in jira (${configReleaseProject}) - ${resolvedTargetVersion}")

                jiraReleaseTickets = resolvedTargetVersion.findPreviousReleaseTickets(configReleaseProject)
                fixVersions = JSONArray().put(JSONObject().put("name", resolvedTargetVersion))
            } else if (configFallbackNextVersion && fallback.findReleaseId(configReleaseProject) != null) {
                // Reached only with fallbackNextVersion on and the target version missing from the
                // release project.
                println("-- Fallback version exists in jira (${configReleaseProject}) - $fallback")

                jiraReleaseTickets = fallback.findPreviousReleaseTickets(configReleaseProject)
                fixVersions = JSONArray().put(JSONObject().put("name", fallback))
            } else {
                println("-- The fix version could not be found '${resolvedTargetVersion}' (${configReleaseProject}), can't assign version, nor migrate release ticket, or finish release version.")
                // Neither version exists, so the ticket is created without fix versions and
                // nothing is linked.
                jiraReleaseTickets = emptyList()
                fixVersions = null
            }

            // version is passed without versionBase, while fixVersions carries the full name.
            val releaseTicket = createReleaseTicket(releaseNotes, fixVersions, version)
            // release.txt exists after the run only when a non-blank ticket key or text came back.
            if (!releaseTicket.isNullOrBlank()) {
                mFile = File(cacheDir, "release.txt")
                mFile.writeText(releaseTicket)
            }

            // Populate Previous Release Tickets if we could find any.

            if (jiraReleaseTickets.isNotEmpty() && !releaseTicket.isNullOrBlank()) {
                // Linking needs both a created ticket and at least one previous release ticket.
                println("Associate previous release tickets")
                jiraReleaseTickets.forEach { ticket ->
                    ticket.linkWith(releaseTicket)
                }
            }

            // Adjust Release Version
            val releaseInformation = JSONObject()

            println("Update release versions")

            // A project gets an entry only when findReleaseIdAndRelease returns an id for
            // resolvedVersion, which uses the version without identifyFixVersion.
            configAssociatedProjects.forEach {
                val releaseMetaData = JSONObject()

                resolvedVersion.findReleaseIdAndRelease(
                    it
                )?.let { id ->
                    releaseMetaData.put("id", id)
                    // The issue count is looked up by the id returned for this project.
                    releaseMetaData.put("issueCount", getVersionIssueCount(id))

                    // Maps each associated project to its release id and issue count
                    releaseInformation.put(it, releaseMetaData)
                }
            }

            mFile = File(cacheDir, "releaseMetaData.json")
            // Written on every configured run, as {} when no project yielded an id; toString(0)
            // adds no indentation.
            mFile.writeText(releaseInformation.toString(0))
        } else {
            println("Requires a configuration file `jira_magic_config.json`")

            // Prints a sample config listing the keys read above.
            println(
                """
                {
                    "jiraInstance": "https://org.atlassian.net/",
                    "title": "[A] Test ",
                    "descriptionPlaceholder": "## 🚀 Features\n\n- Equal to previous tag\n\n## 🐛 Fixes\n\n- /",
                    "releaseBaseUrl": "https://github.com/org/repo/releases/tag/",
                    "releaseAssignee": "123456:123e786f-abc1-abc1-abc1-12345677",
                    "releaseProject": "PROJ",
                    "associatedProjects": ["PROJ", "PROJ2"],
                    "fallbackNextVersion": false,
                    "fallbackNextVersionName": "next",
                    "versionBase": "android_",
                    "prBaseUrl": "https://github.com/org/repo/pull/",
                    "pluginDirectory": "plugins/",
                }
            """.trimIndent()
            )
            // Exit code 1 marks every failed start: missing arguments, directories, config file or
            // required field.
            exitProcess(1)
        }
    } else {
        println("Requires the version, token, description, projectsDir and configsDir to be passed in")
        exitProcess(1)
    }
}
