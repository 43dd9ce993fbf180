package de.norverel.data

import android.content.Context

import de.norverel.data.db.NorverelDatabase

/**
 * Verdrahtet die lokale Datenbank mit dem Repository.
 */
object DataGraph {
    fun stageRepository(context: Context): StageRepository {
        // Each call returns a new repository over the database that get returns.
        val db = NorverelDatabase.get(context)
        return StageRepository(db.stageDao(), db.trackPointDao(), db.photoDao())
    }
}
