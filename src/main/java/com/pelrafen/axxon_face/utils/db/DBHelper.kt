/*
 * Opens the SQLite database through a Cupboard instance that maps Person rows, and installs that
 * instance as the one CupboardFactory returns everywhere, so later compartment calls see the same
 * registration.
 */
package com.pelrafen.axxon_face.utils.db

import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper

import com.pelrafen.axxon_face.model.Person

import nl.qbusict.cupboard.Cupboard
import nl.qbusict.cupboard.CupboardBuilder
import nl.qbusict.cupboard.CupboardFactory

class DBHelper(context: Context) : SQLiteOpenHelper(context, DATABASE_NAME, null, DATABASE_VERSION) {
  private var cupboard: Cupboard = CupboardBuilder().useAnnotations().build()

  init {
    // Person must be registered before createTables runs in onCreate, or no table is made for it.
    cupboard.register(Person::class.java)
    CupboardFactory.setCupboard(cupboard)
  }


  override fun onCreate(db: SQLiteDatabase) {
    cupboard.withDatabase(db).createTables()
  }

  override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {
    cupboard.withDatabase(db).upgradeTables()
  }

  companion object {
    private const val DATABASE_NAME = "configurations.db"
    private const val DATABASE_VERSION = 2
  }
}
