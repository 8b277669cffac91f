/*
 * Reads and updates conformity data with Anorm SQL interpolation over analyses tables, each chosen
 * by a code, joined with prelevements and qualitometres_points_operations on sample number,
 * operation code and station. analysesTable builds the quoted name that every analyses query
 * splices in raw, while the other values are bound as parameters. The analysis reads return an
 * empty Seq on any error. updateAnalysis works in one transaction: it first writes each analysis's
 * status and qualification, then recomputes the most frequent values per operation and writes them
 * to the operation row only when they differ.
 */
package dao

import javax.inject.Inject

import dao.itf.IntegrationOverviewDao
import domain.ThresholdFormatConformity
import domain.input.ConformityFilter
import anorm._
import fr.aquasys.daeau.quality.domain.input.AnalyseConformityInput
import fr.aquasys.daeau.quality.model.{AnalyseConformity, StationConformity}
import model.{AnalyseResult, StatusQualification}
import org.joda.time.DateTime
import play.api.db.Database
import utils.FunctionUtil._

/**
 * Every method borrows a connection from the injected Database for the length of its block and
 * holds no state between calls.
 */
class AnormIntegrationOverviewDao @Inject () (database: Database) extends IntegrationOverviewDao {

  /**
   * The table name is spliced raw with #$, so it is double-quoted with embedded quotes doubled;
   * quoted identifiers are case-sensitive, which is why A-Z are lowercased here and other
   * characters are left as they are. Example: code AB"c gives "analyses_ab""c".
   */
  private def analysesTable(code: String): String = {
    val name = "analyses_" + code.map(ch => if (ch >= 'A' && ch <= 'Z') ch.toLower else ch)
    "\"" + name.replace("\"", "\"\"") + "\""
  }

  override def getStations(stations: Seq[Int]): Seq[StationConformity] = {
    database.withConnection { implicit c =>
      // Anorm expands the Seq into a list of bound parameters inside in (...).
      SQL"select codequalitometre, codebss, nom from qualitometres where codequalitometre in ($stations)"
        .as(StationConformity.parser.*)
    }
  }

  override def getStationsByCode(stations: Seq[String]): Seq[StationConformity] = {
    database.withConnection { implicit c =>
      SQL"select codequalitometre, codebss, nom from qualitometres where codebss in ($stations)"
        .as(StationConformity.parser.*)
    }
  }

  /**
   * Job executions of the job named in the filter, run within the widened date range, select the
   * operations; their samples at station id then select the analysis rows.
   */
  override def getAnalysis(code: String, id: Double, filter: ConformityFilter) : Seq[AnalyseConformity] = {
    database.withConnection { implicit c =>
      try {
        // The range is widened to whole days in each DateTime's own zone, from 00:00:00.000 on the
        // start day to 23:59:59.999 on the end day, so both end days are fully included.
        val startDate = filter.jobStartDate.withHourOfDay(0).withMinuteOfHour(0).withSecondOfMinute(0).withMillisOfSecond(0)
        val endDate = filter.jobEndDate.withHourOfDay(23).withMinuteOfHour(59).withSecondOfMinute(59).withMillisOfSecond(999)
        SQL"""
            select qpo.codequalitometre,
              numanalyse,
              analyses.numprelevement,
              to_timestamp(substr(p.datedebut::text, 0, 12) || substr(p.heuredebut::text, 12), 'YYYY-mm-DD HH24:mi:ss') as date,
              dateanalyse,
              resultat,
              codeparametre,
              codeunite,
              coderemarque,
              codelieu,
              codequalification,
              qualification,
              codemethode,
              codefraction,
              codesupport,
              limitequantification,
              limitedetection,
              statutmesure,
              statut,
              codelabo
            from #${analysesTable(code)} as analyses,
                 qualitometres_points_operations as qpo,
                 prelevements as p
            where qpo.jobexecutionid in (
                select e.id
                from jobs_execution e
                    join jobs j on (e.job_id = j.id)
                where nom = ${filter.job}
                    and e.execution_timestamp >= ${startDate.toDate}
                    and e.execution_timestamp <= ${endDate.toDate}
              )
              and p.codeoperation = qpo.codeoperation
              and qpo.codequalitometre = $id
              and p.codequalitometre = $id
              and analyses.numprelevement = p.numprelevement
      """.as(AnalyseConformity.parser.*)
      } catch {
        // Any failure, whether an SQL error, an absent table or a row the parser rejects, yields
        // an empty Seq, so callers cannot tell no data from an error.
        case _ : Throwable => Seq()
      }
    }
  }

