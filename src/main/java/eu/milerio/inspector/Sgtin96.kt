/*
 * Holds decoded SGTIN-96 fields and formats them as EPC tag and identity URNs; only the tag URN
 * includes the filter value.
 */
package eu.milerio.inspector

data class Sgtin96(
    val hex: String,
    val binary: String,
    val filter: Int,
    val partition: Int,
    val companyPrefix: String,
    val itemReference: String,
    val serial: Long,
    val gtin: String
) {
    val tagUri: String get() = "urn:epc:tag:sgtin-96:$filter.$companyPrefix.$itemReference.$serial"
    val identityUri: String get() = "urn:epc:id:sgtin:$companyPrefix.$itemReference.$serial"
}
