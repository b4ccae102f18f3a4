/*
 * Rounds to two decimals, ties away from zero, e.g. 2.345 to 2.35.
 */
package lorletec.xconciliation

object NumberUtils {
  def round(double: Double): Double = {
    BigDecimal.apply(double)
      .setScale(2, BigDecimal.RoundingMode.HALF_UP)
      .doubleValue
  }
}
