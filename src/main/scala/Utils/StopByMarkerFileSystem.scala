package Utils

import org.apache.hadoop.conf.Configuration
import org.apache.hadoop.fs.{FileSystem, Path}
import org.apache.log4j.Logger
import org.apache.spark.sql.streaming.StreamingQuery

object StopByMarkerFileSystem {

  @transient lazy private val logger: Logger = Logger.getLogger(getClass.getSimpleName.replace("$", ""))
  private val CHECK_INTERVAL_MS = 1000 // Interval to check for marker file
  private val BATCH_WAIT_INTERVAL_MS = 500 // Interval to wait for batch completion

  /**
   * Monitors a marker file and stops the query gracefully when the file is detected.
   *
   * @param query The StreamingQuery to monitor and stop.
   * @param markerFile The path to the marker file that triggers the shutdown.
   * @param coordinator Shutdown coordinator to handle batch state.
   */
  def stopByMarkerFile(query: StreamingQuery, markerFile: String, coordinator: ShutdownCoordinator): Unit = {
    val markerPath = new Path(markerFile)
    val fs = markerPath.getFileSystem(new Configuration())

    new Thread(() => {
      try {
        // Wait until the query is terminated or the marker file is detected
        while (query.isActive && !fs.exists(markerPath)) {
          Thread.sleep(CHECK_INTERVAL_MS)
        }

        // When the query ends on its own, the marker file is left in place.
        if (!query.isActive) {
          logger.info("Query already stopped. Exiting shutdown thread.")
        } else {

          logger.info(s"Marker file detected at $markerFile. Initiating graceful shutdown.")
          // If isWriting is never cleared, the wait below never ends and the query is never
          // stopped.
          coordinator.shutdownRequested.set(true)

          // Wait for any active batch to complete
          while (coordinator.isWriting.get()) {
            val batchId = coordinator.currentBatchId.get()
            logger.info(s"Waiting for batch $batchId to complete...")
            Thread.sleep(BATCH_WAIT_INTERVAL_MS)
          }

          logger.info("No active batch. Stopping query gracefully.")
          query.stop() // Gracefully stop the streaming query
          logger.info("Query stopped successfully.")

          // Delete the marker file after stopping the query
          deleteMarkerFile(fs, markerPath)
        }

      } catch {
        // An interrupt ends the thread without stopping the query or deleting the marker.
        case ie: InterruptedException =>
          logger.warn("Shutdown thread interrupted.", ie)
        case e: Exception =>
          logger.error(s"Error during shutdown process for marker file $markerFile.", e)
      }
    }, "Shutdown-Monitor-Thread").start()
  }

  // Deletes the marker file to prevent repeated triggers
  private def deleteMarkerFile(fs: FileSystem, markerPath: Path): Unit = {
    try {
      if (fs.exists(markerPath)) {
        // Recursive delete, so a marker that is a directory is removed too.
        fs.delete(markerPath, true)
        logger.info(s"Marker file $markerPath deleted successfully.")
      }
    } catch {
      case e: Exception =>
        logger.error(s"Failed to delete marker file $markerPath.", e)
    }
  }
}
