package utils

import scala.util.Try

object FunctionUtil {

  /**
   * The number held by the text, or None for "" or a text that is no number.
   */
  def toDouble(value: String): Option[Double] = Try(value.toDouble).toOption
}
