/*
 * Reads and writes sampling operations of quality stations in qualitometres_points_operations
 * through Anorm, each method taking its own connection or transaction from the Play database.
 * Operation ids are numbered per station as the current maximum plus one, so every query and
 * update identifies a row by station and operation id together. Tables named after a station
 * (qualitometres_liste_<id>, analyses_<code>) are built into the SQL text, their names first
 * passing the identifier check. Statements on such tables run under savepoints, so a failure there
 * is dropped without undoing the rest of the transaction. Analysis and sample rows tied to an
 * operation are updated through the injected DAOs, and analyses are filtered by campaign
 * parameters.
 */
package dao

import java.sql.Connection

import javax.inject.Inject
import anorm.SqlParser.scalar
import anorm._
import dao.itf.{AnalysisDao, OperationDao, SampleDao}
import domain.input.OperationValidationInput
import domain.output.OperationWithSample
import fr.aquasys.daeau.campaign.itf.CampaignParameterDao
import model.{Analysis, Operation, OperationAnalysis, OperationSieau}
import org.joda.time.DateTime
import play.api.db.Database

import scala.collection.mutable.ListBuffer
import scala.util.{Failure, Success, Try}

/**
 * The injected sample and analysis DAOs are only used by updateOperation, and the campaign
 * parameter DAO only by the campaign analysis lookup.
 */
