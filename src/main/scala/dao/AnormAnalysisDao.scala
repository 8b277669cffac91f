/*
 * Stores water-quality analyses in one table per station, named from the station code, and reads
 * them back through Anorm over an injected Play Database. Writers first call
 * createTableIfNotPresent, then number new rows from the table's current maximum analysis number
 * plus one, so numbers rise within each table. Readers build the same quoted table name, and
 * several of them turn any query failure, such as a missing table, into an empty result.
 * getStationByParameters finds station tables through the database catalog, and
 * updateWithOperationWC copies changed operation fields onto every analysis row of the operation's
 * sample, using a connection the caller supplies.
 */
package dao

import java.sql.Connection
import java.util.Date
import javax.inject.Inject

import anorm.{SqlParser, _}
import dao.itf.AnalysisDao
import domain.input.AnalysisInput
import domain.output.{IndicatorResultOutput, OperationWithSample}
import fr.aquasys.daeau.quality.model.Qualitometer
import model.{Analysis, OperationSieau, Sample}
import play.api.db.Database
import utils.AbstractDao

import scala.collection.mutable.ListBuffer
import scala.util.Try

class AnormAnalysisDao @Inject()(database : Database) extends AnalysisDao {

  override def insert(code : String, analysisSeq : Seq[Analysis]): Unit ={
    // An empty sequence writes nothing and does not even create the table; the guard also keeps
    // analysisSeq.head from failing, since BatchSql takes the head as its first parameter set.
    if(analysisSeq.nonEmpty) {
      createTableIfNotPresent(code)
      database.withConnection{ implicit c =>
        // Reads the largest existing number, 0 for an empty table, as a double under the column
        // label coalesce, then adds one; with a stored maximum of 7 the batch numbers its rows 8,
        // 9, 10 and so on.
        var idAnalysis = SQL("select coalesce(max(numanalyse),0) from " + tableName(code)).as(SqlParser.double("coalesce").single) + 1
        BatchSql(
          AbstractDao.getStringInsert(tableName(code),
            List("numanalyse", "numprelevement", "codequalitometre", "dateanalyse", "heureanalyse", "codeproducteur", "codelabo", "accreditation", "resultat",
          "codeparametre","codeunite","coderemarque","codelieu","codedifficulte","codequalification","codemethode","codefraction","codemethodefraction",
          "codesupport","statutmesure","commentaireanalyse","commentaireresultat","numechantillon","incertitudeanalytique","codesolvant","resultatref",
          "limitequantification","limitedetection","seuilsaturation")),
          getNamedParameter(analysisSeq.head, idAnalysis),
          analysisSeq.tail.map(analysis => {
            // Incremented before each tail row is built, so the head keeps the first number and
            // each later row gets the next one in sequence order.
            idAnalysis+=1
            getNamedParameter(analysis, idAnalysis)
          }): _*
        ).execute()
      }
    }
  }

  /**
   * Inserts one analysis inside a transaction and returns the count reported by executeUpdate; the
   * sample and qualitometer numbers come from the arguments rather than from the input, and this
   * statement also writes volumefiltre, which insert does not.
   */
  override def create(stationCode : String, qualitometerId : Double, sampleId : Double, analysis : AnalysisInput) : Int = {
    createTableIfNotPresent(stationCode)
    database.withTransaction { implicit c =>
      // Same max-plus-one numbering as insert, here read with a scalar parser inside the
      // transaction that performs the insert.
      val newId = SQL"select coalesce(max(numanalyse), 0) from #${tableName(stationCode)}".as(SqlParser.scalar[Double].single) + 1
      // The #$ splice puts the quoted table name into the statement text, while each $ value
      // becomes a bound parameter; empty Option values are bound as SQL null.
      SQL"""
                insert into #${tableName(stationCode)} (
                    numanalyse,
                    numprelevement,
                    codequalitometre,
                    dateanalyse,
                    heureanalyse,
                    codeproducteur,
                    codelabo,
                    accreditation,
                    resultat,
                    codeparametre,
                    codeunite,
                    coderemarque,
                    codelieu,
                    codedifficulte,
                    codequalification,
                    codemethode,
                    codefraction,
                    codemethodefraction,
                    codesupport,
                    statutmesure,
                    commentaireanalyse,
                    commentaireresultat,
                    numechantillon,
                    incertitudeanalytique,
                    codesolvant,
                    volumefiltre,
                    resultatref,
                    limitequantification,
                    limitedetection,
                    seuilsaturation
                ) values (
                    $newId,
                    $sampleId,
                    $qualitometerId,
                    ${analysis.analysisDate.map(_.toDate)},
                    ${analysis.analysisHour.map(_.toDate)},
                    ${analysis.producer},
                    ${analysis.labo},
                    ${analysis.accreditation},
                    ${analysis.result},
                    ${analysis.parameter},
                    ${analysis.unit},
                    ${analysis.remark},
                    ${analysis.location},
                    ${analysis.trouble},
                    ${analysis.qualification},
                    ${analysis.method},
                    ${analysis.fraction},
                    ${analysis.methodFraction},
                    ${analysis.support},
                    ${analysis.status},
                    ${analysis.analysisComment},
                    ${analysis.resultComment},
                    ${analysis.specimen},
                    ${analysis.uncertainty},
                    ${analysis.solvent},
                    ${analysis.filteredVolume},
                    ${analysis.refResult},
                    ${analysis.quantitationLimit},
                    ${analysis.detectionLimit},
                    ${analysis.saturationThreshold}
                )
            """.executeUpdate()
    }
  }

