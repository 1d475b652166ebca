// Starts the stand-ins of stubs/ on this machine (the analysis server on 127.0.0.1:8001, the ASR
// service on 127.0.0.1:8002). Run standalone with
// `mvn -q test-compile exec:java -Dexec.classpathScope=test -Dexec.mainClass=stubs.StandInsKt`.
package stubs

import okhttp3.mockwebserver.MockWebServer

object StandIns {
    const val ASR_URL = "ws://127.0.0.1:8002/api/v2/asr"

    /** Starts both stand-ins; the app reaches them through the settings that pom.xml gives the tests. */
    fun start(): List<MockWebServer> = listOf(AnalysisServerStub().start(), AsrServerStub().start())
}

fun main() {
    StandIns.start()
    println("analysis server: http://127.0.0.1:8001 (app setting -Dpanda.server.host=127.0.0.1)")
    println("ASR service: ${StandIns.ASR_URL} (app setting -Dpanda.asr.url=${StandIns.ASR_URL})")
    Thread.currentThread().join()
}
