/*
 * Encodes a raw probe capture as a string via RawProbeJson.
 */
package eu.milerio.inspector

fun rawProbeExport(capture: RawProbeCapture): String = RawProbeJson.encode(capture)