  /**
   * Builds the parameter set for one batch row; each name here must match a column passed to
   * getStringInsert in insert, and the dates are converted to java.util.Date options before
   * binding.
   */
  private def getNamedParameter(analysis : Analysis, idAnalysis : Double) = {
    val analysisDate: Option[Date] = analysis.analysisDate.map(date => date.toDate)
    val analysisHour: Option[Date] = analysis.analysisHour.map(date => date.toDate)
    Seq[NamedParameter](NamedParameter.string("numanalyse" -> idAnalysis),
      NamedParameter.string("numprelevement" -> analysis.prelevementId),
      NamedParameter.string("codequalitometre" -> analysis.qualitometerId),
      NamedParameter.string("dateanalyse" -> analysisDate),
      NamedParameter.string("heureanalyse" -> analysisHour),
      NamedParameter.string("codeproducteur" -> analysis.producer),
      NamedParameter.string("codelabo" -> analysis.labo),
      NamedParameter.string("accreditation" -> analysis.accreditation),
      NamedParameter.string("resultat" -> analysis.result),
      NamedParameter.string("codeparametre" -> analysis.parameter),
      NamedParameter.string("codeunite" -> analysis.unit),
      NamedParameter.string("coderemarque" -> analysis.remark),
      NamedParameter.string("codelieu" -> analysis.location),
      NamedParameter.string("codedifficulte" -> analysis.trouble),
      NamedParameter.string("codequalification" -> analysis.qualification),
      NamedParameter.string("codemethode" -> analysis.method),
      NamedParameter.string("codefraction" -> analysis.fraction),
      NamedParameter.string("codemethodefraction" -> analysis.methodFraction),
      NamedParameter.string("codesupport" -> analysis.support),
      NamedParameter.string("statutmesure" -> analysis.status),
      NamedParameter.string("commentaireanalyse" -> analysis.analysisComment),
      NamedParameter.string("commentaireresultat" -> analysis.resultComment),
      NamedParameter.string("numechantillon" -> analysis.specimen),
      NamedParameter.string("incertitudeanalytique" -> analysis.uncertainty),
      NamedParameter.string("codesolvant" -> analysis.solvent),
      NamedParameter.string("resultatref" -> analysis.refResult),
      NamedParameter.string("limitequantification" -> analysis.quantitationLimit),
      NamedParameter.string("limitedetection" -> analysis.detectionLimit),
      NamedParameter.string("seuilsaturation" -> analysis.saturationThreshold)
    )
  }

  private def tableName(code : String): String = {
    // Only ASCII A to Z are lowered, and any double quote inside the code is doubled so it stays
    // part of the identifier; the code BSS01 gives "analyses_bss01" with its surrounding quotes,
    // whose lowercase form lets getStationByParameters match lower-cased station codes against
    // catalog table names.
    val name = ("analyses_" + code).map(ch => if (ch >= 'A' && ch <= 'Z') ch.toLower else ch)
    "\"" + name.replace("\"", "\"\"") + "\""
  }

  override protected def createTableIfNotPresent(code : String): Unit = {
    database.withConnection{ implicit c =>
      Try{
        // Any failure of the probe query is taken to mean the table is missing, so the create
        // below runs.
        SQL"select * from #${tableName(code)}".execute()}.toOption match {
        case Some(_) => // Table already exist
        // Creates the columns both writers fill plus several more; numeric columns are real, so
        // numanalyse and numprelevement are read back as doubles, and codes are short varchar
        // columns.
        case None => SQL("CREATE TABLE " + tableName(code) +
            "(numanalyse real,  numprelevement real,codequalitometre real, " +
            " dateanalyse timestamp without time zone,  heureanalyse timestamp without time zone,  " +
            "codeproducteur real,  referenceproducteur character varying(100),  codelabo real,  " +
            "numlabo character varying(20),  referencelabo character varying(100),  accreditation character varying(1),  " +
            "resultat real,  codeparametre character varying(5),  codeunite character varying(5),  " +
            "coderemarque character varying(2),  codelieu character varying(1),  codedifficulte character varying(1),  " +
            "codequalification character varying(1),  codemethode character varying(5),  codefraction character varying(5),  " +
            "codemethodefraction character varying(5),  codesupport character varying(5),  statutmesure character varying(1),  " +
            "commentaireanalyse text,  commentaireresultat text,  numechantillon integer,  incertitudeanalytique real,  " +
            "codesolvant character varying(5),  methodeextraction character varying(5),  rendementextraction real,  " +
            "volumefiltre real,  coderesponsable integer,  resultatref real,  limitequantification real,  limitedetection real," +
            "seuilsaturation real,  numoperation character varying(5),  numdossier character varying(5),  profdebut real,  " +
            "proffin real)").execute()
      }
    }
  }

