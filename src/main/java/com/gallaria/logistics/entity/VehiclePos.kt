package com.gallaria.logistics.entity

/**
 * One vehicle's last position; data has the same fields as a company-wide position entry.
 */
class VehiclePos {
    /**
     * Shares CompanyVehiclePos.Data, so a field change there changes this reply too.
     */
    var data: CompanyVehiclePos.Data? = null
    var error: Error? = Error()
}
