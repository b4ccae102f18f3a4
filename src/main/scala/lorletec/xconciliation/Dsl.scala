/*
 * Builds a reconciliation job as plain data: source.excel names a spreadsheet and its ordered
 * stages, the stage helpers produce Stage values, and the top-level helpers build the Expr trees
 * and Assertions used inside those stages. Nothing is evaluated here; conciliate or run passes the
 * finished SourceFile to MainCore. The variadic builders take a head plus a tail, so at least one
 * item is always given. Those that go through optimize keep a single item bare instead of wrapping
 * it in Compose.
 */
package lorletec.xconciliation

trait Dsl:
  object source:
    /**
     * Stages are kept in the order given, head first.
     */
    def excel(file: String, head: Stage, tail: Stage*): SourceFile =
      SourceFile.Excel(file, head +: tail)

  object stage:
    def range(head: Expr, tail: Expr*): Stage =
      Stage.Step(Stepper.Range(optimize(head, tail)))

    def filter(expr: Expr): Stage = Stage.Filter(expr)

    def stepBy(by: Int = 1): Stage = Stage.Step(Stepper.Step(by))

    def print: Stage = Stage.Print

    def project(head: Expr, tail: Expr*): Stage =
      Stage.Eval(optimize(head, tail))

    def join(localKey: String, foreignKey: String, source: SourceFile): Stage =
      Stage.Join(localKey, foreignKey, source)

    def report(
        title: String,
        subTitle: Expr,
        head: Assertion,
        tail: Assertion*
    )(implicit sc: sourcecode.File): Stage =
      // The compiler fills in sourcecode.File at the call site, so the report records the path of
      // the file that calls report, not this one.
      Stage.Report(title, subTitle, head +: tail, sc.value)

  object severity:
    def hard: Severity = Severity.Hard
    def soft: Severity = Severity.Soft

  /**
   * run below does the same thing.
   */
  def conciliate(sourceFile: SourceFile): Unit = MainCore(sourceFile)

  // Expressions ================================================
  def concat(head: Expr, tail: Expr*): Expr =
    // Left fold: concat(a, b, c) builds Binary(Binary(a, b, Plus), c, Plus); with no tail, head is
    // returned unchanged.
    tail.foldLeft(head)((acc, item) => Expr.Binary(acc, item, BinaryOperator.Plus))

  def If(condition: Expr)(success: Expr, otherCase: Expr): Expr =
    Expr.IfElse(condition, success, otherCase)

  def ref(reference: Reference): Expr = Expr.ByRef(reference)
  def abs(expr: Expr): Expr = Expr.Unary(expr, UnaryOperator.Abs)

  def and(x: Expr, y: Expr, tail: Expr*): Expr =
    // Needs at least two operands; and(a, b, c) nests as Binary(Binary(a, b, And), c, And), and or
    // below has the same shape.
    tail.foldLeft(Expr.Binary(x, y, BinaryOperator.And))((acc, item) =>
      Expr.Binary(acc, item, BinaryOperator.And)
    )

  def or(x: Expr, y: Expr, tail: Expr*): Expr =
    tail.foldLeft(Expr.Binary(x, y, BinaryOperator.Or))((acc, item) =>
      Expr.Binary(acc, item, BinaryOperator.Or)
    )

  def not(x: Expr): Expr = Expr.Unary(x, UnaryOperator.Not)
  def isDefined(reference: Reference): Expr = Expr.ExistsRef(reference)
  def gotoCol(index: Reference): Expr = Expr.GotoColumn(index)
  def gotoRow(index: Int): Expr = Expr.GotoRow(index)

  def declare(id: String)(head: Expr, tail: Expr*): Expr =
    Expr.Declare(id, optimize(head, tail))

  def compose(head: Expr, tail: Expr*): Expr = optimize(head, tail)
  def pattern(patternRef: Reference): Expr = Expr.ByPattern(patternRef)

  def selectRowRange(start: Int, to: Int, expr: Expr): Expr =
    Expr.SelectRowRange(start, to, expr)
  def exploreRowBy(expr: Expr): Expr = Expr.ExploreRow(expr)

  // Stages ================================================

  def stepBy(by: Int = 1): Stage = Stage.Step(Stepper.Step(by))

  // Asserts ================================================

  def assertion(
      description: Expr,
      expr: Expr,
      expected: Expr,
      current: Expr,
      severity: Severity = Severity.Hard
  ): Assertion = Assertion(description, expr, expected, current, severity)

  // Un-categorized =========================================
  def selectRowBy(head: Expr, tail: Expr*)(exprHead: Expr, exprTail: Expr*): Expr =
    // Each argument list goes through optimize on its own, so each becomes a Compose only when it
    // holds several items.
    Expr.SelectRowBy(
      optimize(head, tail),
      optimize(exprHead, exprTail)
    )

  def aggregate(aggregation: Aggregation): Expr = Expr.Aggregate(aggregation)

  def delete(reference: Reference): Expr = Expr.Delete(reference)

  // Runners ================================================
  def run(sourceFile: SourceFile): Unit = MainCore(sourceFile)

  // Privates ===============================================
  // A single expression is kept as is; several are wrapped in a Compose.
  private def optimize(head: Expr, tail: Seq[Expr]): Expr =
    if tail.isEmpty then head else Expr.Compose(head +: tail)

/**
 * The instance lets callers import Dsl.* instead of mixing in the trait.
 */
object Dsl extends Dsl
