package lorletec.xconciliation

import io.circe.generic.auto.*
import org.apache.poi.hssf.usermodel.HSSFWorkbook
import org.apache.poi.xssf.usermodel.XSSFWorkbook

import java.nio.file.{Files, Path}
import scala.util.Using

/**
 * Test helpers: writes small workbooks and reads back the JSON report.
 */
object Workbooks:
  /**
   * Writes the rows to the first sheet of a new .xls or .xlsx file: a String makes a text cell, a
   * Double a numeric one, and "" leaves the cell out.
   */
  def write(path: Path, rows: Seq[Any]*): String =
    Using.resource(if path.toString.endsWith(".xls") then HSSFWorkbook() else XSSFWorkbook()) { workbook =>
      val sheet = workbook.createSheet()
      for (cells, r) <- rows.zipWithIndex do
        val row = sheet.createRow(r)
        for (value, c) <- cells.zipWithIndex do value match
          case number: Double           => row.createCell(c).setCellValue(number)
          case text: String if text != "" => row.createCell(c).setCellValue(text)
          case _                        => ()
      Using.resource(Files.newOutputStream(path))(workbook.write)
    }
    path.toString

  /** The values that a cursor's target frame holds, as text. */
  def values(cursor: Cursor): Map[String, String] =
    cursor.dataTarget.store.map((reference, cell) => reference.toString -> cell.toString)

  final case class Entry(isSuccess: Boolean, message: String, description: Option[String], level: String)
  final case class Report(index: Int, label: String, isSuccess: Boolean, entries: List[Entry])
  final case class Sheet(title: String, reports: List[Report], successCount: Int, errorCount: Int)

  def readReport(path: Path): Sheet =
    io.circe.parser.decode[Sheet](Files.readString(path)).fold(throw _, identity)
