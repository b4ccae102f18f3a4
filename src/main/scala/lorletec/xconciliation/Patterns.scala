/*
 * Built-in patterns that each turn a cell string into zero or more Datum values. Each pattern
 * collects every regex match in the trimmed input, converts the matches that parse and drops the
 * others without error. Building each pattern registers it in Pattern's store, so touching this
 * object makes all of them available by name.
 */
package lorletec.xconciliation

import java.text.NumberFormat
import java.time.format.DateTimeFormatter
import java.time.{LocalDate, LocalTime, ZoneId, ZonedDateTime}
import java.util.Locale
import scala.util.{Failure, Success, Try}

object Patterns {
  private val onlyNumberRegex = """(\d)+"""
  private val date_DDMMYYRegex = """(\d\d)/(\d\d)/(\d\d)"""
  /**
   * Anchored pattern for an optional sign, then plain digits or comma-grouped thousands, then an
   * optional decimal part, so only a whole value such as "-1,234.5" matches.
   */
  private val numberUsRegex = """^[+-]?((\d*)|(\d{1,3}(,\d{3})+))(\.\d+)?$"""

  val onlyNumber: Pattern = Pattern("onlyNumber") { value =>
    evalRegex(value, onlyNumberRegex)
      .flatMap(x => Try(x.toDouble).toOption)
      .map(Datum.TNumber)
  }

  val onlyNumberKey: Pattern = Pattern("onlyNumberKey") { value =>
    evalRegex(value, onlyNumberRegex)
      .map(Datum.TString)
  }

  val text: Pattern = Pattern("text") { value =>
    Seq(Datum.TString(value.trim))
  }

  val numberUsFmt: NumberFormat = NumberFormat.getInstance(Locale.US)
  val numberUs: Pattern = Pattern("numberUs") { value =>
    evalRegex(value, numberUsRegex)
      .flatMap { x =>
        // The US formatter does not accept a leading plus, so the plus is removed before parsing.
        Try(numberUsFmt.parse(x.stripPrefix("+"))) match {
          case Failure(exception) => None
          case Success(x) => Some(x)
        }
      }
      .map(x => Datum.TNumber(x.doubleValue()))
  }

  val date_DDMMYY: Pattern = Pattern("date_DDMMYY") { value =>
    // With the two-digit "yy" field, years fall in 2000–2099, and each date is set to midnight in
    // the system zone.
    val parser = DateTimeFormatter.ofPattern("dd/MM/yy")
    evalRegex(value, date_DDMMYYRegex)
      .flatMap { x =>
        Try(parser.parse(x)) match {
          case Failure(exception) => None
          case Success(v) =>
            Some {
              ZonedDateTime.of(
                LocalDate.from(v),
                LocalTime.MIDNIGHT,
                ZoneId.systemDefault()
              )
            }
        }
      }
      .map(Datum.TDate)
  }

  def evalRegex(value: String, regex: String): Seq[String] = {
    regex.r.findAllIn(value.trim).map(_.trim).filter(_.nonEmpty).toSeq
  }
}
