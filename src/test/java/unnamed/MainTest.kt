/*
 * Runs the program's main entry point end to end against a local JiraStub HTTP server seeded from
 * stubs/seed.json, one job per test. Each run first writes jira_magic_config.json through
 * writeConfig. It then calls main either in this JVM through release, which captures System.out,
 * or in a child JVM through exitingRun. The checks read the printed output, the files main leaves
 * in the cache folder (release.txt, releaseMetaData.json, jira_data.json), and the stub's
 * in-memory issues and projects, which main changes over HTTP.
 */
package unnamed

import java.io.ByteArrayOutputStream
import java.io.File
import java.io.PrintStream
import javax.tools.ToolProvider
import org.json.JSONObject
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.Timeout
import org.junit.jupiter.api.io.TempDir
import stubs.JiraStub
import utils.findPreviousReleaseTickets

/** Each job of the program, run through main against the Jira stand-in seeded from stubs/seed.json. */
class MainTest {
    /**
     * JUnit makes a new folder for each test and deletes it afterwards, so no test sees another's
     * project, config or cache files.
     */
    @TempDir
    lateinit var dir: File
    /**
     * JUnit makes a new test instance for each method by default, so every test gets a fresh copy
     * of the seed and its own free port (port 0 asks the system for one).
     */
    private val jira = JiraStub(JSONObject(File("stubs/seed.json").readText()))
    private val project get() = File(dir, "project").apply { mkdirs() }
    private val configDir get() = File(dir, "config").apply { mkdirs() }
    /**
     * Never created here; the tests later read files from it, so main is expected to create the
     * folder itself.
     */
    private val cache get() = File(dir, "cache/missing")
    /**
     * A new array on each access, so a test that overwrites one slot through also leaves the next
     * call untouched; slot 3 is the project folder and slot 4 the config folder.
     */
    private val arguments get() = arrayOf("1.2.0", "me:token", "notes", project.path, configDir.path, cache.path)

    @AfterEach
    fun stop() = jira.stop()

    /**
     * Uses the same host and port as the jiraInstance that writeConfig sets.
     */
    private fun link(key: String) = "http://localhost:${jira.port}/browse/$key"

    private fun fields(key: String): JSONObject = jira.issues.getJSONObject(key)

    private fun status(key: String) = fields(key).query("/status/name")

    /**
     * release.txt holds the key of the ticket main created, such as APP-7, and that key is looked
     * up among the stub's issues.
     */
    private fun releaseTicket() = fields(File(cache, "release.txt").readText())

    /** Every optional field is set, since main keeps the last run's values as their defaults. */
    private fun writeConfig(vararg changes: Pair<String, Any>, without: String = "") {
        // The changes come after the base pairs, so a change to an existing key replaces it; for
        // example, "fallbackNextVersion" to true overrides false.
        val config = JSONObject(mapOf(
            "jiraInstance" to "http://localhost:${jira.port}/", "title" to "[A] Release",
            "descriptionPlaceholder" to "## Features\n\n- Same as before",
            "releaseBaseUrl" to "https://example.org/releases/", "releaseAssignee" to "user-1",
            "releaseProject" to "APP", "associatedProjects" to listOf("APP", "WEB"), "fallbackNextVersion" to false,
            "versionBase" to "android_", "prBaseUrl" to "https://example.org/pull/", "pluginDirectory" to "",
            "migrateTickets" to true) + changes)
        config.remove(without)
        File(configDir, "jira_magic_config.json").writeText(config.toString())
    }

    /** Runs main in this JVM and returns what it printed. */
    private fun release(description: String, vararg changes: Pair<String, Any>, version: String = "1.2.0", demo: String = ""): String {
        // The config is rewritten on every call, so changes given to an earlier release in the
        // same test do not carry over to the next one.
        writeConfig(*changes)
        val output = ByteArrayOutputStream()
        val console = System.out
        // Autoflush is on so that everything main prints reaches the buffer; the finally block
        // restores the console even if main throws.
        System.setOut(PrintStream(output, true))
        try {
            // The demo argument is always passed as the seventh argument, empty unless a test sets
            // it.
            main(arrayOf(version, "me:token", description, project.path, configDir.path, cache.path, demo))
        } finally {
            System.setOut(console)
        }
        return output.toString()
    }

