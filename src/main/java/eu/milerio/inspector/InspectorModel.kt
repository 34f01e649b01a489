/*
 * Drives an RFID-style reader from the UI and publishes every result as one immutable UiState in a
 * StateFlow. Most actions go through launch, which runs on the IO dispatcher under a single mutex
 * and turns failures into error keys. Most of those actions first refuse to run while a scan,
 * sweep, diagnostic capture, finder or finder stop is active. Scanning, finding and sweeping run
 * as separate long-lived jobs, and stop, disconnect and clearing cancel them. The finder is
 * guarded by two counters, an intent epoch in the state and a generation field, so a stale start
 * or stop gives way to a newer one.
 */
package eu.milerio.inspector

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import java.util.UUID
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext

class InspectorModel @JvmOverloads constructor(app: Application, internal val reader: SimulationReader = MockReader()) : AndroidViewModel(app) {
    internal val engine = InventoryEngine()
    internal val store = SessionStore(app)
    /**
     * Serializes reader and engine access for launch, sweep and acquiredReadCount. Mutex is not
     * reentrant, so code already inside launch must not take it again.
     */
    internal val mutex = Mutex()
    /**
     * loop is the polling job created by start; sweepJob lets sweep refuse a second sweep while
     * one is still active.
     */
    private var loop: Job? = null; internal var sweepJob: Job? = null
    @Volatile private var finderJob: Job? = null
    /**
     * Incremented by stopFinderLocked and by each finder start; findLoop receives the value
     * current at its launch.
     */
    internal var finderGeneration = 0L
    internal val mutable = MutableStateFlow(UiState())
    val state: StateFlow<UiState> = mutable.asStateFlow()

