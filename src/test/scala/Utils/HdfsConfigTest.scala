/*
 * Tests that `HdfsConfig.getConfig` parses a HOCON file from a plain local path and throws
 * `FileNotFoundException` for a nonexistent path.
 */
package Utils

import org.junit.Assert.assertEquals
import org.junit.Test
import java.io.{File, FileNotFoundException}
import java.nio.file.Files

class HdfsConfigTest {

  @Test def readsHoconFileFromDefaultFilesystem(): Unit = {
    val file = File.createTempFile("stage", ".conf")
    Files.write(file.toPath, "appName = stage\nspark { \"spark.master\" = \"local[1]\" }".getBytes)
    val config = HdfsConfig.getConfig(file.getPath)
    assertEquals("stage", config.getString("appName"))
    // Quoting keeps `spark.master` as one key of the `spark` object rather than a nested path.
    assertEquals("local[1]", config.getObject("spark").unwrapped().get("spark.master"))
  }

  @Test(expected = classOf[FileNotFoundException])
  def missingFileThrows(): Unit = HdfsConfig.getConfig(new File("missing-stage.conf").getAbsolutePath)
}
