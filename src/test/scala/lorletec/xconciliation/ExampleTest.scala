/*
 * Runs the bundled example end to end with its workspace set to a temporary directory, then checks
 * both its printed lines and the JSON report it writes there. Output is captured in memory, and
 * the report is decoded through the Workbooks helpers.
 */
package lorletec.xconciliation

import lorletec.xconciliation.Workbooks.*
import org.junit.jupiter.api.Assertions.*
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir

import java.io.ByteArrayOutputStream
import java.nio.file.Path

class ExampleTest:
  @Test def reconcilesTheExampleIntoWorkspaceDir(@TempDir dir: Path): Unit =
    val printed = ByteArrayOutputStream()
    // The property is set before main runs and removed in finally, so it does not leak into other
    // tests in the same JVM.
    sys.props("workspaceDir") = dir.toString
    try Console.withOut(printed)(Example.main(Array.empty))
    finally sys.props -= "workspaceDir"

    val rows = printed.toString.linesIterator.toList
    assertEquals(3, rows.size)
    assertTrue(rows.forall(_.contains("identifier -> ")))
    // Passing the row as the message shows the actual third line if the check fails.
    assertTrue(rows(2).contains("haberPesos -> 2400.0"), rows(2))

    def passed(description: String) = Entry(true, description, None, "success")
    val retention = passed("Retención")
    // Only the third report fails: its check expected 2440.0 and received 2400.0. The retention
    // entry passes on every row, so the counts are 2 successes and 1 error.
    assertEquals(
      Sheet(
        "Example Client",
        List(
          Report(1, "03/11/23 Venta de mercaderias", true, List(passed("dgi:total vs haber. Moneda UYU"), retention)),
          Report(2, "07/11/23 Venta de servicios", true, List(passed("dgi:total vs haber. Moneda USD"), retention)),
          Report(3, "15/11/23 Venta de repuestos", false, List(
            Entry(false, "Esperado 2440.0. Recibido 2400.0.", Some("dgi:total vs haber. Moneda UYU"), "error"),
            retention
          ))
        ),
        successCount = 2,
        errorCount = 1
      ),
      readReport(dir.resolve("Example.scala.json"))
    )
