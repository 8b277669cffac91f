package utils

object AbstractDao {

  /**
   * Insert text with one named parameter per column, named as the column: ("t", List("a", "b"))
   * gives "insert into t (a,b) values ({a},{b})".
   */
  def getStringInsert(table: String, columns: Seq[String]): String =
    s"insert into $table (${columns.mkString(",")}) values (${columns.map(column => s"{$column}").mkString(",")})"
}
