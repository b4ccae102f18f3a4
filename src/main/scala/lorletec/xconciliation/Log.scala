/*
 * A log entry pairs a message with a severity; helpers build one per level.
 */
package lorletec.xconciliation

final case class Log(level: LogLevel, message: String)
object Log {
  def info(msg: String): Log = Log(LogLevel.Info, msg)
  def warn(msg: String): Log = Log(LogLevel.Warn, msg)
  def error(msg: String): Log = Log(LogLevel.Error, msg)
}
