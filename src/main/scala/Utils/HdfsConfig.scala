/*
 * Parses a Typesafe config file read from the default Hadoop filesystem, closing its reader
 * afterwards.
 */
package Utils

import com.typesafe.config.{Config, ConfigFactory}
import org.apache.hadoop.conf.Configuration
import org.apache.hadoop.fs.{FileSystem, Path}
import java.io.InputStreamReader

object HdfsConfig {
  def getConfig(path: String): Config = {
    val fs = FileSystem.get(new Configuration())
    val file = fs.open(new Path(path))
    val reader = new InputStreamReader(file)
    try {
      ConfigFactory.parseReader(reader)
    } finally {
      // This runs even when parsing throws, and closing the reader also closes the HDFS stream
      // beneath it.
      reader.close()
    }
  }
}
