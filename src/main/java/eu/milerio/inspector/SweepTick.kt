package eu.milerio.inspector

// Finder maintains signal feedback but never mutates the evidence model.
internal suspend fun sweepTick(model: InspectorModel): List<Observation> =
    model.reader.tick()