    /** Runs main in a child JVM, for the runs that end the process. */
    private fun exitingRun(vararg args: String): Pair<Int, String> {
        // The child reuses this JVM's class path, so it finds the compiled main class and its
        // libraries.
        val process = ProcessBuilder("java", "-cp", System.getProperty("java.class.path"), "unnamed.MainKt", *args)
            .redirectErrorStream(true).start()
        // Stderr is merged into stdout, and all output is read before waitFor, so the child cannot
        // block on a full pipe.
        val output = process.inputStream.bufferedReader().readText()
        return process.waitFor() to output
    }

    @Test
    fun `too few arguments or a missing folder end the run`() {
        // A single argument is expected to give exit code 1 and nothing but the usage line.
        assertEquals(1 to "Requires the version, token, description, projectsDir and configsDir to be passed in\n", exitingRun("1.2.0"))
        val missing = File(dir, "missing").path
        val (code, output) = exitingRun(*arguments.also { it[3] = missing })
        assertEquals(1, code)
        assertTrue("Provided projectDir does not exist. $missing" in output, output)
        assertTrue("Provided configDir does not exist. $missing" in exitingRun(*arguments.also { it[4] = missing }).second)
    }

    @Test
    fun `the config file and its required fields are checked, optional fields keep their defaults`() {
        val (code, output) = exitingRun(*arguments)
        assertEquals(1, code)
        assertTrue("Requires a configuration file `jira_magic_config.json`\n{\n    \"jiraInstance\"" in output, output)
        writeConfig(without = "title")
        assertEquals(1 to "Requires a configuration field `title`", exitingRun(*arguments).let { it.first to it.second.lines()[4] })
        writeConfig(without = "associatedProjects")
        val run = exitingRun(*arguments)
        assertEquals(0, run.first, run.second)
        assertTrue("-- associatedProjects: APP\n-- fallbackNextVersion: false\n-- fallbackNextVersionName: next" in run.second)
    }

    @Test
    fun `each linked ticket is fetched once and listed with its status and requires-QA value`() {
        // APP-2 is linked twice, and APP-99 does not exist in the seed, so it is expected to be
        // reported as a failed fetch rather than to stop the run.
        val output = release(listOf("APP-1", "APP-2", "APP-2", "APP-3", "APP-99").joinToString(" and ") { link(it) })
        assertTrue("- Ticket: APP-1, Code Review, true" in output, output)
        assertTrue("- Ticket: APP-2, Waiting for deployment, false" in output)
        assertTrue("- Ticket: APP-3, Code Review, null" in output)
        assertEquals(1, Regex("Ticket: APP-2").findAll(output).count())
        assertTrue("- Failed to fetch information for: APP-99" in output)
    }

    @Test
    fun `tickets in review move to done without QA and to QA otherwise, unless migration is off`() {
        val keys = listOf("APP-1", "APP-2", "APP-3", "APP-4")
        val notes = keys.joinToString(" ") { link(it) }
        release(notes, "migrateTickets" to false)
        assertEquals(listOf("Code Review", "Waiting for deployment", "Code Review", "In Progress"), keys.map(::status))
        // With migration on, the tickets in Code Review move to In QA when requires-QA is true or
        // null. APP-2, whose value is false, moves to Done, and APP-4, In Progress, is left alone.
        release(notes)
        assertEquals(listOf("In QA", "Done", "In QA", "In Progress"), keys.map(::status))
    }

    @Test
    @Timeout(30)
    fun `only the first plugin that writes output runs, and its output leads the notes`() {
        for (name in listOf("First", "Second")) {
            val source = File(dir, "$name.java")
            // Each plugin prints 100000 characters before doing its work, so the run also covers a
            // plugin whose output exceeds a typical pipe buffer. It appends its name to ran.txt in
            // its first argument and writes its note to the file named by its second.
            source.writeText("""import java.nio.file.*; public class $name { public static void main(String[] a) throws Exception {
                System.out.print("-".repeat(100000));
                Files.writeString(Path.of(a[0], "ran.txt"), "$name\n", StandardOpenOption.CREATE, StandardOpenOption.APPEND);
                Files.writeString(Path.of(a[1]), "From $name\n"); } }""")
            // Each class is compiled into its own folder under project/plugins, which is the
            // pluginDirectory the run below names.
            ToolProvider.getSystemJavaCompiler().run(null, null, null, "-d", File(project, "plugins/$name").path, source.path)
        }
        release("notes", "pluginDirectory" to "plugins")
        val ran = File(project, "ran.txt").readLines()
        assertEquals(1, ran.size)
        // ran[0] is whichever plugin actually ran, so the check holds no matter which of the two
        // was first; the \\n is a literal backslash-n in the stored description.
        assertTrue(releaseTicket().getString("description").startsWith("    From ${ran[0]}\\nnotes"))
    }

