package Stage

import com.typesafe.config.ConfigFactory
import org.apache.hadoop.fs.FileSystem
import org.apache.hadoop.hdfs.DistributedFileSystem
import org.apache.log4j.LogManager
import org.apache.spark.SparkConf
import org.apache.spark.sql.SparkSession
import java.io.File
import scala.collection.JavaConverters._

/**
 * HDFS safe mode checker
 *
 * Output, printed once per second:
 * - "on": HDFS is in Safe Mode (or its status could not be determined).
 * - "off": HDFS is not in Safe Mode.
 */
object HdfsSafeModeChecker {

  @transient lazy private val log = LogManager.getLogger(getClass.getName)

  /**
   * Checks if HDFS is in Safe Mode.
   * @param spark The Spark session
   * @return Boolean indicating if HDFS is in Safe Mode
   */
  private def isHdfsInSafeMode(spark: SparkSession): Boolean = {
    try {
      // FileSystem.get resolves fs.defaultFS from the session's Hadoop configuration, so a
      // non-HDFS default filesystem always reports "off".
      val fs = FileSystem.get(spark.sparkContext.hadoopConfiguration)
      fs match {
        case dfs: DistributedFileSystem => dfs.isInSafeMode
        case _ =>
          log.warn("Not an HDFS filesystem. Cannot determine safe mode status.")
          false
      }
    } catch {
      case e: Exception =>
        log.error("Error connecting to HDFS to check safe mode.", e)
        // A failed check prints "on", so an unreachable NameNode looks the same as Safe Mode.
        true // Assume it's unsafe if there's an error
    }
  }

  /**
   * Main function to monitor HDFS Safe Mode status.
   */

  def main(args: Array[String]): Unit = {

    // Load configuration and initialize Spark session
    val configFile = new File(args(0))  // Ensure this file is accessible
    val config = ConfigFactory.parseFile(configFile)

    var sparkConf = new SparkConf().setAppName(config.getString("appName"))
    // Every key under "spark" is copied as a string; a nested object becomes its map toString.
    for ((k, v) <- config.getObject("spark").unwrapped().asScala) {
      sparkConf = sparkConf.set(k, v.toString) }

    // config(sparkConf) is applied after appName, so spark.app.name from the config file wins.
    val spark = SparkSession.builder()
      .appName("HdfsSafeModeChecker")
      .config(sparkConf)
      .getOrCreate()

    println("HDFS Safe Mode checker started.")
    println("Checking status every second (on/off). Press Ctrl+C to stop.")

    try {
      // The loop has no exit; spark.stop runs only if an exception escapes it.
      while (true) {
        if (isHdfsInSafeMode(spark)) {
          println("on")
        } else {
          println("off")
        }

        // Wait for 1 second
        Thread.sleep(1000)
      }
    } finally {
      spark.stop()
    }
  }
}