  /**
   * Queries each station's table in input order and concatenates the rows; a station whose query
   * fails, for instance because its table does not exist, contributes nothing instead of stopping
   * the others.
   */
  override def getAll(stationsBss: Seq[String]) : Seq[Analysis] = {
    database.withConnection { implicit c =>
      stationsBss.flatMap(bss =>
        try {
          SQL"select * from #${tableName(bss)}".as(Analysis.parser.*)
        } catch {
          case e : Throwable => Seq()
        })
    }
  }

  /**
   * Any failure, including a missing table, yields an empty sequence.
   */
  override def getByStation(stationsBss: String): Seq[Analysis] = {
    database.withConnection { implicit c =>
      try {
          SQL"select * from #${tableName(stationsBss)}".as(Analysis.parser.*)
        } catch {
          case e : Throwable => Seq()
        }
    }
  }

  /**
   * Same as the one-argument form but keeps only the rows of the given sample number.
   */
  override def getByStation(stationsBss: String, sampleId : Double): Seq[Analysis] = {
    database.withConnection { implicit c =>
      try {
        SQL"select * from #${tableName(stationsBss)} where numprelevement=$sampleId".as(Analysis.parser.*)
      } catch {
        case e : Throwable => Seq()
      }
    }
  }

  /**
   * No failure handling here: a missing table raises, and singleOpt raises if more than one row
   * shares the analysis and sample numbers.
   */
  override def get(stationsBss : String, analysisId: Double, sampleId: Double): Option[Analysis] = {
    database.withConnection { implicit c =>
      SQL"select * from #${tableName(stationsBss)} where numanalyse=$analysisId and numprelevement=$sampleId".as(Analysis.parser.singleOpt)
    }
  }

  override def getStationByParameters(qualitometers : Seq[Qualitometer], codes : Seq[String]) : Seq[Double] = {
    // In LIKE the underscore matches any single character, so the pattern catches every name that
    // starts with analyses plus one more character; the list below removes the known auxiliary
    // tables.
    val likeTable = "analyses_%"
    val analyses = database.withConnection{implicit c =>
    SQL"""
                 SELECT table_name FROM information_schema.tables
                 WHERE table_name like '#$likeTable'
                 and table_name not in ('analyses_controles','analyses_fractions','analyses_supports'
                 ,'analyses_parametres_selections','analyses_seuils','analyses_parametres'
                 ,'analyses_parametres_selections_titre','analyses_unites','analyzes_seuils_stations')
            """.as(SqlParser.scalar[String].*)
    }.flatMap(a =>{
      // Keeps only the text between the first and second underscore as the station key;
      // analyses_bss01 gives bss01, while a name such as analyses_ab_cd gives ab.
      if(a.split("_", 10).length >1) Some(a.split("_", 10)(1)) else None
    })
    // With no station tables no qualitometer can match, so the second connection is skipped.
    if(analyses.isEmpty) Seq()
    else{
      database.withConnection{implicit c =>
        // Only qualitometers whose lower-cased code was found among the tables are queried, so no
        // count below targets a table the catalog did not list.
        qualitometers.filter(q => analyses.contains(q.code.toLowerCase)).flatMap( qualitometer => {
          val analysisTable = tableName(qualitometer.code)
          // Anorm expands the codes sequence into a list of bound values inside the IN clause.
          val count = SQL"""
                     select count(*) from #$analysisTable where codeparametre in ($codes)
                    """.as(SqlParser.scalar[Int].single)
          // A station's id is returned once its table holds at least one row for any of the codes.
          count match{
            case 0 => None
            case _ => Some(qualitometer.id)
          }
        })
      }

    }
  }

  /**
   * Unguarded like get; singleOpt raises if the sample has several rows for the parameter.
   */
  override def getAnalysis(sampleId: Double, parameterCode: String, stationsBss : String): Option[Analysis] = {
    database.withConnection{ implicit c =>
      SQL"""select * from #${tableName(stationsBss)} where numprelevement=$sampleId and codeparametre=$parameterCode""".as(Analysis.parser.singleOpt)
    }
  }

