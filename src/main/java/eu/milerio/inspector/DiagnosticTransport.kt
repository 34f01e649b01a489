/*
 * Names the three transport kinds a diagnostic link may use.
 */
package eu.milerio.inspector

enum class DiagnosticTransport { BLUETOOTH, SERVICE_SERIAL, SERVICE_USB }
