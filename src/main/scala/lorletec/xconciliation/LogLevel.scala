/*
 * Sealed set of four log levels; each overrides toString to give a lowercase name, so Warn prints
 * as warn and Error prints as error.
 */
package lorletec.xconciliation

sealed trait LogLevel

object LogLevel {
  case object Success extends LogLevel {
    override def toString(): String = "success"
  }

  case object Info extends LogLevel {
    override def toString(): String = "info"
  }

  case object Warn extends LogLevel {
    override def toString(): String = "warn"
  }

  case object Error extends LogLevel {
    override def toString(): String = "error"
  }
}