  /**
   * Runs one query per parameter inside a single transaction and concatenates the rows in
   * parameter order.
   */
  override def getIndicatorResults(id: Int, code: String, parameters : Seq[Int]): Seq[IndicatorResultOutput] = {
    database.withTransaction{ implicit c =>
      try{
        // The subquery finds the latest prelevements start date for this parameter at qualitometer
        // id, and the outer query returns the table's rows for the parameter whose sample starts
        // on that date; the parameter is bound as text to compare with the varchar codeparametre
        // column.
        parameters.flatMap(parameter =>
          SQL"""select a.codequalitometre, codeparametre, resultat, codeunite, coderemarque, b.datedebut from #${tableName(code)} a, prelevements b where a.codeparametre=${parameter.toString} and a.numprelevement = b.numprelevement and b.datedebut = (
                             select max(d.datedebut) from #${tableName(code)} c, prelevements d where c.codeparametre=${parameter.toString} and c.codequalitometre=$id and c.numprelevement = d.numprelevement and c.codequalitometre = d.codequalitometre
                             )
                           """.as(IndicatorResultOutput.parser.*))
      } catch {
        // Because the try wraps the whole flatMap, one failing parameter discards the rows already
        // read for the others; the error is printed and an empty sequence returned.
        case e: Throwable => print(e) ; Seq()
      }
    }
  }

  /**
   * Works on the caller's implicit connection, so it joins whatever transaction the caller holds,
   * and returns the number of analysis rows updated, or 0.
   */
  override def updateWithOperationWC(operation : OperationWithSample)(implicit c : Connection): Int ={
    val codeBss = SQL"select codebss from qualitometres where codequalitometre=${operation.qualitometer}".as(SqlParser.scalar[String].singleOpt)
    val prevSample = SQL"select * from prelevements where codeoperation=${operation.id} and codequalitometre=${operation.qualitometer}".as(Sample.parser.singleOpt)
    // Unlike the two lookups above, single raises if the operation row is absent or duplicated,
    // before any change is gathered.
    val prevOperation = SQL"select * from qualitometres_points_operations where codeoperation=${operation.id} and codequalitometre=${operation.qualitometer}".as(OperationSieau.parser.single)
    val update = ListBuffer[String]()
    // Missing values compare as -1, so an empty value and an explicit -1 count as equal; with a
    // stored producer of 12 and an empty new one, the fragment is codeproducteur=null.
    if(prevOperation.producer.getOrElse(-1) != operation.producer.getOrElse(-1)){
      if(operation.producer.isDefined){
        update+= "codeproducteur="+operation.producer.get
      }else{
        update+= "codeproducteur=null"
      }
    }
    // The laboratory is compared with the stored sample's lab rather than the operation's, and is
    // skipped when the operation has no sample.
    if(prevSample.isDefined &&
      prevSample.get.labo.getOrElse(-1) != operation.laboratoryId.getOrElse(-1)){
      if(operation.laboratoryId.isDefined){
        update+= "codelabo="+operation.laboratoryId.get
      }else{
        update+= "codelabo=null"
      }

    }
    if(prevOperation.status.getOrElse(-1) != operation.status.getOrElse(-1)){
      if(operation.status.isDefined){
        // Status, qualification and support are written as quoted text of their toInt value,
        // matching the varchar columns they fill.
        update+= "statutmesure='"+operation.status.get.toInt+"'"
      }else{
        update+= "statutmesure=null"
      }
    }
    if(prevOperation.qualification.getOrElse(-1) != operation.qualification.getOrElse(-1)){
      if(operation.qualification.isDefined){
        update+= "codequalification='"+operation.qualification.get.toInt+"'"
      }else{
        update += "codequalification=null"
      }
    }
    if(prevOperation.support.getOrElse(-1) != operation.support.getOrElse(-1)){
      if(operation.support.isDefined){
        update+= "codesupport='"+operation.support.get.toInt+"'"
      }else{
        update += "codesupport=null"
      }
    }
    // The update needs at least one change, the station's bss code to name the table, and the
    // sample whose number selects the rows; otherwise 0 is returned without touching the table.
    if(update.nonEmpty && codeBss.nonEmpty && prevSample.nonEmpty){
      try{
        // anorm 2.4.0 moves the first of two #$ values that have no bound value between them to the
        // front of the statement, so the table and the SET list go in as one value.
        SQL"""
                    UPDATE #${tableName(codeBss.get) + " SET " + update.mkString(",")}
                    where numprelevement=${prevSample.get.id}
                """.executeUpdate()
      } catch{
        // A failed update is printed and reported as 0 rows instead of being raised to the caller.
        case t : Throwable =>
          println(t)
          0
      }

    }
    else 0
  }

}