    init {
        // Uses this class's launch rather than viewModelScope.launch, so loading runs on IO under
        // the mutex and a store failure becomes an error key.
        launch { mutable.update { it.copy(history = store.load(),presets=store.presets(),benchmarks=store.benchmarks(),projects=store.projects()) } }
        // Reader events (tags, battery, disconnect, trigger) go through ReaderEventCollector.
        viewModelScope.launch(Dispatchers.IO) { reader.subscribeToEvents().collect(ReaderEventCollector(this@InspectorModel)) }
    }
    // Runs the block under the reader mutex and turns failures into error keys for the UI.
    internal fun launch(block: suspend () -> Unit) { viewModelScope.launch(Dispatchers.IO) { try { mutex.withLock { block() } } catch (error: Exception) {
        // A cancelled job is not an error, so cancellation is rethrown instead of being shown.
        if (error is CancellationException) throw error
        // Only messages that are already UI keys pass through. For example, "preset_exists" is
        // kept, while a null message or "List is empty." becomes reader_unavailable.
        val safe=error.message?.takeIf { it.startsWith("reader_")||it.startsWith("preset_")||it.startsWith("project_") }?:"reader_unavailable"
        mutable.update{it.copy(error=safe)}
    } } }
    fun diagnosticActive(value: Boolean) { mutable.update { it.copy(diagnosticAcquiring = value) } }
    /**
     * check throws on the caller's thread, outside launch, so an unfinished capture reaches the
     * caller instead of the error field.
     */
    fun diagnosticCapture(value: RawProbeCapture) { check(value.endedAt != null); mutable.update { it.copy(diagnosticCapture = value) } }
    /**
     * Keys without an entry in stringIds are replaced, so the UI only shows a key it has text for.
     */
    fun diagnosticError(key: String) { mutable.update { it.copy(error = if (stringIds.containsKey(key)) key else "reader_unavailable") } }
    fun clearError() = mutable.update { it.copy(error = null) }
    /**
     * Connects to the first discovered reader; an empty list makes first() throw, which is
     * reported as reader_unavailable. A null battery reading keeps the previous value.
     */
    fun connect() = launch { val r=reader.discoverReaders().first(); reader.connect(r.id); val c=reader.getReaderCapabilities();val cfg=reader.getConfiguration();val battery=reader.getBatteryStatus();reader.startTriggerListener();mutable.update{it.copy(connected=true,capabilities=c,config=cfg,battery=battery?:it.battery)} }
    /**
     * The five busy flags are checked first, and the thrown key reaches the UI through launch. A
     * low-battery scenario shows 8, otherwise 86.
     */
    fun scenario(size:Int,low:Boolean,fail:Boolean)=launch{ if(state.value.scanning||state.value.sweeping||state.value.diagnosticAcquiring||state.value.finding||state.value.finderStopping)throw IllegalStateException("reader_inventoryActive");reader.scenario(size,low,fail);mutable.update{it.copy(population=size,lowBattery=low,failWrites=fail,battery=if(low)8 else 86)} }
    /**
     * The applied configuration must equal both the request and a fresh readback, otherwise
     * reader_readbackFailed is raised and the state keeps the old config.
     */
    fun configure(config:Configuration)=launch{ if(state.value.scanning||state.value.sweeping||state.value.diagnosticAcquiring||state.value.finding||state.value.finderStopping)throw IllegalStateException("reader_inventoryActive");val caps=reader.getReaderCapabilities();config.validate(caps);val requested=reader.applyConfiguration(config);if(requested!=config||requested!=reader.getConfiguration())throw IllegalStateException("reader_readbackFailed");mutable.update{it.copy(config=requested)} }
    /**
     * Replays the stored scenario before starting so the reader matches the population, battery
     * and write-failure settings shown in the UI. Any inspected memory is cleared.
     */
    fun start()=launch{ val s=state.value;if(s.scanning||s.sweeping||s.diagnosticAcquiring||s.finding||s.finderStopping)throw IllegalStateException("reader_inventoryActive");reader.scenario(s.population,s.lowBattery,s.failWrites); reader.startInventory(); engine.start(s.config,project=s.project,projectId=s.projectId); mutable.update{it.copy(scanning=true,paused=false,memory=null)}
        // pollReader ticks every 250 ms; while paused, the engine keeps counting and only the
        // shown snapshot is held. A failed tick stops the scan and reports reader_unavailable.
        loop=viewModelScope.launch(Dispatchers.Default){ pollReader(this@InspectorModel) } }
    /**
     * Takes the mutex itself, so it must not be called from inside a launch block or while the
     * sweep holds the lock.
     */
    internal suspend fun acquiredReadCount() = mutex.withLock { engine.snapshot().reads }
    /**
     * Only toggles the flag; it touches neither the reader nor the mutex.
     */
    fun freeze()=mutable.update{it.copy(paused=!it.paused)}
    /**
     * Callers must hold the mutex. The finder stops and the poll loop is cancelled before the
     * final tick is drained, so no poll can ingest after stop. A failed stop marks the scan
     * interrupted. ended is read before scanning is cleared, so disconnecting while idle saves
     * nothing.
     */
    internal suspend fun stopLocked(interrupted:Boolean){ stopFinderLocked(); loop?.cancel();loop=null; var stopFailed=false; try{reader.stopInventory();engine.ingest(reader.tick())}catch(_:Exception){stopFailed=true}; engine.stop(interrupted||stopFailed); val snapshot=engine.snapshot(); val ended=state.value.scanning; mutable.update{it.copy(scanning=false,paused=false,scan=snapshot,error=if(stopFailed)"reader_unavailable" else it.error)}
        // A failed save is reported as reader_storageFailed, but history is still reloaded below.
        if(ended) try{ store.save(snapshot) }catch(_:Exception){ mutable.update{it.copy(error="reader_storageFailed")} }
        mutable.update{it.copy(history=store.load())} }
    /**
     * The finder intent and the sweep are cancelled right away, before waiting for the mutex, so a
     * long sweep cannot delay the stop.
     */
    fun stop(interrupted:Boolean=false){ cancelFinderIntent(); sweepJob?.cancel(); launch{ stopLocked(interrupted) } }
    /**
     * Any running scan is ended as interrupted before the trigger listener and the connection are
     * closed.
     */
    fun disconnect(){ cancelFinderIntent(); launch{ stopLocked(true); reader.stopTriggerListener();reader.disconnect(); mutable.update{it.copy(connected=false,signal=null)} } }
    fun inspect(epc:String)=launch{ if(state.value.scanning||state.value.sweeping||state.value.diagnosticAcquiring||state.value.finding||state.value.finderStopping)throw IllegalStateException("reader_inventoryActive");mutable.update{it.copy(memory=reader.readTag(epc))} }
    /**
     * Reads back the EPC returned by the write, since the write replaces the tag's EPC and the old
     * value may no longer answer.
     */
    fun write(epc:String,replacement:String)=launch{ if(state.value.scanning||state.value.sweeping||state.value.diagnosticAcquiring||state.value.finding||state.value.finderStopping)throw IllegalStateException("reader_inventoryActive");val m=reader.writeTag(epc,replacement);val verified=reader.readTag(m.epc);if(verified!=m)throw IllegalStateException("reader_readbackFailed");mutable.update{it.copy(memory=m)} }
    /**
     * update may rerun its lambda under contention, so epoch is reassigned on each try and holds
     * the committed value. finderStopping stays true until stopFinderLocked clears it. The new
     * epoch is returned.
     */
    internal fun cancelFinderIntent(): Long { var epoch = 0L; mutable.update { epoch = it.finderIntentEpoch + 1; it.copy(finding = false, signal = null, finderIntentEpoch = epoch, finderStopping = it.finding || it.finderStopping) }; finderJob?.cancel(); return epoch }
    /**
     * Bumping the generation makes a running findLoop stale even if its cancellation has not yet
     * been observed.
     */
    internal fun stopFinderLocked() { finderGeneration += 1; finderJob?.cancel();finderJob=null; mutable.update{it.copy(finding=false,signal=null,finderStopping=false)} }
    /**
     * The locked cleanup runs only if no newer intent arrived. For example, if stop returns 5 and
     * another stop makes it 6 before the lock is free, this cleanup sees 6 and skips.
     */
    fun stopFinder(){ val release=cancelFinderIntent();launch{if(state.value.finderIntentEpoch==release)stopFinderLocked()} }
    /**
     * The epoch is captured before queuing, so a stop issued while this waits for the mutex makes
     * it return silently.
     */
    fun startFinder(input:String){ val requestedEpoch=state.value.finderIntentEpoch;launch{
        // The trimmed hex must have 4 to 124 characters in whole groups of four. "3000" passes,
        // while "300", "30000" or 128 characters fail with reader_invalidHex.
        val initial=state.value;if(initial.finderIntentEpoch!=requestedEpoch)return@launch;if(!initial.connected||initial.scanning||initial.sweeping||initial.diagnosticAcquiring||initial.finding||initial.finderStopping)throw IllegalStateException("reader_inventoryActive");val clean=input.trim();if(clean.length !in 4..124||clean.length%4!=0||clean.any{it !in "0123456789abcdefABCDEF"})throw IllegalArgumentException("reader_invalidHex")
        val caps=reader.getReaderCapabilities();if("locate" !in caps.features)throw IllegalStateException("reader_locationNotQualified")
        val upper=clean.uppercase()
        // The update is conditional because a stop may have landed during the capability query,
        // and that stop must win.
        mutable.update{if(it.finderIntentEpoch==requestedEpoch)it.copy(finding=true,finderTarget=upper,signal=null)else it}
        if(state.value.finderIntentEpoch!=requestedEpoch||!state.value.finding||state.value.finderStopping)return@launch
        // The generation and epoch checks let findLoop end on its own once a stop or a newer
        // start bumps either value, even before its cancel is seen.
        val generation=++finderGeneration;finderJob?.cancel();finderJob=viewModelScope.launch(Dispatchers.IO){findLoop(this@InspectorModel,generation,requestedEpoch,upper)} } }
    /**
     * Reads one signal sample for the tag under the mutex, as opposed to the continuous findLoop.
     */
    fun locate(epc:String)=launch{ if(state.value.scanning||state.value.sweeping||state.value.diagnosticAcquiring||state.value.finding||state.value.finderStopping)throw IllegalStateException("reader_inventoryActive");mutable.update{it.copy(signal=reader.locateTag(epc))} }
    /**
     * Wipes the store, engine and almost all shown state, and replays the scenario so the reader
     * is reset to the current settings.
     */
    fun deleteHistory()=launch{ if(state.value.scanning||state.value.sweeping||state.value.diagnosticAcquiring||state.value.finding||state.value.finderStopping)throw IllegalStateException("reader_inventoryActive");store.deleteAll();engine.clear();reader.scenario(state.value.population,state.value.lowBattery,state.value.failWrites);mutable.update{it.copy(scan=Snapshot(),history=emptyList(),error=null,memory=null,signal=null,benchmarkPoints=emptyList(),sweepStatus="idle",presets=emptyList(),project="",benchmarkRuns=emptyList(),sweepConditions="",benchmarks=emptyList(),projects=emptyList(),projectId="",projectNotes="",diagnosticCapture=null)} }
    /**
     * The engine is cleared only if its current snapshot is the deleted scan; the shown scan is
     * reset by the same rule.
     */
    fun deleteScan(id:String)=launch{ if(state.value.scanning||state.value.sweeping||state.value.diagnosticAcquiring||state.value.finding||state.value.finderStopping)throw IllegalStateException("reader_inventoryActive");store.deleteScan(id);if(engine.snapshot().id==id)engine.clear();mutable.update{it.copy(history=store.load(),scan=if(it.scan.id==id)Snapshot() else it.scan)} }
    fun deletePreset(name:String)=launch{if(state.value.scanning||state.value.sweeping||state.value.diagnosticAcquiring||state.value.finding||state.value.finderStopping)throw IllegalStateException("reader_inventoryActive");store.deletePreset(name);mutable.update{it.copy(presets=store.presets())}}
    /**
     * Input is cut to 120 characters, and the notes below to 2000.
     */
    fun project(value:String)=mutable.update{it.copy(project=value.take(120))}
    fun projectNotes(value:String)=mutable.update{it.copy(projectNotes=value.take(2000))}
    fun selectProject(value:LocalProject?)=mutable.update{it.copy(project=value?.name.orEmpty(),projectId=value?.id.orEmpty(),projectNotes=value?.notes.orEmpty())}
    /**
     * An empty projectId creates a new id. An existing project keeps its createdAt; otherwise the
     * current time is used.
     */
    fun saveProject()=launch{if(state.value.scanning||state.value.sweeping||state.value.diagnosticAcquiring||state.value.finding||state.value.finderStopping)throw IllegalStateException("reader_inventoryActive");val current=state.value;val saved=LocalProject(current.projectId.ifEmpty{UUID.randomUUID().toString()},current.project,current.projectNotes,current.projects.firstOrNull{it.id==current.projectId}?.createdAt?:System.currentTimeMillis());store.saveProject(saved);mutable.update{it.copy(projects=store.projects(),projectId=saved.id)}}
    /**
     * An imported project always gets a fresh id, but it is refused if a stored project already
     * has the same name.
     */
    fun importProject(project:LocalProject)=launch{if(state.value.scanning||state.value.sweeping||state.value.diagnosticAcquiring||state.value.finding||state.value.finderStopping)throw IllegalStateException("reader_inventoryActive");project.validate();if(store.projects().any{it.name==project.name})throw IllegalArgumentException("project_exists");store.saveProject(project.copy(id=UUID.randomUUID().toString()));mutable.update{it.copy(projects=store.projects())}}
    fun deleteProject()=launch{if(state.value.scanning||state.value.sweeping||state.value.diagnosticAcquiring||state.value.finding||state.value.finderStopping)throw IllegalStateException("reader_inventoryActive");store.deleteProject(state.value.projectId);mutable.update{it.copy(project="",projects=store.projects(),projectId="",projectNotes="")}}
    /**
     * The preset records the current power in dBm; if the configured powerId is missing from the
     * capabilities, first throws and the UI shows reader_unavailable. It is validated before it is
     * stored.
     */
    fun savePreset(name:String)=launch{if(state.value.scanning||state.value.sweeping||state.value.diagnosticAcquiring||state.value.finding||state.value.finderStopping)throw IllegalStateException("reader_inventoryActive");val info=reader.getReaderInfo();val caps=reader.getReaderCapabilities();val config=reader.getConfiguration();if(store.presets().any{it.name==name})throw IllegalArgumentException("preset_exists");store.savePreset(ReaderPreset(name,info.id,caps.region,config,info.simulated,caps.powers.first{it.id==config.powerId}.dbm).also{it.validated(reader.getReaderInfo(),reader.getReaderCapabilities())});mutable.update{it.copy(presets=store.presets(),error=null)}}
    /**
     * Unlike savePreset, this also requires a connection, since the preset is validated against
     * the live reader.
     */
    fun importPreset(preset:ReaderPreset)=launch{if(!state.value.connected||state.value.scanning||state.value.sweeping||state.value.diagnosticAcquiring||state.value.finding||state.value.finderStopping)throw IllegalStateException("reader_inventoryActive");preset.validated(reader.getReaderInfo(),reader.getReaderCapabilities());if(store.presets().any{it.name==preset.name})throw IllegalArgumentException("preset_exists");store.savePreset(preset);mutable.update{it.copy(presets=store.presets(),error=null)}}
    /**
     * Uses the same readback rule as configure.
     */
    fun applyPreset(preset:ReaderPreset)=launch{if(state.value.scanning||state.value.sweeping||state.value.diagnosticAcquiring||state.value.finding||state.value.finderStopping)throw IllegalStateException("reader_inventoryActive");val config=preset.validated(reader.getReaderInfo(),reader.getReaderCapabilities());val requested=reader.applyConfiguration(config);if(requested!=config||requested!=reader.getConfiguration())throw IllegalStateException("reader_readbackFailed");mutable.update{it.copy(config=requested,error=null)}}
    fun trigger(pressed:Boolean)=launch{reader.simulateTrigger(pressed)}
    /**
     * Does not use launch: the mutex is held for the whole sweep, so other actions queue behind
     * it, and a busy reader makes the sweep return silently with no error.
     */
    fun sweep(kind:String="power", conditions:String="", target:String="") { if(sweepJob?.isActive==true)return; sweepJob=viewModelScope.launch(Dispatchers.Default){ mutex.withLock{ if(!state.value.connected||state.value.scanning||state.value.sweeping||state.value.diagnosticAcquiring||state.value.finding||state.value.finderStopping)return@withLock
        val base=reader.getConfiguration();val caps=reader.getReaderCapabilities();val previousProject=state.value.project; mutable.update{ it.copy(sweeping=true,benchmarkPoints=emptyList(),sweepStatus="running",benchmarkRuns=emptyList(),sweepConditions=conditions.take(1000)) }; var completed=false
        // Builds one variant of the base configuration per mode, session or power level. Each
        // finished run is appended, and points map each summarized configuration to its power in
        // dBm, or 0.0 if unknown, against its mean rate. Mode and session sweeps therefore share
        // one dBm value.
        try{ val configs=when(kind){"mode"->caps.modes.map{base.copy(modeId=it.id)};"session"->caps.sessions.map{base.copy(session=it)};else->caps.powers.map{base.copy(powerId=it.id)}}; BenchmarkRunner().run(reader,configs,3,1_000L,readCount={engine.snapshot().reads},sampleMillis=250L,target=target.trim().takeIf{it.isNotEmpty()}){run->mutable.update{val runs=it.benchmarkRuns+run;val points=BenchmarkStatistics.summarize(runs).map{s->(caps.powers.firstOrNull{p->p.id==s.configuration.powerId}?.dbm?:0.0)to s.meanRate};it.copy(benchmarkRuns=runs,benchmarkPoints=points)}}; completed=true }
        catch(cancelled:CancellationException){ throw cancelled }
        catch(error:Exception){ mutable.update{it.copy(error=if(error.message=="reader_restoreFailed"||error.suppressed.any{s->s.message=="reader_restoreFailed"}) "reader_restoreFailed" else "reader_unavailable")} }
        finally{ withContext(NonCancellable){ finishSweep(this@InspectorModel,completed,previousProject); mutable.update{it.copy(project=previousProject)} } } } } }
    /**
     * viewModelScope is already cancelled here, so cleanup runs in its own non-cancellable scope.
     * cleanupOnClear stops and disconnects the reader and closes the store; its errors are ignored.
     */
    override fun onCleared() { cancelFinderIntent(); loop?.cancel(); sweepJob?.cancel(); CoroutineScope(Dispatchers.IO).launch { withContext(NonCancellable) { try { cleanupOnClear() } catch (_: Exception) {} } }; super.onCleared() }
}
