/*
 * Stand-in for the maker's shared library fr.aquasys.daeau, which cannot be had: only the members
 * that this project calls, written from those calls.
 */
package fr.aquasys.daeau.quality.domain.input

/**
 * The statutmesure and codequalification to set on one analysis of the station whose BSS code is code.
 */
case class AnalyseConformityInput(code: String, stationId: Double, numSample: Double, numAnalyse: Double,
                                  status: Option[String], qualification: Option[String])
