/*
 * Serializable, open response payload holding a single BigDecimal price.
 */
package com.jalsatix.doki.network.responses

import java.io.Serializable
import java.math.BigDecimal

open class CalculatedPriceResponse(val price: BigDecimal) : Serializable