    @Test
    fun `notes become Jira markup with smart links, PR links, the placeholder and a release section`() {
        val (url, longer) = link("APP-1") to link("APP-12")
        // APP-12 appears before APP-1, so a naive replacement of APP-1 would break the longer
        // key's link.
        release("## Fixes\n- Crash $longer $url #12\n- No changes")
        // The "## " heading becomes "h2. " and "- " items become "* ". The "- No changes" line
        // does not appear; the placeholder's Features section takes its place, and the release
        // section ends with releaseBaseUrl plus the version.
        assertEquals("    h2. Fixes\\n* Crash [$longer|$longer|smart-link] [$url|$url|smart-link] https://example.org/pull/12\\nh2. Features\\n\\n" +
            "* Same as before\\n\\n\\n    h2. Release\\n    \\n    * https://example.org/releases/1.2.0    ",
            releaseTicket().getString("description"))
    }

    @Test
    fun `the fix version is the part before the first dash, else the fallback when it is on`() {
        release("notes", version = "1.2.0-rc1")
        assertEquals("android_1.2.0", releaseTicket().query("/fixVersions/0/name"))
        // This pre-release version leaves the metadata empty, unlike the plain 1.2.0 run in the
        // release test.
        assertEquals("{}", File(cache, "releaseMetaData.json").readText())
        release("notes", version = "2.0.0")
        assertFalse(releaseTicket().has("fixVersions"))
        release("notes", "fallbackNextVersion" to true, version = "2.0.0")
        assertEquals("android_next", releaseTicket().query("/fixVersions/0/name"))
    }

    @Test
    fun `the release ticket is created with its fields, moved to QA and its key kept`() {
        release("notes", "customReleaseFields" to mapOf("customfield_20000" to listOf("iOS")))
        // The stub numbers a new key one past the highest existing key in the project, so APP-7
        // follows the seed's APP-6.
        assertEquals("APP-7", File(cache, "release.txt").readText())
        val ticket = releaseTicket()
        assertEquals(listOf("In QA", "[A] Release 1.2.0", "Task", "user-1", "Release", "android_1.2.0", "iOS"),
            listOf("/status/name", "/summary", "/issuetype/name", "/assignee/id", "/labels/0", "/fixVersions/0/name",
                "/customfield_20000/0").map(ticket::query))
    }

    @Test
    fun `earlier release tickets of the fix version are linked to the new one`() {
        release("notes")
        // The link appears on APP-5 with the new ticket APP-7 as its inward side, while APP-6 gets
        // none.
        assertEquals(listOf("Relates", "APP-7"), listOf("/issuelinks/0/type/name", "/issuelinks/0/inwardIssue/key").map(fields("APP-5")::query))
        assertFalse(fields("APP-6").has("issuelinks"))
        assertEquals(listOf("Done", "In QA"), "android_1.2.0".findPreviousReleaseTickets("APP").map { it.status })
    }

    @Test
    fun `the version is released in each associated project with its id and issue counts`() {
        release("notes")
        assertEquals(listOf(true, false, true), listOf("/APP/0/released", "/APP/1/released", "/WEB/0/released").map(jira.projects::query))
        val meta = JSONObject(File(cache, "releaseMetaData.json").readText())
        // The stub counts an issue as unresolved when its status is not Done, so 5 of the 6 APP
        // issues on the version are unresolved.
        assertEquals(listOf("100", 6, 5, "200", 1, 0), listOf("/APP/id", "/APP/issueCount/issuesCount",
            "/APP/issueCount/issuesUnresolvedCount", "/WEB/id", "/WEB/issueCount/issuesCount",
            "/WEB/issueCount/issuesUnresolvedCount").map(meta::query))
    }

    @Test
    fun `demo mode takes the notes from demo-txt and changes nothing in Jira`() {
        File(configDir, "demo.txt").writeText("- Crash ${link("APP-1")}")
        // Both objects are captured as text before the run, so any write to issues or projects in
        // demo mode changes the string and fails the check below.
        val before = "${jira.issues}${jira.projects}"
        release("demo", demo = "yes")
        assertEquals(before, "${jira.issues}${jira.projects}")
        // The description argument is just "demo"; the smart link can only come from demo.txt, and
        // the request body is written to jira_data.json instead of being sent.
        assertTrue("|smart-link]" in JSONObject(File(cache, "jira_data.json").readText()).query("/fields/description").toString())
        assertTrue(File(cache, "transition.json").exists())
        assertFalse(File(cache, "release.txt").exists())
    }
}
