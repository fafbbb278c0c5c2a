package utils

import java.io.BufferedReader
import java.io.IOException
import java.io.InputStreamReader
import java.io.StringWriter
import java.util.concurrent.TimeUnit
import kotlin.concurrent.thread
import unnamed.configPrBaseUrl
import unnamed.gitHubRegex
import unnamed.jiraRegex

fun runCommand(command: List<String>): String? {
  try {
    val process = ProcessBuilder(command)
        .redirectOutput(ProcessBuilder.Redirect.PIPE)
        .redirectError(ProcessBuilder.Redirect.DISCARD)
        .start()

    // The output is read while the command runs, so a full pipe can't stall it. A command still
    // running after 60 seconds is stopped.
    var output = ""
    val reader = thread { output = process.inputStream.bufferedReader().use { it.readText() } }
    if (!process.waitFor(60, TimeUnit.SECONDS)) process.destroyForcibly()
    reader.join()
    return output
  } catch(e: IOException) {
    e.printStackTrace()
    return null
  }
}

fun String.identifyFixVersion(): String {
  // the fix version is everything before the first "-"
  return this.split("-").first()
}

fun String.applySmartLinks(): String {
  var txt = this

  // Literal backslash-n sequences become spaces only for matching; txt keeps them.
  val jiraTickets: List<String> = jiraRegex.findAll(txt.replace("\\n", " "))
      .map { it.value.trim() }
      .toSet()
      .toList()

  // Deduplicated first, since replace hits every occurrence and a repeat would wrap a ticket
  // twice. A ticket followed by a digit is a longer key, such as APP-12 after APP-1, and is left to
  // its own replacement.
  jiraTickets.forEach { ticket ->
    txt = txt.replace(Regex(Regex.escape(ticket) + "(?![0-9])")) { "[$ticket|$ticket|smart-link]" }
  }

  val gitHubPrs: List<String> = gitHubRegex.findAll(txt)
      .map { it.groupValues[1] }
      .toSet()
      .toList()

  // Only a "#" number preceded by a space is rewritten.
  gitHubPrs.forEach { pr ->
    txt = txt.replace(" #$pr", " $configPrBaseUrl$pr")
  }

  return txt
}
