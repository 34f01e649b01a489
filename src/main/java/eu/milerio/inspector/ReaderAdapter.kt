package eu.milerio.inspector

import kotlinx.coroutines.flow.Flow

/**
 * Adapter — Anpassungspunkt an das physische Gerät.
 */
interface ReaderAdapter {

    /** Ermittelt die aktuell erkennbaren Readerkandidaten. */
    suspend fun discoverReaders(): List<ReaderDevice>

    /** Öffnet eine Verbindung zu genau einem erkannten Reader. */
    suspend fun connect(id: String)

    /** Trennt die Verbindung zum Reader. */
    suspend fun disconnect()

    /**
     * Returns the reader's details in the same type that discoverReaders lists.
     */
    suspend fun getReaderInfo(): ReaderDevice

    /**
     * Reads the configuration; changes go through applyConfiguration, which returns the resulting
     * configuration.
     */
    suspend fun getConfiguration(): Configuration

    /** Liefert die Capabilities des Readers. */
    suspend fun getReaderCapabilities(): Capabilities

    /** Liefert den Akkuzustand des Readers. */
    suspend fun getBatteryStatus(): Int?

    /** Setzt Inventoryparameter und liefert die resultierende Konfiguration. */
    suspend fun applyConfiguration(value: Configuration): Configuration

    /** Startet die Inventory am verbundenen Reader. */
    suspend fun startInventory()

    /** Stoppt die Inventory am verbundenen Reader. */
    suspend fun stopInventory()

    /** Stellt die Verbindung zum Reader wieder her. */
    suspend fun reconnect()

    /**
     * Not a suspend function: it returns the Flow at once, and reader events arrive while the
     * caller collects it.
     */
    fun subscribeToEvents(): Flow<ReaderEvent>

    /** Liest den Speicher des Tags mit der angegebenen EPC. */
    suspend fun readTag(epc: String): TagMemory

    /** Schreibt eine neue EPC auf den Tag mit der angegebenen EPC. */
    suspend fun writeTag(epc: String, newEpc: String): TagMemory

    /** Liefert ein Lokalisierungsergebnis für den Tag. */
    suspend fun locateTag(epc: String): Double?

    /** Startet den Empfang von Trigger-Events. */
    suspend fun startTriggerListener()

    /** Stoppt den Empfang von Trigger-Events. */
    suspend fun stopTriggerListener()
}