class AnormOperationDao @Inject() (database: Database, sampleDao: SampleDao,
                                   campaignParameterDao: CampaignParameterDao, analysisDao: AnalysisDao) extends OperationDao {

  /**
    * Select an operation from its id
 *
    * @param idOperation Id to use for selection
    * @return Option of operation if it exists
    */
  override def find(idOperation: Int, idStation : Double): Option[OperationSieau] = {
    // singleOpt gives None when no row matches and fails if the station and operation pair returns
    // more than one row.
    database.withConnection { implicit c =>
      SQL"""
           select * from qualitometres_points_operations where codequalitometre = $idStation and codeoperation = $idOperation
           """.as(OperationSieau.parser.singleOpt)
    }
  }

  /**
   * Anorm expands the sequence into one bound placeholder per station id, so the list never enters
   * the SQL text.
   */
  override def getAll(stationsId : Seq[Double]) : Seq[Operation] = database.withConnection { implicit c =>
      SQL"""
           select * from qualitometres_points_operations where codequalitometre in ($stationsId)
           """.as(Operation.parser.*)
  }

  /**
    * Select operations for a specific quality station.
 *
    * @param idQualito Id of the quality station
    * @return Sequence of operations
    */
  override def find(idQualito : Double): Seq[OperationSieau] = database.withConnection { implicit c =>
        SQL"""
           select * from qualitometres_points_operations where codequalitometre = $idQualito
           """.as(OperationSieau.parser.*)
  }

  /**
    * Insert an operation in database
 *
    * @param operation Operation to insert
    * @return Id of the operation if insertion is completed
    */
  override def insert(operation: Operation): Option[Double] = {
    // Refuses duplicates: if an operation with the same station, start date, start hour, producer
    // and support exists, None is returned and nothing is written. Producer and support must be
    // defined, since get on an empty Option throws.
    findByDate(operation.dateStart, operation.hourStart, operation.producer.get, operation.support.get, operation.qualitometer) match {
      case None => database.withConnection { implicit c =>
        // The new id is the station's highest operation id plus one; coalesce turns an empty
        // station into 0, so its first operation gets 1. With ids 3 and 7 present the new one is
        // 8.
        SQL("select coalesce(max(codeoperation),0) from qualitometres_points_operations where codequalitometre={qualitometre}")
          .on('qualitometre -> operation.qualitometer)().head match {
          // Only a Double result takes this branch; a maximum read back as any other type gives
          // None and no insert.
          case Row(pk : Double) =>
            val id = pk + 1

            // Optional Joda times become java.util.Date so Anorm can bind them, and None binds as
            // NULL.
            val hourStart = operation.hourStart.map(date => date.toDate)
            val end = operation.dateEnd.map(date => date.toDate)
            val hourEnd = operation.hourEnd.map(date => date.toDate)

            SQL"""
                insert into qualitometres_points_operations(codequalitometre, codeoperation, datedebut,
                                                            heuredebut, datefin,heurefin, commentaires,
                                                            codepoint, codeproducteur,supportbiologique,
                                                            qualification, statut, localisation)
                 values (${operation.qualitometer},${id},${operation.dateStart.toDate},${hourStart},${end},${hourEnd},
                        ${operation.comment}, ${operation.point}, ${operation.producer}, ${operation.support},
                        ${operation.qualification}, ${operation.status}, ${operation.localization})
              """.execute()

            // The id is returned whatever execute reports, since execute only tells whether a
            // result set came back.
            Some(id)
          case _ => None
        }
      }
      case Some(_) => None
    }
  }

  /**
    * Update one field with given value.
 *
    * @param field Name of field to update
    * @param value Value to set
    * @param id Id of the operation to use
    * @param qualitometer Id of the station of the operation
    */
  override def update(field : String, value: Any, id: Double, qualitometer: Double): Unit = database.withConnection{ implicit c =>
    // Each supported runtime type is turned into a ParameterValue; DateTime goes through
    // java.util.Date. Any other type, null included, throws a MatchError before any SQL runs.
    val realValue = value match {
      case int:Int => ParameterValue.toParameterValue(int)
      case str:String => ParameterValue.toParameterValue(str)
      case long:Long => ParameterValue.toParameterValue(long)
      case double:Double => ParameterValue.toParameterValue(double)
      case dateT:DateTime => ParameterValue.toParameterValue(dateT.toDate)
    }

    // The column name is spliced after the identifier check, while the value stays bound. Ids run
    // per station, so the WHERE clause tests the station too.
    SQL"""
        update qualitometres_points_operations set #${identifier(field)}=$realValue where codeoperation=$id and codequalitometre=$qualitometer
        """.execute()
  }

  /**
   * Accepts a non-empty name made only of letters, digits, underscores and dollar signs
   * (isLetterOrDigit also admits non-ASCII letters) and returns it unchanged; anything else makes
   * require throw IllegalArgumentException. Every name spliced into SQL text by this class passes
   * through here.
   */
  private def identifier(name: String): String = {
    require(name.nonEmpty && name.forall(ch => ch.isLetterOrDigit || ch == '_' || ch == '$'), s"Invalid identifier: $name")
    name
  }

  /**
   * Turns column/value pairs into a SET clause with generated placeholders and the matching named
   * parameters. For statut and qualification it yields "statut={v0},qualification={v1}" with
   * parameters v0 and v1. Column names are not checked here, so callers pass only fixed literals;
   * an empty input gives an empty clause.
   */
  private def setClause(values: Seq[(String, ParameterValue)]): (String, Seq[NamedParameter]) = {
    val named = values.zipWithIndex.map { case ((column, value), i) => (s"$column={v$i}", NamedParameter(s"v$i", value)) }
    (named.map(_._1).mkString(","), named.map(_._2))
  }

  /**
   * LIMIT 1 keeps singleOpt from ever seeing a second row.
   */
  override def getOperation(qualitometer: Int, operationId: Double): Option[OperationSieau] = database.withConnection{ implicit c =>
    SQL"""SELECT * from qualitometres_points_operations WHERE codequalitometre=$qualitometer AND codeoperation = $operationId LIMIT 1""".as(OperationSieau.parser.singleOpt)
  }

  /**
   * Runs in one transaction, so an exception in either insert rolls back both the operation and
   * its sample. Returns the new operation id and the total rows inserted, 2 when both inserts
   * succeed.
   */
  override def createOperation(operation: OperationSieau, user: String): (Double, Int) = database.withTransaction{ implicit c =>
    // Same per-station max plus one numbering as insert, read inside the transaction just before
    // the insert that uses it.
    val newId : Double = SQL"select coalesce(max(codeoperation), 0) from qualitometres_points_operations where codequalitometre=${operation.qualitometer}".as(scalar[Double].single) + 1
    val result = SQL"""INSERT INTO qualitometres_points_operations (codequalitometre,codeoperation,datedebut,heuredebut,datefin,heurefin,longeur,largeurmoyenne,interpretation,
                   qualification,statut,commentaires,modeconservationprincipal,modeconservationsecondaire,superficiemouillee,situationparticuliere,codepoint,codedeterminateur,
                   codeproducteur,codepreleveur,supportbiologique,protocolebiologique,vitesse,ombrag,continu,commentaireresultat,microprelevement,saisonnalite,localisation,
                   contactproducteur,contactpreleveur,contactdeterminateur,methodeanalyse,accreditation,bancarisationautorise,codecampagne,datemaj,loginmaj) values (
                          ${operation.qualitometer},
                          $newId,
                          ${operation.dateStart.map(_.toDate)},
                          ${operation.hourStart.map(_.toDate)},
                          ${operation.dateEnd.map(_.toDate)},
                          ${operation.hourEnd.map(_.toDate)},
                          ${operation.length},
                          ${operation.averageWidth},
                          ${operation.interpretation},
                          ${operation.qualification},
                          ${operation.status},
                          ${operation.comment},
                          ${operation.principalConservationMode},
                          ${operation.secondConservationMode},
                          ${operation.wetArea},
                          ${operation.particularSituation},
                          ${operation.point},
                          ${operation.determiner},
                          ${operation.producer},
                          ${operation.sampler},
                          ${operation.support},
                          ${operation.biologicalProtocol},
                          ${operation.speed},
                          ${operation.shady},
                          ${operation.continue},
                          ${operation.resultComment},
                          ${operation.microSampling},
                          ${operation.seasonality},
                          ${operation.localization},
                          ${operation.producerContact},
                          ${operation.samplerContact},
                          ${operation.determinerContact},
                          ${operation.analysisMethod},
                          ${operation.accreditation},
                          ${operation.bankingAuthorization},
                          ${operation.campaignCode},
                          ${new DateTime().toDate},
                          $user
                          )
          """.executeUpdate()

    // Sample numbers are taken across the whole prelevements table, not per station, and the
    // sample is linked to the new operation through codeoperation.
    val sampleId: Double = SQL"select coalesce(max(numprelevement),0) from prelevements".as(scalar[Double].single) + 1
    val resultSample  = SQL"""
                insert into prelevements(numprelevement, codequalitometre, datedebut, heuredebut,codeoperation)
                values ($sampleId, ${operation.qualitometer}, ${operation.dateStart.map(_.toDate)}, ${operation.hourStart.map(_.toDate)}, $newId)
            """.executeUpdate()

    (newId, result+resultSample)
  }

  /**
   * The analysis DAO runs first, then the sample DAO, then the operation update, since the +
   * operands evaluate left to right. The result is the sum of their row counts, and all three
   * share this connection. datemaj and loginmaj record the time and user of this change.
   */
  override def updateOperation(operation: OperationWithSample, user: String): Int = database.withConnection { implicit c =>
      analysisDao.updateWithOperationWC(operation) + sampleDao.updateWithOperationWithConnection(operation) +
      SQL"""
            UPDATE qualitometres_points_operations SET
                datedebut = ${operation.dateStart.map(_.toDate)},
                heuredebut = ${operation.hourStart.map(_.toDate)},
                datefin = ${operation.dateEnd.map(_.toDate)},
                heurefin = ${operation.hourEnd.map(_.toDate)},
                longeur = ${operation.length},
                largeurmoyenne = ${operation.averageWidth},
                interpretation = ${operation.interpretation},
                qualification = ${operation.qualification},
                statut = ${operation.status},
                commentaires = ${operation.comment},
                modeconservationprincipal = ${operation.principalConservationMode},
                modeconservationsecondaire = ${operation.secondConservationMode},
                superficiemouillee = ${operation.wetArea},
                situationparticuliere = ${operation.particularSituation},
                codepoint = ${operation.point},
                codedeterminateur = ${operation.determiner},
                codeproducteur = ${operation.producer},
                codepreleveur = ${operation.sampler},
                supportbiologique = ${operation.support},
                protocolebiologique = ${operation.biologicalProtocol},
                vitesse = ${operation.speed},
                ombrag = ${operation.shady},
                continu = ${operation.continue},
                commentaireresultat = ${operation.resultComment},
                microprelevement = ${operation.microSampling},
                saisonnalite = ${operation.seasonality},
                localisation = ${operation.localization},
                contactproducteur = ${operation.producerContact},
                contactpreleveur = ${operation.samplerContact},
                contactdeterminateur = ${operation.determinerContact},
                methodeanalyse = ${operation.analysisMethod},
                accreditation = ${operation.accreditation},
                bancarisationautorise = ${operation.bankingAuthorization},
                codecampagne = ${operation.campaignCode},
                datemaj = ${new DateTime().toDate},
                loginmaj = $user
            WHERE codequalitometre=${operation.qualitometer} AND codeoperation = ${operation.id}
        """.executeUpdate()
  }

  /**
   * Rows depending on the operation are deleted from six tables before the operation row itself;
   * the counts are summed into res and grow as the optional deletions below succeed.
   */
  override def deleteOperation(qualitometer: Int, operationId: Double): Int = database.withTransaction { implicit c =>
    var res = SQL"DELETE FROM qualitometres_operations_prelevements WHERE codeQualitometre=$qualitometer AND codeOperation=$operationId".executeUpdate() +
      SQL"DELETE FROM qualitometres_operations_liste WHERE codeQualitometre=$qualitometer AND codeOperation=$operationId".executeUpdate() +
      SQL"DELETE FROM qualitometres_operations_resultats WHERE codeQualitometre=$qualitometer AND codeOperation=$operationId".executeUpdate() +
      SQL"DELETE FROM qualitometres_operations_rec WHERE codeQualitometre=$qualitometer AND codeOperation=$operationId".executeUpdate() +
      SQL"DELETE FROM qualitometres_points_operations_env WHERE codeQualitometre=$qualitometer AND codeOperation=$operationId".executeUpdate() +
      SQL"DELETE FROM qualitometres_points_operations_dispositifs WHERE codeQualitometre=$qualitometer AND codeOperation=$operationId".executeUpdate() +
      SQL"DELETE from qualitometres_points_operations WHERE codequalitometre=$qualitometer AND codeoperation=$operationId".executeUpdate()

    // The station's list table may fail to delete. The savepoint lets the statement be rolled back
    // alone, so the transaction stays usable on databases such as PostgreSQL (whose ::varchar cast
    // appears below), where a failed statement aborts the transaction until a rollback. The
    // station id is an Int, so splicing it adds only digits and a minus sign.
    val saveList = c.setSavepoint("list")
    val resDeleteList = Try(
      SQL"DELETE FROM qualitometres_liste_#$qualitometer WHERE codeOperation=$operationId".executeUpdate()
    ) match {
      case Success(nbDelete) =>
        c.releaseSavepoint(saveList)
        nbDelete
      case Failure(_) =>
        c.rollback(saveList)
        0
    }

    // Delete the samples of the operation (and their analyses if any)
    val samples = SQL"SELECT numPrelevement FROM prelevements WHERE codeQualitometre=$qualitometer AND codeOperation=$operationId".as(scalar[Double].*)
    // The station's codebss names its analysis table; singleOpt leaves it None when the station
    // has no row.
    val codebss = SQL"SELECT codebss FROM qualitometres WHERE codequalitometre=$qualitometer".as(scalar[String].singleOpt)
    // Sample numbers were read before the prelevements rows are deleted, so they are still known
    // for the analysis deletion below.
    if(samples.nonEmpty) {
      res += SQL"DELETE FROM prelevements WHERE codeQualitometre=$qualitometer AND numPrelevement in ($samples)".executeUpdate()
      if(codebss.isDefined) {
        // The identifier check runs inside the Try, so an unusable codebss or a missing analysis
        // table rolls back to this savepoint and counts as 0 rows.
        val saveAnalysis = c.setSavepoint("analysis")
        val resDeleteAnalysis = Try(
          SQL"DELETE FROM analyses_#${identifier(codebss.get)} WHERE numPrelevement in ($samples)".executeUpdate()
        ) match {
          case Success(nbDelete) =>
            c.releaseSavepoint(saveAnalysis)
            nbDelete
          case Failure(_) =>
            c.rollback(saveAnalysis)
            0
        }
        res += resDeleteAnalysis
      }
    }

    // Total rows removed across all tables, the list table's count included.
    res + resDeleteList
  }

  /**
    * Select an operation using its start date
 *
    * @param start Starting date
    * @return Option of operation if it exists
    */
  override def findByDate(start : DateTime, hour: Option[DateTime], producer : Double, support : Double, qualitometerId : Double): Option[Operation] = database.withConnection{ implicit c =>
    // Only the start hour is optional here; it is bound as a Date or as NULL.
    val startHour = hour match {
      case Some(h) => Some(h.toDate)
      case _ => None
    }

    // The five columns here are the ones insert compares to detect a duplicate operation; LIMIT 1
    // keeps singleOpt to at most one row.
    SQL("select * from qualitometres_points_operations where codequalitometre={qualitometer} and datedebut={start} and heuredebut={hour} and codeproducteur={producer} and supportbiologique={support} limit 1")
      .on('qualitometer -> qualitometerId, 'start -> start.toDate, 'hour -> startHour, 'producer -> producer, 'support -> support).as(Operation.parser.singleOpt)
  }

  /**
   * A missing start defaults to the Unix epoch, so the range then reaches back to 1970. The end
   * bound is inclusive, and without an end there is no upper limit. For example, with start None
   * and end 2020-01-01, every operation of the station dated up to that instant is returned.
   */
  override def findByDate(start : Option[DateTime], end : Option[DateTime], qualitometerId : Double) : Seq[Operation] = {
    val startDate = start match {
      case Some(s) => s.toDate
      case None => new DateTime(0l).toDate
    }

    end match {
      case Some(e) => {
        val endDate = e.toDate
        database.withConnection { implicit c =>
          SQL"""
                    select * from qualitometres_points_operations where codequalitometre=$qualitometerId and
                    datedebut>=$startDate and datedebut <= $endDate""".as(Operation.parser.*)
        }
      }
      case None => {
        database.withConnection { implicit c =>
          SQL"""
                    select * from qualitometres_points_operations where codequalitometre=$qualitometerId and
                    datedebut>=$startDate""".as(Operation.parser.*)
        }
      }
    }
  }

  /**
   * The station is the one found on any row of the analysis table named after bssCode, and its
   * operation with the latest start date is returned. Try turns every failure into None: a
   * rejected identifier, a missing table, or no matching row, which makes single throw. If several
   * operations share the latest date, LIMIT 1 keeps one of them.
   */
  override def getLastOperation(bssCode : String) : Option[Operation] = database.withConnection { implicit c =>
    Try {
      val table = "analyses_" + identifier(bssCode)
      SQL("select * from qualitometres_points_operations where datedebut=(select max(datedebut) from qualitometres_points_operations where codequalitometre=(select codequalitometre from "+table+" limit 1)) and codequalitometre=(select codequalitometre from "+table+" limit 1) limit 1").as(Operation.parser.single)
    }.toOption
  }

  /**
   * All inputs are applied in one transaction, and the result is the sum of rows updated across
   * operation, sample and analysis tables.
   */
  override def applyOperationsValidation(inputs: Seq[OperationValidationInput]): Int = database.withTransaction { implicit c =>
    inputs.map(input => {
      // Each defined field of the input is routed to the columns that hold it in each table:
      // producer to all three, labo to sample and analysis, status and qualification to operation
      // and analysis, support to all three, campaign to the operation only.
      val sample = ListBuffer[(String, ParameterValue)]()
      val operation = ListBuffer[(String, ParameterValue)]()
      val analysis = ListBuffer[(String, ParameterValue)]()

      if(input.producer.isDefined) {
        sample += ("codeproducteurprincipal" -> ParameterValue.toParameterValue(input.producer.get))
        operation += ("codeproducteur" -> ParameterValue.toParameterValue(input.producer.get))
        analysis += ("codeproducteur" -> ParameterValue.toParameterValue(input.producer.get))
      }
      if(input.labo.isDefined) {
        sample += ("codelaboprincipal" -> ParameterValue.toParameterValue(input.labo.get))
        analysis += ("codelabo" -> ParameterValue.toParameterValue(input.labo.get))
      }

      if(input.status.isDefined) {
        operation += ("statut" -> ParameterValue.toParameterValue(input.status.get))
        analysis += ("statutmesure" -> ParameterValue.toParameterValue(input.status.get))
      }
      if(input.qualification.isDefined) {
        operation += ("qualification" -> ParameterValue.toParameterValue(input.qualification.get))
        analysis += ("codequalification" -> ParameterValue.toParameterValue(input.qualification.get))
      }
      if(input.support.isDefined) {
        // Support is bound as its string form for the sample and analysis tables but with its own
        // type for the operation table.
        sample += ("codesupportprincipal" -> ParameterValue.toParameterValue(input.support.get.toString))
        operation += ("supportbiologique" -> ParameterValue.toParameterValue(input.support.get))
        analysis += ("codesupport" -> ParameterValue.toParameterValue(input.support.get.toString))
      }

      if(input.campaign.isDefined) {
        operation += ("codecampagne" -> ParameterValue.toParameterValue(input.campaign.get))
      }

      // The key parameter names never clash with the generated v0, v1… names, so the same keys
      // serve all three updates.
      val keys = Seq[NamedParameter]('qualitometerId -> input.qualitometerId, 'operationId -> input.operationId)

      var res = 0
      // The operation and sample updates are skipped when the input sets none of their columns.
      if(operation.nonEmpty) {
        val (set, params) = setClause(operation)
        res += SQL(s"UPDATE qualitometres_points_operations SET $set WHERE codequalitometre={qualitometerId} AND codeoperation={operationId}")
          .on(params ++ keys: _*).executeUpdate()
      }
      if(sample.nonEmpty) {
        val (set, params) = setClause(sample)
        res += SQL(s"UPDATE prelevements SET $set WHERE codequalitometre={qualitometerId} AND codeoperation={operationId}")
          .on(params ++ keys: _*).executeUpdate()
      }

      // The analysis update always runs, even with an empty SET clause, and any failure, such as a
      // bad table name or invalid SQL, is printed and rolled back to this savepoint. The operation
      // and sample updates of the same input are kept.
      val save = c.setSavepoint()
      Try {
        val (set, params) = setClause(analysis)
        // The subquery picks a single sample with LIMIT 1, so when an operation has several
        // samples only the analyses of that one are updated.
        SQL(s"""UPDATE analyses_${identifier(input.qualitometerCode.toString)} SET $set
                     WHERE numprelevement=(SELECT numprelevement FROM prelevements WHERE codequalitometre={qualitometerId} AND codeoperation={operationId} LIMIT 1)""")
          .on(params ++ keys: _*).executeUpdate()
      } match {
        case Success(value) =>
          c.releaseSavepoint(save)
          res += value;
        case Failure(e) => println("error on analysis"); println(e.getMessage); c.rollback(save);
      }
      res
    }).sum
  }

  /**
   * Takes the caller's implicit connection, so it runs inside whatever transaction the caller
   * holds rather than opening its own.
   */
  override def setUpdateDateAndLogin(qualitometer: Double, operationId: Double, user: String)(implicit c: Connection): Int =
    SQL"""UPDATE qualitometres_points_operations SET datemaj=${new DateTime().toDate}, loginmaj=$user WHERE codequalitometre=$qualitometer AND codeoperation=$operationId""".executeUpdate()

  override def getAllOperationWithSampleFromQualitometerId(qualitometerId: Double): Seq[OperationWithSample] =
    // The left join keeps operations without samples, with null sample columns, and repeats an
    // operation once per sample when it has several. Columns present in both tables are prefixed
    // with ope so the operation's values are read, and coalesce ensures heuredebut is never null
    // in the result.
    database.withConnection { implicit c =>
      SQL"""
                select
                    ope.codeoperation,
                    ope.codequalitometre,
                    ope.datedebut,
                    coalesce(ope.heuredebut, '1899-12-30 00:00:00.000000') as heuredebut,
                    datefin,
                    heurefin,
                    longeur,
                    largeurmoyenne,
                    interpretation,
                    qualification,
                    statut,
                    commentaires,
                    modeconservationprincipal,
                    modeconservationsecondaire,
                    superficiemouillee,
                    situationparticuliere,
                    codepoint,
                    codedeterminateur,
                    codeproducteur,
                    codepreleveur,
                    supportbiologique,
                    protocolebiologique,
                    vitesse,
                    ombrag,
                    continu,
                    commentaireresultat,
                    microprelevement,
                    saisonnalite,
                    localisation,
                    contactproducteur,
                    contactpreleveur,
                    contactdeterminateur,
                    methodeanalyse,
                    ope.accreditation,
                    bancarisationautorise,
                    codecampagne,
                    ope.datemaj,
                    ope.loginmaj,
                    referenceproducteurprincipal,
                    codelaboprincipal,
                    numlaboprincipal,
                    referencelaboprincipal,
                    codefractionprincipal
                from qualitometres_points_operations as ope left join prelevements as prel on (ope.codeoperation = prel.codeoperation and ope.codequalitometre = prel.codequalitometre)
                where ope.codequalitometre=$qualitometerId""".as(OperationWithSample.parser.*)
    }

  /**
   * Needs the station to have a codebss row (single throws otherwise) and the operation to have a
   * campaign code (get throws on None). Analyses of every sample of the operation are loaded, then
   * for each campaign parameter those with the same parameter code are kept. The result is ordered
   * by campaign parameter, and an analysis appears once for every parameter entry matching it.
   */
  def getAnalysisByOperationAndParameter(operation: OperationSieau): Seq[Analysis] = database.withConnection{ implicit c =>
     val bssCode =
      SQL"select codebss from qualitometres where codequalitometre = ${operation.qualitometer}"
       .as(scalar[String].single)

     val analysis = SQL"""select * from analyses_#${identifier(bssCode)}
        where numprelevement in (select prelevements.numprelevement from prelevements
        where codequalitometre = ${operation.qualitometer}
        and codeoperation = ${operation.id})""".as(Analysis.parser.*)

      campaignParameterDao.get(operation.campaignCode.get).flatMap {
        params => analysis.filter(analysis => params.parameterCode == analysis.parameter)
      }
  }

  /**
   * Returns the campaign's operations on its sites for this user: every operation for an admin,
   * otherwise only when the user last edited the campaign or the campaign's intervenant is the
   * user's. The four tables are joined through the WHERE clause.
   */
  override def getCampaignOperation(campaignId:Double, user:String) : Seq[OperationAnalysis] = database.withConnection { implicit  c =>
    val operations =
      SQL"""select qualitometres_points_operations.*
          from qualitometres_points_operations,
               campagnes_sites,
               campagnes,
               utilisateurs
          where campagnes_sites.codecampagne = campagnes.codecampagne
            and campagnes_sites.codecampagne = qualitometres_points_operations.codecampagne
            and campagnes_sites.codecampagne = $campaignId
            and codesite = codequalitometre
            and login=$user
            and (isadmin='1' or campagnes.loginmaj=$user or campagnes.codeintervenant=utilisateurs.codeintervenant::varchar)"""
        .as(OperationSieau.parser.*)

    // Each operation triggers its own analysis lookup, which opens a further connection and runs
    // its own queries, so the query count grows with the number of operations.
    operations.map(operation => OperationAnalysis(operation, getAnalysisByOperationAndParameter(operation)))
  }
}
