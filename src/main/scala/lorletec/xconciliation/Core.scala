/*
 * Runs a pipeline of stages over a sequence of cursors and interprets expression trees against
 * each cursor. apply folds the stages in order through a cats Writer that carries a Context (the
 * current cursors plus a JSON store) and collects log entries. Each stage replaces the cursor
 * sequence by grouping, filtering, evaluating, joining, printing or reporting. Expressions are
 * evaluated by folder, which threads a cursor and leaves its result in the cursor's compute slot;
 * exprAsDatum and exprAsBool read that slot back. The first stage groups rows from each cursor's
 * data source and later stages from its data target, so stage order matters.
 */
package lorletec.xconciliation

import cats.data._
import com.softwaremill.quicklens._
import io.circe.generic.auto._
import io.circe.{Encoder, Json, JsonObject}

import java.time._
import java.time.format.DateTimeFormatter
import scala.annotation.tailrec

object Core {
  /**
   * Literal Void used to clear a cursor's compute, either before a sub-evaluation so its result is
   * not appended to earlier ones, or after Declare has stored its value.
   */
  private val Void = Expr.Literal(Datum.Void)

  /**
   * Immutable pipeline state: each helper returns a quicklens copy with one field changed. mapJson
   * goes through circe's mapObject, so a store that is not a JSON object is left as it is.
   */
  final case class Context(cursor: Seq[Cursor], store: Json) {
    def mapJson(func: JsonObject => JsonObject): Context = this.modify(_.store).using(_.mapObject(func))

    def mapCursor(func: Seq[Cursor] => Seq[Cursor]): Context = this.modify(_.cursor).using(func)

    def withCursor(value: Seq[Cursor]): Context = this.modify(_.cursor).setTo(value)
  }

  /**
   * Pairs the running Context with a Chain of logs; only the Join stage writes to the log.
   */
  private type State = Writer[Chain[Log], Context]