  /**
   * Returns date, result and parameter for every sample of the station strictly before date. Rows
   * with a null date, time or parameter are dropped in the inner query, before the built timestamp
   * is compared in the outer one.
   */
  override def getPreviousAnalysis(code: String, id: Double, date: DateTime) : Seq[AnalyseResult] = {
    database.withConnection { implicit c =>
      try {
        SQL"""
            select *
            from (
                     select to_timestamp(substr(p.datedebut::text, 0, 12) || substr(p.heuredebut::text, 12), 'YYYY-mm-DD HH24:mi:ss') as date,
                            resultat,
                            codeparametre
                     from #${analysesTable(code)} as analyses,
                          prelevements as p
                     where p.datedebut notnull
                        and p.heuredebut notnull
                        and codeparametre notnull
                        and p.numprelevement = analyses.numprelevement
                        and p.codequalitometre = $id
                 ) as a
            where date < ${date.toDate}
      """.as(AnalyseResult.parser.*)
      } catch {
        case _ : Throwable => Seq()
      }
    }
  }

  /**
   * Returns all analyses_seuils rows whose typeseuil equals id, with no ordering.
   */
  override def getThreshold(id: Int): Seq[ThresholdFormatConformity] = {
    database.withConnection { implicit c =>
      SQL"select * from analyses_seuils where typeseuil=$id".as(ThresholdFormatConformity.parser.*)
    }
  }

