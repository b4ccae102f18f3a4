/*
 * Sealed trait with two case objects, Not and Abs, so matches on UnaryOperator are checked for
 * exhaustiveness.
 */
package lorletec.xconciliation

sealed trait UnaryOperator

object UnaryOperator {

  case object Not extends UnaryOperator

  case object Abs extends UnaryOperator

}
