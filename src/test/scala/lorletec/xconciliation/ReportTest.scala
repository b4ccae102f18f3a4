/*
 * Runs conciliate with a report stage and checks the JSON it writes next to the calling source
 * file, named after that file plus ".json". Two assertions with different severities are traced
 * over three rows, one of them missing a value.
 */
package lorletec.xconciliation

import lorletec.xconciliation.Workbooks.*
import org.junit.jupiter.api.Assertions.*
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir

import java.nio.file.{Files, Path}

class ReportTest:
  @Test def writesAReportPerRowBesideTheCallingScript(@TempDir dir: Path): Unit =
    val path = write(dir.resolve("book.xlsx"), Seq("a", "1", "1"), Seq("b", "1", "2"), Seq("", "5"))
    // This is a relative path, so it resolves from the working directory. It is deleted in finally
    // so the next run starts without a report.
    val target = Path.of("src/test/scala/lorletec/xconciliation/ReportTest.scala.json")
    try
      conciliate(source.excel(
        path,
        stage.project(
          declare("label")(gotoCol(0), pattern(Patterns.text)),
          declare("x")(gotoCol(1), pattern(Patterns.numberUs)),
          declare("y")(gotoCol(2), pattern(Patterns.numberUs))
        ),
        stage.report(
          "Checks",
          ref("label"),
          assertion("x = y", ref("x") === ref("y"), ref("x"), ref("y")),
          assertion("y = 1", ref("y") === 1, 1, ref("y"), severity.soft)
        )
      ))
      def failed(message: String, description: String, level: String) = Entry(false, message, Some(description), level)
      assertEquals(
        Sheet(
          "Checks",
          List(
            Report(1, "a", true, List(Entry(true, "x = y", None, "success"), Entry(true, "y = 1", None, "success"))),
            Report(2, "b", false, List(
              failed("Esperado 1.0. Recibido 2.0.", "x = y", "error"),
              failed("Esperado 1.0. Recibido 2.0.", "y = 1", "warn")
            )),
            Report(3, "Line 2", false, List(
              failed("Recibido 5.0. Revisar lado derecho.", "x = y", "error"),
              failed("Recibido 1.0. Revisar lado derecho.", "y = 1", "warn")
            ))
          ),
          successCount = 1,
          errorCount = 2
        ),
        readReport(target)
      )
    finally Files.deleteIfExists(target)