  /**
   * The result is the number of analysis rows updated plus the number of operation rows changed.
   * Analyses are updated first so that the recount below sees their new values, and
   * withTransaction rolls everything back if any step throws.
   */
  override def updateAnalysis(analysis: Seq[AnalyseConformityInput]) : Int = {
    database.withTransaction { implicit c =>
      // Each update targets at most the rows that match its numanalyse, numprelevement and station
      // in the table for its own code.
      val resultUpdateAnalysis = analysis.map(analyse => {
        SQL"""
            update #${analysesTable(analyse.code)}
            set
              statutmesure=${analyse.status},
              codequalification=${analyse.qualification}
            where numanalyse=${analyse.numAnalyse}
              and numprelevement=${analyse.numSample}
              and codequalitometre=${analyse.stationId}
      """.executeUpdate()
      }).sum

      // Operations are recomputed per station, and each operation is processed once per station
      // even when several of its samples changed.
      val analyseGroup = analysis.groupBy(_.stationId)
      val resultUpdateOperation = analyseGroup.keys.map(key => {
        val numSamples = analyseGroup(key).map(_.numSample).distinct
        // The recount reads only the table of the group's first analysis, so analyses of the same
        // station stored under another code are not counted.
        val code = analyseGroup(key).head.code
        // These are the operations of this station whose samples include at least one updated
        // sample.
        val operationToUpdate = SQL"""
            select qpo.codeoperation
            from qualitometres_points_operations as qpo,
              prelevements as p
            where p.codeoperation = qpo.codeoperation
              and qpo.codequalitometre = $key
              and p.codequalitometre = $key
              and p.numprelevement in ($numSamples)
        """.as(SqlParser.scalar[Double].*)

        operationToUpdate.map(ope => {
          // This returns the most frequent statutmesure of the operation. When values tie for the
          // top count, the lowest is taken. count ignores nulls, so a null group never wins unless
          // every value is null.
          val newStatusCalc = SQL"""
          select statutmesure
          from #${analysesTable(code)} as a,
            prelevements as p
          where p.codequalitometre = $key
            and p.codeoperation = $ope
            and a.numprelevement = p.numprelevement
          group by statutmesure
          having count(statutmesure) = (
            select max(nb)
            from (
              select statutmesure, count(statutmesure) nb
              from #${analysesTable(code)} as a,
                prelevements as p
              where p.codequalitometre = $key
                and p.codeoperation = $ope
                and a.numprelevement = p.numprelevement
              group by statutmesure
            ) as sn
          )
          order by statutmesure limit 1
        """.as(SqlParser.scalar[String].singleOpt)
          val newStatus = toDouble(newStatusCalc.getOrElse(""))

          // The most frequent codequalification is chosen the same way, the lowest on ties.
          val newQualificationCalc = SQL"""
            select codequalification
            from #${analysesTable(code)} as a,
              prelevements as p
            where p.codequalitometre = $key
              and p.codeoperation = $ope
              and a.numprelevement = p.numprelevement
            group by codequalification
            having count(codequalification) = (
              select max(nb)
              from (
                select codequalification, count(codequalification) nb
                from #${analysesTable(code)} as a,
                  prelevements as p
                where p.codequalitometre = $key
                  and p.codeoperation = $ope
                  and a.numprelevement = p.numprelevement
                group by a.codequalification
              ) as sn
            )
            order by codequalification limit 1
          """.as(SqlParser.scalar[String].singleOpt)
          val newQualification = toDouble(newQualificationCalc.getOrElse(""))

          // single throws if the operation row is missing or duplicated, and that aborts and rolls
          // back the whole transaction.
          val previous = SQL"""
               select statut, qualification
               from qualitometres_points_operations
               where codeoperation=$ope and codequalitometre=$key
          """.as(StatusQualification.parser.single)

          // An operation whose status and qualification are both unchanged adds 0 to the count;
          // for example, a previous 2/1 with a new 2/1 writes nothing.
          if (previous.status == newStatus && previous.qualification == newQualification) {
            0
          } else {
            SQL"""
            update qualitometres_points_operations
            set statut = $newStatus,
                qualification = $newQualification
            where codeoperation = $ope
              and codequalitometre = $key
          """.executeUpdate()
          }
        }).sum
      }).sum

      // Example: three analysis rows updated and one operation changed return 4.
      resultUpdateAnalysis + resultUpdateOperation
    }
  }

  /**
   * Selects the same columns as getAnalysis but picks samples by datedebut within the day-widened
   * range, whatever job produced them.
   */
  override def getAnalysisConformityByDate(id: Double, code: String, startDate: DateTime, endDate: DateTime) : Seq[AnalyseConformity] = {
    database.withConnection { implicit c =>
      try {
        val startDateFormat = startDate.withHourOfDay(0).withMinuteOfHour(0).withSecondOfMinute(0).withMillisOfSecond(0)
        val endDateFormat = endDate.withHourOfDay(23).withMinuteOfHour(59).withSecondOfMinute(59).withMillisOfSecond(999)
        SQL"""
          select qpo.codequalitometre,
              numanalyse,
              analyses.numprelevement,
              to_timestamp(substr(p.datedebut::text, 0, 12) || substr(p.heuredebut::text, 12), 'YYYY-mm-DD HH24:mi:ss') as date,
              dateanalyse,
              resultat,
              codeparametre,
              codeunite,
              coderemarque,
              codelieu,
              codequalification,
              qualification,
              codemethode,
              codefraction,
              codesupport,
              limitequantification,
              limitedetection,
              statutmesure,
              statut,
              codelabo
          from #${analysesTable(code)} as analyses,
                           qualitometres_points_operations as qpo,
                           prelevements as p
          where p.codeoperation = qpo.codeoperation
            and qpo.codequalitometre = $id
            and p.codequalitometre = $id
            and p.datedebut >= ${startDateFormat.toDate}
            and p.datedebut <= ${endDateFormat.toDate}
            and analyses.numprelevement = p.numprelevement
      """.as(AnalyseConformity.parser.*)
      } catch {
        // As in getAnalysis, every error becomes an empty result.
        case _ : Throwable => Seq()
      }
    }
  }
}
