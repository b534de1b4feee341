/*
 * Builds the app's single Room database when the process starts and publishes it through a
 * companion property that only this class can assign; reading MyApp.database before onCreate has
 * run throws, because the property is lateinit.
 */
package com.pritero.test1

import android.app.Application
import android.util.Log
import androidx.room.Room
import androidx.room.RoomDatabase
import androidx.sqlite.db.SupportSQLiteDatabase
import com.pritero.test1.data.AppDatabase

class MyApp : Application() {

    companion object {
        lateinit var database: AppDatabase
            private set
    }

    override fun onCreate() {
        super.onCreate()

        val context = applicationContext

        // A schema version change that has no migration wipes the stored data instead of failing.
        database = Room.databaseBuilder(
            context,
            AppDatabase::class.java,
            "questionnaire_database"
        )
            .fallbackToDestructiveMigration()
            .setJournalMode(RoomDatabase.JournalMode.TRUNCATE)

            .addCallback(object : RoomDatabase.Callback() {
                override fun onOpen(db: SupportSQLiteDatabase) {
                    super.onOpen(db)
                    Log.d("DB", "Datenbank geöffnet. Nur questionnaire_database wird genutzt.")
                }
            })


            .build()
    }
}
