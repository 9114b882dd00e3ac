// The example's entry point (README): runs a file of calls, one JSON object a line, through the
// host stand-in under Robolectric, and prints each line with what came back.
package com.telretor.host

import java.io.File
import kotlin.system.exitProcess
import org.junit.Test
import org.junit.runner.JUnitCore
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

object HostMain {
  @JvmStatic
  fun main(args: Array<String>) {
    System.setProperty("host.calls", args.firstOrNull()?.takeIf { it.isNotBlank() } ?: "example/calls.jsonl")
    val result = JUnitCore.runClasses(HostRun::class.java)
    result.failures.forEach { System.err.println(it.trace) }
    exitProcess(if (result.wasSuccessful()) 0 else 1)
  }
}

@RunWith(RobolectricTestRunner::class)
class HostRun {
  @Test
  fun run() {
    val host = Host()
    File(System.getProperty("host.calls")).readLines().filter { it.isNotBlank() && !it.startsWith("#") }.forEach {
      println(host.run(it))
    }
  }
}
