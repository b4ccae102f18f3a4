/*
 * Sealed set of case objects named for equality, logical, ordering and addition operators, so the
 * compiler can check that matches over them are exhaustive.
 */
package lorletec.xconciliation

sealed trait BinaryOperator 

object BinaryOperator {
  case object Equal          extends BinaryOperator
  case object And            extends BinaryOperator
  case object Or             extends BinaryOperator
  case object LessThan       extends BinaryOperator
  case object LessEqualThan  extends BinaryOperator
  case object GreatThan      extends BinaryOperator
  case object GreatEqualThan extends BinaryOperator
  case object Plus           extends BinaryOperator
}