  /**
   * Folds the stages with their positions; each stage receives the Context left by the previous
   * one, so stages run strictly in sequence.
   */
  def apply(stages: Seq[Stage], cursors: Seq[Cursor]): Context = {

    // Grouping at stage index 0 takes the rows of each cursor's data source; from index 1 on it
    // takes the single data target built by earlier stages.
    val onFirst: Cursor => Seq[DataFrame] = c => c.dataSource
    val onOtherCase: Cursor => Seq[DataFrame] = c => Seq(c.dataTarget)

    val writer: State = Writer.value[Chain[Log], Context](Context(cursor = cursors, store = Json.obj()))

    val result = stages.zipWithIndex.foldLeft(writer) { case (accumulator, (stage, stageIndex)) =>
      for {
        acc <- accumulator
        nextAcc <- {
          val extractor = if stageIndex == 0 then onFirst else onOtherCase
          val result: State = stage match {
            case Stage.Step(stepper) => Writer.value:
                stepper match
                  // Merges every `by` consecutive cursors into one new cursor; values of 1 or less
                  // leave the sequence unchanged.
                  case Stepper.Step(by) =>
                    if by <= 1 then acc
                    else acc.mapCursor:
                      // For example 5 cursors with by = 3 give two lazy cursors indexed 0 and 1,
                      // holding the frames of three cursors and of the remaining two.
                      _.grouped(by)
                        .zipWithIndex
                        .map((items, index) => Cursor.empty(index, items.flatMap(extractor)))
                        .to(LazyList)
                  // Splits the cursors into segments that each start at a row matching the
                  // delimiter; rows before the first match are dropped.
                  case Stepper.Range(delimiter) =>
                    // Collects the rows after a delimiter row until the next matching row, which
                    // is returned unconsumed with the rest so it opens the following segment.
                    @tailrec
                    def grouper(rows: Seq[Cursor], acc: Seq[Cursor], expr: Expr): (Seq[Cursor], Seq[Cursor]) =
                      rows match
                        case Nil => rows -> acc
                        case (head +: tail) =>
                          // The delimiter is tested on a cleaned, reset copy of the row so that
                          // earlier compute results cannot affect the match.
                          val delimiterCursor = head.cleanContainer.reset
                          val firstMatch = folder(baseExpr = delimiter, cursor = delimiterCursor)
                          if exprAsBool(firstMatch.compute) then
                            rows -> acc
                          else
                            grouper(tail, acc :+ head, expr)

                    // Skips rows until a delimiter, then closes a segment with grouper and resumes
                    // where it stopped. For rows D1, a, D2, b, c, where the D rows match, the
                    // segments are [D1, a] and [D2, b, c].
                    @tailrec
                    def partitioner(rows: Seq[Cursor], acc: Seq[Cursor]): Seq[Cursor] =
                      rows match
                        case Nil => acc
                        case (head +: tail) =>
                          val delimiterCursor = head.cleanContainer.reset
                          val firstMatch = folder(baseExpr = delimiter, cursor = delimiterCursor)
                          if exprAsBool(firstMatch.compute) then
                            // dado un delimitador inicial, buscar el siguiente para particionar el segmento
                            val (nextTail, group) = grouper(tail, Seq(head), delimiter)
                            val dataFrames: Seq[DataFrame] = group.flatMap(extractor)
                            val finalCursor: Cursor = Cursor.empty(index = head.index, items = dataFrames)
                            partitioner(rows = nextTail, acc :+ finalCursor)
                          else
                            partitioner(rows = tail, acc)

                    // Segments first carry their delimiter row's index and are renumbered 0, 1, 2
                    // here in order.
                    acc.mapCursor(cursors => partitioner(rows = cursors, acc = LazyList.empty).zipWithIndex
                      .map((cursor, index) => cursor.withIndex(index)))

            // Keeps cursors whose condition is truthy; the evaluated copy is discarded, so
            // filtering never changes the kept cursors.
            case Stage.Filter(expr) => Writer.value:
                acc.mapCursor:
                  _.filter: cursor =>
                    exprAsBool(folder(baseExpr = expr, cursor = cursor.reset).compute)

            // Unlike Filter, the evaluated cursor replaces the original, so stored data, deletions
            // and the compute slot carry into later stages.
            case Stage.Eval(expr) => Writer.value:
                acc.mapCursor:
                  _.map(cursor => folder(baseExpr = expr, cursor = cursor))

            // Matches each cursor to one from the pipeline built from source, comparing the text
            // form of the local key's value with that of the foreign key's value.
            case Stage.Join(localKey, foreignKey, source) =>
              val extractId = (cursor: Cursor, key: String) => cursor
                .dataTarget.get(Reference.fromStr(key))
                .map(_.datum.toString)
                .map(str => str -> cursor)

              // Cursors without the foreign key are left out of the lookup; when two share an id,
              // toMap keeps the later one.
              val store = MainCore(source).cursor
                .flatMap(cursor => extractId(cursor, foreignKey))
                .toMap

              // Matched cursors get the foreign data target joined into their own; cursors with no
              // local key or no foreign match leave the pipeline and become warnings.
              val (left, right) = acc.cursor.partitionMap { cursor =>
                extractId(cursor, localKey) match
                  case Some((localId, _)) => store.get(localId) match
                      case Some(foreignCursor) => Right:
                          // hay correspondencia por ende hay join
                          cursor.mapDataTarget(_.join(foreignCursor.dataTarget))

                      case None => Left(Log.warn(s"""No se pude extraer identificador "$localId""""))
                  case None => Left(Log.warn("No se pude extraer identificador izquierdo"))
              }

              val partialResult: State = Writer.value(acc.withCursor(right))
              // The warnings go into the Writer's log chain, which apply drops when it returns the
              // context.
              partialResult.tell(Chain.fromIterableOnce(left))

            case Stage.Print => Writer.value:
                acc.cursor.foreach(println)
                acc

            // Evaluates every assertion against every cursor, writes the results as a JSON report
            // file and passes the context on unchanged.
            case Stage.Report(title, subTitle, assertions, scriptPath) =>
              // Local types shaped for circe's automatic encoder; the extra apply stores a
              // LogLevel as its text so the JSON holds plain strings.
              case class Entry(isSuccess: Boolean, message: String, description: Option[String], level: String)
              object Entry {
                def apply(isSuccess: Boolean, message: String, description: Option[String], level: LogLevel): Entry = {
                  Entry(isSuccess, message, description, level.toString)
                }
              }
              case class Report(index: Int, label: String, isSuccess: Boolean, entries: Seq[Entry])
              case class ReportSheet(title: String, date: String, reports: Seq[Report], successCount: Int, errorCount: Int)

              val now = ZonedDateTime.now.format(DateTimeFormatter.ofPattern("dd-MM-yy"))
              // Inside this block title is shadowed by the per-cursor label; the sheet below still
              // uses the stage's title.
              val reports = acc.cursor.zipWithIndex.map: (cursor, index) =>
                val title = exprAsDatum(folder(subTitle, cursor).compute)
                  .map(_.toString)
                  .getOrElse(s"Line ${cursor.index}")

                val entries = assertions.map: assertion =>
                  // The assertion is tested on a reset cursor, while its description, expected and
                  // current values are evaluated on the cursor as it stands.
                  val result: Boolean = exprAsBool(folder(assertion.expr, cursor = cursor.reset).compute)
                  val descriptionEval = exprAsDatum(folder(assertion.description, cursor = cursor).compute)
                    .map(_.toString).getOrElse("-")

                  if result then
                    Entry(isSuccess = true, descriptionEval, None, LogLevel.Success)
                  else
                    val expected = exprAsDatum(folder(assertion.expected, cursor = cursor).compute)
                    val current = exprAsDatum(folder(assertion.current, cursor = cursor).compute)
                    // When only one of expected and current yields a value, the message points to
                    // the side to check; with neither there is a fixed text.
                    val msg = (expected, current) match
                      case (Some(x), Some(y)) => s"Esperado $x. Recibido $y."
                      case (Some(x), None) => s"Recibido $x. Revisar lado derecho."
                      case (None, Some(y)) => s"Recibido $y. Revisar lado izquierdo."
                      case _ => "Sin valores para comparar"

                    // Hard failures are marked as errors and soft ones as warnings, but either
                    // makes the report unsuccessful.
                    val level = assertion.severity match
                      case Severity.Hard => LogLevel.Error
                      case Severity.Soft => LogLevel.Warn

                    Entry(false, msg, Option(descriptionEval), level)

                val allSuccess = entries.forall(_.isSuccess)
                Report(index = index + 1, label = title, isSuccess = allSuccess, entries = entries)

              val successCount = reports.count(_.isSuccess)
              // Any report that is not fully successful counts as an error: 10 reports with 7
              // successes give errorCount 3.
              val errorCount = reports.count(_ => true) - successCount
              val reportSheet = ReportSheet(
                title = title, date = now, reports = reports,
                successCount = successCount, errorCount = errorCount
              )

              val json = Encoder[ReportSheet].apply(reportSheet)

              // os.Path rejects relative paths, so scriptPath must be absolute here.
              val refPath = os.Path(s"$scriptPath.json")
              val basename = refPath.baseName
              // With the workspaceDir system property set, the file goes there under the same base
              // name; otherwise it is scriptPath with .json appended. An existing file is
              // overwritten.
              val finalTargetPath = sys.props.get("workspaceDir")
                .map(os.Path(_) / s"$basename.json")
                .getOrElse(refPath)

              os.write.over(finalTargetPath, json.spaces2)
              Writer.value(acc)
          }
          result
        }
      } yield nextAcc
    }

    val (_, context) = result.run
    context
  }

  /**
   * Only a literal holding a non-empty datum counts as a value; non-literal expressions and empty
   * literals give None.
   */
  private def exprAsDatum(expr: Expr): Option[Datum] =
    expr match
      case Expr.Literal(datum) if datum.nonEmpty => Option(datum)
      case _ => None

  /**
   * A number is true only when it equals 1, so 2 or -1 are false; datum kinds not listed are true
   * and any non-literal expression is false.
   */
  private def exprAsBool(expr: Expr): Boolean =
    expr match
      case Expr.Literal(datum) => datum match
          case Datum.TNumber(value) => value == 1
          case Datum.TString(value) => value.nonEmpty
          case Datum.TBoolean(value) => value
          case Datum.TList(items) => items.nonEmpty
          case Datum.Void => false
          case _ => true
      case _ => false

  /**
   * Two literals are added and flattened; if only one side is a literal it wins; otherwise the
   * result is Void.
   */
  private def append(left: Expr, right: Expr): Expr = (left, right) match
    case (Expr.Literal(l), Expr.Literal(r)) => Expr.Literal(l.add(r).flatten)
    case (left: Expr.Literal, _) => left
    case (_, right: Expr.Literal) => right
    case _ => Expr.Literal(Datum.Void)

  /**
   * Evaluates one expression against a cursor and returns the updated cursor, with the result in
   * its compute slot; Delete and Declare also change the data target or stored data.
   */
  private def folder(baseExpr: Expr, cursor: Cursor): Cursor =
    baseExpr match
      case Expr.Delete(reference) => cursor.mapDataTarget(_.remove(reference))

      // A non-empty result is stored under id and the compute reset to Void; an empty one returns
      // the input cursor, dropping any other change the body made.
      case Expr.Declare(id, expr) =>
        val localCursor = folder(expr, cursor.withCompute(Expr.fromDatum(Datum.Void)))
        exprAsDatum(localCursor.compute) match
          case Some(datum) if datum.nonEmpty => localCursor.storeData(id, Seq(datum)).withCompute(Void)
          case _ => cursor

      // Supplies the fallback datum when the expression yields no value, keeping the evaluation's
      // other changes.
      case Expr.Default(expr, datum) =>
        val result = folder(expr, cursor)
        exprAsDatum(result.compute) match
          case None => result.withCompute(Expr.Literal(datum))
          case _ => result

      // Missing references are skipped; the found values are appended as one flattened list to the
      // existing compute.
      case Expr.Collect(references) =>
        val items = references.foldLeft[Seq[Datum]](Nil) { case (acc, ref) =>
          cursor.dataTarget.get(ref) match
            case Some(value) => acc :+ value.datum
            case None => acc
        }

        cursor.mapCompute(e => append(e, Expr.Literal(Datum.TList(items).flatten)))

      case Expr.ExistsRef(reference) =>
        val nonEmpty = cursor.dataTarget.get(reference).exists(_.nonEmpty)
        cursor.withCompute(Expr.Literal(Datum.fromBoolean(nonEmpty)))

      case Expr.ExploreRow(expr) =>
        folder(baseExpr = Expr.NavigateRow(cursor.size, expr), cursor = cursor)

      // Matches the regex against each string in the current value's list; non-strings yield
      // nothing, and with no matches the cursor is returned unchanged.
      case Expr.ByRegex(pattern) =>
        cursor() match
          case Some(value) =>
            val items: Seq[Datum] = value.datum.asList.flatMap:
              case Datum.TString(value) => Patterns.evalRegex(value, pattern).map(Datum.TString.apply)
              case _ => Nil
            if items.isEmpty then cursor
            else cursor.mapCompute(e => append(e, Expr.Literal(Datum.TList(items).flatten)))

          case None => cursor

      case Expr.SelectRowBy(conditionExpr, expr) =>
        // The condition sees the original cursor at each row. The body runs on each matching row
        // from a Void compute, and its compute is appended, starting from a reset cursor.
        (0 until cursor.size).foldLeft(cursor.reset) { case (acc, index) =>
          val condition = folder(conditionExpr, cursor.withRowIndex(index))
          val isOK = exprAsBool(condition.compute)
          if isOK then
            // Only the body's compute is kept; data it stores or deletes on a matching row is
            // dropped.
            val result = folder(expr, acc.withRowIndex(index).withCompute(Void))
            acc.mapCompute(e => append(e, result.compute))
          else acc
        }

      case Expr.GotoColumn(index) => cursor.withColumn(index)

      // Negative indexes count from the end: with 10 rows, -1 selects row 9.
      case Expr.GotoRow(index) =>
        val nextIndex = if index < 0 then cursor.size + index else index
        cursor.withRowIndex(nextIndex)

      case Expr.SelectRowRange(from, to, expr) =>
        // A negative end counts back from the size and a positive one is capped at it: with 10
        // rows, from 2 and to -1 visit rows 2 to 8. Only each row's compute is appended, so the
        // returned cursor keeps its original row.
        val fnlTo = if to < 0 then cursor.size + to else math.min(to, cursor.size)
        (from until fnlTo).foldLeft(cursor) { case (acc, i) =>
          val localResult = folder(expr, cursor = acc.withRowIndex(i).withCompute(Expr.fromDatum(Datum.Void)))
          acc.mapCompute(e => append(e, localResult.compute))
        }

      case Expr.NavigateRow(maxSearch, extractor) =>
        // Scans at most maxSearch rows, each from a Void compute. Void or empty row results are
        // skipped.
        val maxBound = math.min(maxSearch, cursor.size)
        // For example maxSearch 3 on a 10-row cursor visits rows 0, 1 and 2; the kept values are
        // appended as one flattened list.
        val result = (0 until maxBound).foldLeft[Seq[Datum]](Nil) { case (acc, i) =>
          val localResult = folder(baseExpr = extractor, cursor = cursor.withRowIndex(i).withCompute(Void))
          exprAsDatum(localResult.compute) match
            case Some(value) if value != Datum.Void => acc :+ value
            case _ => acc
        }
        cursor.mapCompute(e => append(e, Expr.Literal(Datum.TList(result).flatten)))

      // An unknown pattern name or a missing current value leaves the cursor unchanged; unlike
      // ByRegex, matches are appended without flattening.
      case Expr.ByPattern(patternRef) =>
        Pattern.get(patternRef.toString) match
          case Some(pattern) =>
            cursor() match
              case Some(value) =>
                val nextValues: Seq[Datum] = value.datum.asList.flatMap:
                  case Datum.TString(value) =>
                    val matches = pattern(value)
                    if matches.isEmpty then Nil else matches
                  case _ => Nil
                if nextValues.isEmpty then cursor
                else cursor.mapCompute(e => append(e, Expr.Literal(Datum.TList(nextValues))))

              case _ => cursor

          case _ => cursor

      // Each entry sees the cursor produced by the one before it.
      case Expr.Compose(entries) =>
        entries.foldLeft(cursor) { case (acc, item) => folder(item, acc) }

      // Not turns a Void or non-literal result into true; Abs acts only on numbers.
      case Expr.Unary(expr, operator) =>
        val result = folder(expr, cursor = cursor)
        operator match
          case UnaryOperator.Not => result.withCompute(Expr.fromBoolean(!exprAsBool(result.compute)))
          case UnaryOperator.Abs => exprAsDatum(result.compute) match
              case Some(Datum.TNumber(value)) => result.withCompute(Expr.fromDouble(math.abs(value)))
              case _ => result

      // Operands are evaluated against the same input cursor and only the outcome is put on it, so
      // data an operand stores or deletes is dropped.
      case Expr.Binary(left, right, operator) =>
        operator match
          case BinaryOperator.Equal =>
            val leftResult = exprAsDatum(folder(left, cursor).compute)
            val rightResult = exprAsDatum(folder(right, cursor).compute)
            // Values are compared as options, so two operands that both yield nothing are equal.
            cursor.withCompute(Expr.fromBoolean(leftResult == rightResult))

          case BinaryOperator.And =>
            // Scala's && and || short-circuit, so the right operand is skipped when the left
            // decides the result.
            val bothTrue = exprAsBool(folder(left, cursor).compute) && exprAsBool(folder(right, cursor).compute)
            cursor.withCompute(Expr.fromBoolean(bothTrue))

          case BinaryOperator.Or =>
            val eitherTrue = exprAsBool(folder(left, cursor).compute) || exprAsBool(folder(right, cursor).compute)
            cursor.withCompute(Expr.fromBoolean(eitherTrue))

          case BinaryOperator.LessThan =>
            val leftResult = exprAsDatum(folder(left, cursor).compute)
            val rightResult = exprAsDatum(folder(right, cursor).compute)
            // The comparison is false whenever either side yields no value.
            val result = for {
              l <- leftResult
              r <- rightResult
            } yield l.isLess(r)

            cursor.withCompute(Expr.fromBoolean(result.getOrElse(false)))

          case BinaryOperator.LessEqualThan =>
            val leftResult = exprAsDatum(folder(left, cursor).compute)
            val rightResult = exprAsDatum(folder(right, cursor).compute)
            val result = for {
              l <- leftResult
              r <- rightResult
            } yield l.isLess(r) || l == r

            cursor.withCompute(Expr.fromBoolean(result.getOrElse(false)))
          case BinaryOperator.GreatThan =>
            // Greater comparisons swap the operands and reuse the less-than cases.
            folder(Expr.Binary(right, left, BinaryOperator.LessThan), cursor)

          case BinaryOperator.GreatEqualThan =>
            folder(Expr.Binary(right, left, BinaryOperator.LessEqualThan), cursor)

          case BinaryOperator.Plus =>
            // If either side is not a non-empty literal, every extractor falls through and the
            // result is Void; a number plus a string reaches the text case.
            val leftCompute = folder(left, cursor).compute
            val rightCompute = folder(right, cursor).compute

            // numbers add, strings concatenate, lists join; otherwise both sides are joined as text
            cursor.withCompute(
              binaryExtractor(
                func = { case Datum.TNumber(value) => value },
                left = leftCompute,
                right = rightCompute,
                default = binaryExtractor(
                  func = { case Datum.TString(value) => value },
                  left = leftCompute,
                  right = rightCompute,
                  default = binaryExtractor(
                    func = { case Datum.TList(value) => value },
                    left = leftCompute,
                    right = rightCompute,
                    default = binaryExtractor(
                      func = { case value => value.toString },
                      left = leftCompute,
                      right = rightCompute,
                      default = Expr.Literal(Datum.Void),
                      handler = (a, b) => Expr.Literal(Datum.fromString(s"$a$b"))
                    ),
                    handler = (a, b) => Expr.Literal(Datum.TList(a ++ b).flatten)
                  ),
                  handler = (a, b) => Expr.fromString(s"$a$b")
                ),
                handler = (a, b) => Expr.fromDouble(a + b)
              )
            )

      // A missing reference leaves the previous compute in place rather than clearing it.
      case Expr.ByRef(reference) =>
        val maybeDatum = cursor.dataTarget.get(reference).map(_.datum)
        maybeDatum match {
          case Some(value) => cursor.withCompute(Expr.fromDatum(value))
          case None => cursor
        }

      // Reduces the list in the current compute; numeric aggregations ignore non-number entries.
      case Expr.Aggregate(aggregation) =>
        val entries = exprAsDatum(cursor.compute).map(_.asList).getOrElse(Nil)
        aggregation match
          case Aggregation.Avg =>
            val data = entries.collect({ case Datum.TNumber(value) => value })
            // The average of no numbers is 0; for [1, 2, "x"] it is 1.5 before rounding.
            if (data.isEmpty) then
              cursor.withCompute(Expr.Literal(Datum.fromInt(0)))
            else
              cursor.withCompute(Expr.Literal(Datum.fromDouble(NumberUtils.round(data.sum / data.length))))

          case Aggregation.Concat =>
            val str = entries.map(_.toString()).mkString
            cursor.withCompute(Expr.Literal(Datum.fromString(str)))

          case Aggregation.Sum =>
            val data = entries.collect({ case Datum.TNumber(value) => value }).sum
            cursor.withCompute(Expr.Literal(Datum.fromDouble(NumberUtils.round(data))))

          case Aggregation.Times =>
            val data = entries.collect({ case Datum.TNumber(value) => value })
            // The product starts at 1.0, so a list with no numbers gives 1.0 before rounding.
            cursor.withCompute(Expr.Literal(Datum.fromDouble(NumberUtils.round(data.foldLeft(1.0)(_ * _)))))

      case Expr.IfElse(condition, successBody, otherCaseBody) =>
        val conditionResult = folder(condition, cursor)
        val isTrue = exprAsBool(conditionResult.compute)
        // The condition is used only for its truth value; the chosen branch runs on the original
        // cursor.
        if isTrue then folder(successBody, cursor) else folder(otherCaseBody, cursor)

      // Any other expression, such as a literal, becomes the compute as it is.
      case expr => cursor.withCompute(expr)

  /**
   * Calls handler only when both sides are non-empty literals that func accepts; otherwise returns
   * default, which is by-name, so nested fallbacks run only when reached.
   */
  private def binaryExtractor[A, B](func: PartialFunction[Datum, A], left: Expr, right: Expr, default: => B, handler: (A, A) => B): B =
    val result = for
      l <- exprAsDatum(left) if func.isDefinedAt(l)
      r <- exprAsDatum(right) if func.isDefinedAt(r)
    yield
      handler(func(l), func(r))

    result.getOrElse(default)
}
