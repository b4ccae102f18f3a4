/*
 * Checks expression evaluation. Each test writes a tiny workbook, groups all its rows into one
 * cursor, evaluates declare and delete expressions in order through a project stage, and compares
 * the stored values as text.
 */
package lorletec.xconciliation

import lorletec.xconciliation.Workbooks.*
import org.junit.jupiter.api.Assertions.*
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir

import java.nio.file.Path

class ExpressionTest:
  /** Groups all the rows into one cursor and projects the expressions over it. */
  private def project(dir: Path, rows: Seq[Any]*)(head: Expr, tail: Expr*): Map[String, String] =
    val path = write(dir.resolve("book.xlsx"), rows*)
    // stepBy with the row count puts every row into a single cursor, so head is the only cursor to
    // inspect.
    val cursors = source.excel(path, stage.stepBy(rows.size), stage.project(head, tail*)).run
    // Stored data comes back as strings, so numbers read as "7.0" and booleans as "true".
    values(cursors.head)

  @Test def projectStoresDeclaredValuesAndDeletesReferences(@TempDir dir: Path): Unit =
    // Selects the rows whose column 1 matches "Retenc" and takes the number in column 2 of each,
    // giving 3.0 and 4.0 here.
    def retentions = selectRowBy(gotoCol(1), Expr.ByRegex("Retenc"))(gotoCol(2), pattern(Patterns.numberUs))
    // Traced: "Factura 7" yields key "7". gotoRow(-1) from the first row reaches the last row,
    // "Cobro". idDate joins "7" and "05/11/23". total sums column 2 from row 1 to the last row:
    // 100+3+4=107. Without aggregation, ret joins the texts into "3.04.0". tmp is declared and
    // then deleted.
    val stored = project(
      dir,
      Seq("Factura 7", "05/11/23"),
      Seq("", "Caja", "100.00"),
      Seq("", "Retenc IVA", "3.0"),
      Seq("", "Retenc IRPF", "4.0"),
      Seq("Cobro")
    )(
      declare("id")(gotoCol(0), exploreRowBy(pattern(Patterns.onlyNumberKey))),
      declare("date")(gotoCol(1), pattern(Patterns.date_DDMMYY)),
      declare("concept")(gotoCol(0), gotoRow(-1), pattern(Patterns.text)),
      declare("idDate")(gotoCol(0), exploreRowBy(pattern(Patterns.onlyNumberKey)), gotoCol(1), exploreRowBy(pattern(Patterns.date_DDMMYY))),
      declare("total")(gotoCol(2), selectRowRange(1, -1, pattern(Patterns.numberUs)), aggregate(Aggregation.Sum)),
      declare("ret")(retentions),
      declare("retSum")(retentions, aggregate(Aggregation.Sum)),
      declare("tmp")(1),
      delete("tmp")
    )
    // No "tmp" key is expected, because delete removes the stored reference.
    assertEquals(
      Map("id" -> "7", "date" -> "05/11/23", "concept" -> "Cobro", "idDate" -> "705/11/23", "total" -> "107.0", "ret" -> "3.04.0", "retSum" -> "7.0"),
      stored
    )

  @Test def aggregationsOverSelectedRows(@TempDir dir: Path): Unit =
    def numbers(aggregation: Aggregation) =
      // The range 0 to 99 runs past the three rows. "x" fails numberUs, so only 2 and 4 are used:
      // the average is 3.0 and the product is 8.0.
      compose(gotoCol(0), selectRowRange(0, 99, pattern(Patterns.numberUs)), aggregate(aggregation))
    val stored = project(dir, Seq("2"), Seq("x"), Seq("4"))(
      declare("avg")(numbers(Aggregation.Avg)),
      declare("times")(numbers(Aggregation.Times)),
      declare("concat")(gotoCol(0), selectRowRange(0, 3, pattern(Patterns.text)), aggregate(Aggregation.Concat)),
      declare("avgOfNone")(gotoCol(1), selectRowRange(0, 3, pattern(Patterns.numberUs)), aggregate(Aggregation.Avg))
    )
    // concat keeps every text cell, giving "2x4". Averaging column 1, which is empty, gives 0.0
    // rather than failing.
    assertEquals(Map("avg" -> "3.0", "times" -> "8.0", "concat" -> "2x4", "avgOfNone" -> "0.0"), stored)

  @Test def logicComparisonsAndArithmetic(@TempDir dir: Path): Unit =
    // Every comparison puts the stored a (-2) on the left.
    def compare(right: Expr, operator: BinaryOperator) = Expr.Binary(ref("a"), right, operator)
    val stored = project(dir, Seq("row"))(
      declare("a")(-2),
      declare("abs")(abs(ref("a"))),
      declare("lt")(compare(1, BinaryOperator.LessThan)),
      declare("le")(compare(-2, BinaryOperator.LessEqualThan)),
      declare("gt")(compare(-2, BinaryOperator.GreatThan)),
      declare("ge")(compare(-3, BinaryOperator.GreatEqualThan)),
      declare("gtMissing")(Expr.Binary(ref("missing"), -3, BinaryOperator.GreatThan)),
      declare("then")(If(and(isDefined("a"), not(isDefined("missing"))))("yes", "no")),
      declare("else")(If(or(ref("a") === 5, isDefined("missing")))("yes", "no")),
      declare("bothMissing")(ref("missing") === ref("absent")),
      declare("sum")(concat(ref("a"), 3)),
      declare("text")(concat(ref("a"), " ", "b"))
    )
    // Comparing a missing reference gives false, and two missing references compare equal. concat
    // adds two numbers (-2+3=1.0) but joins as text once a string is involved ("-2.0 b").
    assertEquals(
      Map(
        "a" -> "-2.0", "abs" -> "2.0", "lt" -> "true", "le" -> "true", "gt" -> "false", "ge" -> "true", "gtMissing" -> "false",
        "then" -> "yes", "else" -> "no", "bothMissing" -> "true", "sum" -> "1.0", "text" -> "-2.0 b"
      ),
      stored
    )
