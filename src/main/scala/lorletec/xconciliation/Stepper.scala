/*
 * Sealed ADT with two variants: one holds an Int, the other an Expr.
 */
package lorletec.xconciliation

sealed trait Stepper

object Stepper {
  final case class Step(by: Int)         extends Stepper
  final case class Range(delimiter: Expr) extends Stepper
}
