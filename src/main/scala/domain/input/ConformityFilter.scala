package domain.input

import org.joda.time.DateTime

/**
 * The operations integrated by the job named job, run between jobStartDate and jobEndDate.
 */
case class ConformityFilter(job: String, jobStartDate: DateTime, jobEndDate: DateTime)
