/*
 * Tests the safe-mode checker by running its `main` on a background thread against a generated
 * HOCON config, capturing what it prints. The config points Spark's default filesystem at a mini
 * HDFS cluster, the local filesystem, or a closed port. Each test polls the captured output for
 * `on` and `off` lines and compares the distinct statuses with the expected sequence. The
 * background thread is interrupted only after the test's checks finish.
 */
package Stage

import org.apache.hadoop.hdfs.{HdfsConfiguration, MiniDFSCluster}
import org.apache.hadoop.hdfs.protocol.HdfsConstants.SafeModeAction
import org.junit.Assert.assertEquals
import org.junit.Test
import java.io.{ByteArrayOutputStream, File, PrintStream}
import java.nio.file.Files

class HdfsSafeModeCheckerTest {

  /** Runs the checker, as the program runs, on a config file with these Spark settings; interrupts it after `check`. */
  private def withChecker(defaultFS: String, settings: String = "")(check: ByteArrayOutputStream => Unit): Unit = {
    val conf = File.createTempFile("checker", ".conf")
    // Extra settings are spliced in right after the defaultFS entry inside the `spark` object, so
    // a non-empty `settings` must begin with a comma.
    Files.write(conf.toPath, s"""appName = "checker-test"
      |spark { "spark.master" = "local[1]", "spark.hadoop.fs.defaultFS" = "$defaultFS" $settings }""".stripMargin.getBytes)
    val out = new ByteArrayOutputStream()
    val checker = new Thread(() =>
      try Console.withOut(new PrintStream(out, true))(HdfsSafeModeChecker.main(Array(conf.getPath)))
      catch { case _: InterruptedException => })
    checker.start()
    // The checker thread is interrupted repeatedly, waiting up to 5 s each time, until it ends, so
    // it cannot keep running into later tests.
    try check(out)
    finally while (checker.isAlive) { checker.interrupt(); checker.join(5000) }
  }

  /** Waits until `status` is printed, and returns the statuses printed so far, each once, in order. */
  private def awaitStatus(out: ByteArrayOutputStream, status: String): Seq[String] = {
    // It polls every 200 ms for up to 60 s; on timeout it returns whatever has been printed, so
    // the assertion fails instead of hanging.
    val deadline = System.currentTimeMillis + 60000
    // Log output and other text are dropped; only lines that are exactly `on` or `off` count.
    def statuses = out.toString.split("\n").toSeq.filter(line => line == "on" || line == "off")
    while (!statuses.contains(status) && System.currentTimeMillis < deadline) Thread.sleep(200)
    // Repeated prints collapse while the first-seen order is kept, so on, on, off becomes on, off.
    statuses.distinct
  }

  @Test def printsOnInSafeModeAndOffOnceLeft(): Unit = {
    val cluster = new MiniDFSCluster.Builder(new HdfsConfiguration()).numDataNodes(0).build()
    try {
      // Safe mode is entered before the checker starts, so its first status must be `on`.
      cluster.getFileSystem.setSafeMode(SafeModeAction.SAFEMODE_ENTER)
      withChecker(s"hdfs://localhost:${cluster.getNameNodePort}") { out =>
        assertEquals(Seq("on"), awaitStatus(out, "on"))
        cluster.getFileSystem.setSafeMode(SafeModeAction.SAFEMODE_LEAVE)
        assertEquals(Seq("on", "off"), awaitStatus(out, "off"))
      }
    } finally cluster.shutdown()
  }

  @Test def printsOffWhenDefaultFilesystemIsNotHdfs(): Unit =
    withChecker("file:///")(out => assertEquals(Seq("off"), awaitStatus(out, "off")))

  @Test def printsOnWhenNameNodeIsUnreachable(): Unit =
    // With zero connect retries, the failure to reach port 1 surfaces quickly.
    withChecker("hdfs://localhost:1", """, "spark.hadoop.ipc.client.connect.max.retries" = "0"""")(out =>
      assertEquals(Seq("on"), awaitStatus(out, "on")))
}
