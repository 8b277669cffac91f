package model

/**
 * An operation with its analyses.
 */
case class OperationAnalysis(operation: OperationSieau, analysis: Seq[Analysis])
