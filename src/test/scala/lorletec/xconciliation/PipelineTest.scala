/*
 * Exercises the pipeline stages on small workbooks: reading .xls and .xlsx files, grouping rows
 * into cursors by count or at delimiter rows, filtering, joining two sources on keys, and
 * printing. Most checks read column 0 of each cursor's source rows, or its stored values after a
 * project stage.
 */
package lorletec.xconciliation

import lorletec.xconciliation.Workbooks.*
import org.junit.jupiter.api.Assertions.*
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir

import java.io.ByteArrayOutputStream
import java.nio.file.Path

class PipelineTest:
  /**
   * Absent cells are skipped by flatMap, so each cursor gives one string per row that has a value
   * in column 0.
   */
  private def column0(cursor: Cursor) = cursor.dataSource.flatMap(_.get(0)).map(_.toString)

  @Test def readsFirstSheetOneCursorPerRowKeyedByColumn(@TempDir dir: Path): Unit =
    val path = write(dir.resolve("book.xls"), Seq("a", "", "c"), Seq(1500.0))
    val cursors = source.excel(path, stage.stepBy()).run
    assertEquals(2, cursors.size)
    val first = cursors.head.dataSource.head
    // The "" cell was never written, so column 1 reads as None, not as an empty string.
    assertEquals(Seq(Some("a"), None, Some("c")), (0 to 2).map(first.get(_).map(_.toString)))
    // stepBy with no count gives one cursor per row, and the numeric cell prints as "1500.0".
    assertEquals(Seq("1500.0"), column0(cursors(1)))

  @Test def groupsRowsByCountAndAtEachDelimiter(@TempDir dir: Path): Unit =
    val path = write(dir.resolve("book.xlsx"), Seq("head"), Seq("x1"), Seq("1"), Seq("2"), Seq("x2"), Seq("3"))
    // Six rows in groups of four split as 4 and 2.
    assertEquals(Seq(Seq("head", "x1", "1", "2"), Seq("x2", "3")), source.excel(path, stage.stepBy(4)).run.map(column0))
    // A group starts at each row whose column 0 matches "x". "head" comes before the first match
    // and is left out; the groups are indexed 0 and 1.
    val ranges = source.excel(path, stage.range(gotoCol(0), Expr.ByRegex("x"))).run
    assertEquals(Seq(Seq("x1", "1", "2"), Seq("x2", "3")), ranges.map(column0))
    assertEquals(Seq(0, 1), ranges.map(_.index))

  @Test def filterKeepsOnlyCursorsWhoseExpressionIsTrue(@TempDir dir: Path): Unit =
    val path = write(dir.resolve("book.xlsx"), Seq("keep", "1"), Seq("drop", "2"), Seq("keep", "3"))
    val cursors = source.excel(
      path,
      stage.project(declare("flag")(gotoCol(0), pattern(Patterns.text)), declare("n")(gotoCol(1), pattern(Patterns.text))),
      stage.filter(ref("flag") === "keep")
    ).run
    assertEquals(Seq("1", "3"), cursors.map(values(_)("n")))

  @Test def joinCarriesBothSidesOfMatchingKeysAndLeavesTheOthersOut(@TempDir dir: Path): Unit =
    val invoices = write(dir.resolve("invoices.xlsx"), Seq("A-1", "a"), Seq("A-2", "b"), Seq("A-3", "c"))
    val journal = write(dir.resolve("journal.xlsx"), Seq("Factura 2", "B"), Seq("Factura 1", "A"), Seq("Factura 9", "Z"))
    def keyed(key: String, field: String) = stage.project(
      declare(key)(gotoCol(0), pattern(Patterns.onlyNumberKey)),
      declare(field)(gotoCol(1), pattern(Patterns.text))
    )
    // onlyNumberKey turns both "A-1" and "Factura 1" into "1". Invoice 3 and Factura 9 have no
    // partner and are dropped, and the result follows the left side's order even though the
    // journal lists 2 first.
    val joined = source.excel(invoices, keyed("key", "left"), stage.join("key", "fk", source.excel(journal, keyed("fk", "right")))).run
    assertEquals(
      Seq(Map("key" -> "1", "left" -> "a", "fk" -> "1", "right" -> "A"), Map("key" -> "2", "left" -> "b", "fk" -> "2", "right" -> "B")),
      joined.map(values)
    )

  @Test def printWritesEachCursorsFields(@TempDir dir: Path): Unit =
    val path = write(dir.resolve("book.xlsx"), Seq("a"), Seq("b"))
    val printed = ByteArrayOutputStream()
    Console.withOut(printed)(run(source.excel(path, stage.project(declare("v")(gotoCol(0), pattern(Patterns.text))), stage.print)))
    // print writes each cursor's target frame on its own line.
    assertEquals(List("DataFrame(Map(v -> a))", "DataFrame(Map(v -> b))"), printed.toString.linesIterator.toList)
