/*
 * Sealed trait with four case objects naming the available aggregation kinds.
 */
package lorletec.xconciliation

sealed trait Aggregation

object Aggregation {
  case object Avg    extends Aggregation
  case object Concat extends Aggregation
  case object Sum    extends Aggregation
  case object Times  extends Aggregation
}
