package domain.input

/**
 * The values validated for one operation. qualitometerCode names the station's analyses table.
 */
case class OperationValidationInput(qualitometerId: Double,
                                    operationId: Double,
                                    qualitometerCode: String,
                                    producer: Option[Double] = None,
                                    labo: Option[Double] = None,
                                    status: Option[Int] = None,
                                    qualification: Option[Int] = None,
                                    support: Option[Int] = None,
                                    campaign: Option[Double] = None)
