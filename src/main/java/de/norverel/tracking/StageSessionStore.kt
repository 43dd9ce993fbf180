package de.norverel.tracking

import de.norverel.domain.StageSession
import de.norverel.domain.StageStatus
import java.util.UUID
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

/**
 * Zentraler In-Memory-Speicher für die aktuelle Tour.
 *
 * Der Store hält immer genau eine Tour-Session.
 */
object StageSessionStore {

    private val _session = MutableStateFlow(
        StageSession(status = StageStatus.IDLE)
    )

    /** Zugriff auf den aktuellen Session-Flow (z.B. fürs ViewModel). */
    val session: StateFlow<StageSession> = _session

    /**
     * Startet eine neue Tour und gibt das neue [StageSession]-Objekt zurück.
     * Achtung: Überschreibt eine evtl. laufende Session ohne Rückfrage.
     */
    fun startNewStage(title: String = ""): StageSession {
        val now = System.currentTimeMillis()
        val newSession = StageSession(
            stageId = UUID.randomUUID().toString(),
            title = title,
            status = StageStatus.RECORDING,
            startedAtEpochMs = now,
            endedAtEpochMs = null
        )
        // Collectors of session see the new tour at once; the previous session is replaced and not
        // returned.
        _session.value = newSession
        return newSession
    }

    /**
     * Stoppt die aktuelle Tour.
     * Gibt die beendete Session mit Status IDLE und Endzeit zurück (oder null, wenn keine Tour lief)
     * und setzt den Store auf eine leere Session zurück.
     */
    fun stopStage(): StageSession? {
        val current = _session.value
        // A blank stageId marks the empty session, so stopping without a running tour returns null
        // instead of a stopped copy.
        val stopped = if (current.stageId.isBlank()) null else current.copy(
            status = StageStatus.IDLE,
            endedAtEpochMs = System.currentTimeMillis()
        )
        // The cleared session has a blank stageId, so a second stopStage call returns null.
        _session.value = StageSession(
            stageId = "",
            title = "",
            status = StageStatus.IDLE,
            startedAtEpochMs = null,
            endedAtEpochMs = null
        )
        return stopped
    }

    /** Markiert die aktuelle Session als pausiert. */
    fun pauseStage(): StageSession {
        val current = _session.value
        // Only the status changes; stageId and startTime are kept, and the current status is not
        // checked first.
        val paused = current.copy(status = StageStatus.PAUSED)
        _session.value = paused
        return paused
    }

    /** Nimmt eine pausierte Session wieder auf. */
    fun resumeStage(): StageSession {
        val current = _session.value
        val resumed = current.copy(status = StageStatus.RECORDING)
        _session.value = resumed
        return resumed
    }

    /**
     * Setzt den Store komplett zurück.
     * Achtung: Entfernt auch gespeicherte Daten aus dem RAM.
     */
    fun resetToIdle() {
        // Unlike stopStage, every field except status takes the StageSession defaults, and nothing
        // is returned.
        _session.value = StageSession(status = StageStatus.IDLE)
    }
}
