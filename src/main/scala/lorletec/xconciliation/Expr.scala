/*
 * Defines a sealed tree of expression nodes covering row and column navigation and selection,
 * conditionals, sequencing, aggregation and data primitives. Nodes nest through their Expr fields,
 * so a whole program is one value. Implicit conversions turn plain values into Literal nodes, and
 * Predef adds === for building equality tests.
 */
package lorletec.xconciliation

/**
 * Being sealed, every variant is declared in this file, so the compiler can check matches over
 * Expr for exhaustiveness.
 */
sealed trait Expr

object Expr {

  final case class Declare(id: String, expr: Expr)  extends Expr
  final case class ExistsRef(reference: Reference)  extends Expr
  final case class Collect(references: Seq[Reference]) extends Expr
  final case class GotoColumn(index: Reference)     extends Expr
  final case class GotoRow(index: Int)              extends Expr
  final case class SelectRowRange(from: Int, to: Int, expr: Expr) extends Expr
  final case class NavigateRow(maxSearch: Int, expr: Expr) extends Expr 
  final case class ExploreRow(expr: Expr)           extends Expr
  final case class SelectRowBy(condition: Expr, expr: Expr) extends Expr
  final case class ByPattern(patternRef: Reference) extends Expr
  final case class ByRegex(pattern: String)         extends Expr
  final case class Delete(reference: Reference)     extends Expr
  final case class Compose(entries: Seq[Expr])      extends Expr
  final case class Aggregate(aggregation: Aggregation) extends Expr
  final case class IfElse(
    condition: Expr,
    successBody: Expr,
    otherCaseBody: Expr
  ) extends Expr

  // Data Primitives
  final case class Literal(datum: Datum)            extends Expr

  final case class ByRef(reference: Reference) extends Expr
  final case class Default(expr: Expr, datum: Datum)          extends Expr
  final case class Binary(left: Expr, right: Expr, operator: BinaryOperator) extends Expr
  final case class Unary(expr: Expr, operator: UnaryOperator) extends Expr

  /**
   * These let raw values stand where an Expr is expected; for example, 3 becomes
   * Literal(Datum.fromInt(3)).
   */
  implicit def fromInt(value: Int): Expr         = Expr.Literal(Datum.fromInt(value))
  implicit def fromString(value: String): Expr   = Expr.Literal(Datum.fromString(value))
  implicit def fromBoolean(value: Boolean): Expr = Expr.Literal(Datum.fromBoolean(value))
  implicit def fromDouble(value: Double): Expr   = Expr.Literal(Datum.fromDouble(value))
  implicit def fromDatum(value: Datum): Expr     = Expr.Literal(value)

  object Compose {

    /**
     * The varargs form needs at least one entry; Compose(a, b) builds Compose(Seq(a, b)).
     */
    def apply(head: Expr, tail: Expr*): Expr =
      Compose(head +: tail)
  }

  implicit class Predef(expr: Expr) {

    /**
     * ByRef(r) === 5 yields Binary(ByRef(r), Literal(Datum.fromInt(5)), Equal), keeping the
     * receiver as the left operand.
     */
    def ===(other: Expr): Expr =
      Expr.Binary(expr, other, BinaryOperator.Equal)
  }
}
