/*
 * Stand-in for the maker's shared library fr.aquasys.daeau, which cannot be had: only the members
 * that this project calls, written from those calls.
 */
package fr.aquasys.daeau.quality.model

/**
 * A station: its id (codequalitometre) and its BSS code.
 */
case class Qualitometer(id: Double, code: String)
