package Utils

import java.util.concurrent.atomic.{AtomicBoolean, AtomicLong}

// Shutdown coordinator to manage writing and shutdown state
class ShutdownCoordinator {
  val isWriting = new AtomicBoolean(false)
  val shutdownRequested = new AtomicBoolean(false)
  /**
   * -1 means no batch recorded yet; these fields are shared across threads.
   */
  val currentBatchId = new AtomicLong(-1)
}
