/*
 * Assembles one reconciliation pipeline as a value and hands it to MainCore. A tax report workbook
 * is projected into named fields and joined on an identifier with rows from a diary workbook. The
 * join key is then deleted, the report assertions run, and the result is printed. The two
 * identifier strings tie the join together, so each must match the name declared in the projection
 * on its own side.
 */
package lorletec.xconciliation

import io.circe.generic.AutoDerivation

/**
 * Dsl supplies the source, stage, declare, gotoCol and expression builders used below, and
 * AutoDerivation brings circe's automatic codec derivation into scope.
 */
object Example extends Dsl with AutoDerivation {

  def main(args: Array[String]): Unit = {
    // Both paths are resolved against the working directory, so the program has to be started from
    // the folder that contains examples.
    val diaryFile     = os.pwd / "examples" / "DIARIO NOVIEMBRE 2023 EJEMPLO.xlsx"
    val dgiReportFile = os.pwd / "examples" / "dgi-report.xlsx"
    // stage.join pairs rightId from the report side with leftId from the diary side, and the later
    // delete projection removes only rightId.
    val leftId   = "identifier"
    val rightId  = "right-identifier"

    // The first assertion compares dgi:total with haberPesos when dgi:currency is UYU, and with
    // haberDolares otherwise. The second passes when dgi:retention is 0, or when the currency is
    // UYU, retention-uyu is defined and its absolute value equals that of dgi:retention.
    val sourceFile =
      // On the diary side, rows are delimited by a date pattern in column 1. Each amount column is
      // summed over a row range, and only rows whose leftId was found survive the filter.
      source.excel(
        dgiReportFile.toString(),
        stage.project(
          declare(rightId)(
            gotoCol(3),
            pattern(Patterns.onlyNumberKey)
          ),
          declare("dgi:amount")(
            gotoCol(6),
            pattern(Patterns.numberUs)
          ),
          declare("dgi:currency")(
            gotoCol(5),
            pattern(Patterns.text)
          ),
          declare("dgi:total")(
            gotoCol(8),
            pattern(Patterns.numberUs)
          ),
          declare("dgi:retention")(
            gotoCol(9),
            pattern(Patterns.numberUs)
          )
        ),
        stage.join(
          rightId,
          leftId,
          source.excel(
            diaryFile.toString(),
            stage.range(
              gotoCol(1),
              pattern(Patterns.date_DDMMYY)
            ),
            stage.project(
              declare(leftId)(
                gotoCol(2),
                exploreRowBy(pattern(Patterns.onlyNumberKey))
              ),
              declare("date")(
                gotoCol(1),
                pattern(Patterns.date_DDMMYY)
              ),
              declare("concepto")(
                gotoCol(2),
                gotoRow(-1),
                pattern(Patterns.text)
              ),
              declare("debePesos")(
                gotoCol(3),
                selectRowRange(1, -1, pattern(Patterns.numberUs)),
                aggregate(Aggregation.Sum)
              ),
              declare("haberPesos")(
                gotoCol(4),
                selectRowRange(1, -1, pattern(Patterns.numberUs)),
                aggregate(Aggregation.Sum)
              ),
              declare("debeDolares")(
                gotoCol(5),
                selectRowRange(1, -1, pattern(Patterns.numberUs)),
                aggregate(Aggregation.Sum)
              ),
              declare("haberDolares")(
                gotoCol(6),
                selectRowRange(1, -1, pattern(Patterns.numberUs)),
                aggregate(Aggregation.Sum)
              ),
              declare("retention-uyu")(
                gotoCol(1),
                selectRowBy(
                  gotoCol(1),
                  Expr.ByRegex("Retenc")
                )(
                  gotoCol(3),
                  pattern(Patterns.numberUs)
                )
              ),
              declare("retention-usd")(
                gotoCol(1),
                selectRowBy(
                  gotoCol(1),
                  Expr.ByRegex("Retenc")
                )(
                  gotoCol(5),
                  pattern(Patterns.numberUs)
                )
              ),
            ),
            stage.filter(
              isDefined(leftId)
            )
          )
        ),
        stage.project(
          delete(rightId)
        ),
        stage.report(
          "Example Client",
          concat(ref("date"), Expr.fromString(" "), ref("concepto")),
          assertion(
            concat(Expr.fromString("dgi:total vs haber. Moneda "), ref("dgi:currency")),
            If(
              ref("dgi:currency") === Expr.fromString("UYU")
            )(
              ref("haberPesos") === ref("dgi:total"),
              ref("haberDolares") === ref("dgi:total"),
            ),
            ref("dgi:total"),
            If(
              ref("dgi:currency") === Expr.fromString("UYU")
            )(
              ref("haberPesos"),
              ref("haberDolares"),
            )
          ),
          assertion(
            Expr.fromString("Retención"),
            or(
              and(
                isDefined("retention-uyu"),
                ref("dgi:currency") === Expr.fromString("UYU"),
                abs(ref("retention-uyu")) === abs(ref("dgi:retention")),
              ),
              ref("dgi:retention") === Expr.fromInt(0)
            ),
            ref("dgi:retention"),
            ref("retention-uyu")
          )
        ),
        stage.print
      )

    // Up to this line nothing has been read, and MainCore is what consumes the assembled source.
    MainCore(sourceFile)
  }
}
