/*
 * Tests `stopByMarkerFile` against a rate-source query whose `foreachBatch` writer records its
 * state in a `ShutdownCoordinator`. In one test, batch 1 creates the marker mid-write; the test
 * expects the query stopped, only batches 0 and 1 written, and the marker deleted. In the other,
 * the query is stopped before the marker appears, and the marker must remain. Both tests wait by
 * joining the monitor thread by name.
 */
package Utils

import org.apache.hadoop.conf.Configuration
import org.apache.hadoop.fs.Path
import org.apache.spark.sql.{DataFrame, SparkSession}
import org.apache.spark.sql.streaming.StreamingQuery
import org.junit.Assert.{assertEquals, assertFalse, assertTrue}
import org.junit.{After, Test}
import java.nio.file.Files
import java.util.concurrent.ConcurrentLinkedQueue
import scala.collection.JavaConverters._

class StopByMarkerFileSystemTest {

  private val marker = new Path(Files.createTempDirectory("marker").toString, "stop")
  private val fs = marker.getFileSystem(new Configuration())
  private val coordinator = new ShutdownCoordinator
  private val written = new ConcurrentLinkedQueue[Long]()
  private val spark = SparkSession.builder().master("local[2]").appName("marker-test").getOrCreate()

  /** A rate-source query with a stage's writer, as in the README; batch `markerBatch` creates the marker mid-write. */
  private def startQuery(markerBatch: Long): StreamingQuery = {
    val write: (DataFrame, Long) => Unit = (batch, batchId) =>
      // Once shutdown is requested, later batches are skipped and never reach `written`.
      if (!coordinator.shutdownRequested.get()) {
        coordinator.isWriting.set(true)
        coordinator.currentBatchId.set(batchId)
        try {
          batch.count()
          // The 3 s sleep keeps `isWriting` true after the marker exists, so the test shows that
          // the stop waits for batch 1 to finish.
          if (batchId == markerBatch) { fs.create(marker).close(); Thread.sleep(3000) }
          written.add(batchId)
        } finally coordinator.isWriting.set(false)
      }
    val query = spark.readStream.format("rate").load().writeStream.foreachBatch(write).start()
    StopByMarkerFileSystem.stopByMarkerFile(query, marker.toString, coordinator)
    query
  }

  /**
   * It waits up to 60 s for each thread with this name, and returns immediately if none exists.
   */
  private def awaitMonitor(): Unit =
    Thread.getAllStackTraces.keySet.asScala.filter(_.getName == "Shutdown-Monitor-Thread").foreach(_.join(60000))

  @After def stopSpark(): Unit = spark.stop()

  @Test def markerStopsQueryOnceBatchBeingWrittenIsDone(): Unit = {
    val query = startQuery(markerBatch = 1)
    awaitMonitor()
    assertFalse(query.isActive)
    assertEquals(Seq(0L, 1L), written.asScala.toSeq)
    assertFalse(fs.exists(marker))
  }

  @Test def queryStoppedOtherwiseLeavesMarker(): Unit = {
    val query = startQuery(markerBatch = -1)
    query.stop()
    fs.create(marker).close()
    awaitMonitor()
    assertTrue(fs.exists(marker))
  }
}
