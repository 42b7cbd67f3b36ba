/*
 * Stores Person records behind IDb in a writable SQLite database through one Cupboard compartment;
 * obtain it from create and release it with close.
 */
package com.pelrafen.axxon_face.utils.db

import android.content.Context
import android.database.sqlite.SQLiteDatabase

import com.pelrafen.axxon_face.model.Person

import nl.qbusict.cupboard.CupboardFactory
import nl.qbusict.cupboard.DatabaseCompartment

class Db private constructor(context: Context) : IDb {
  private val INVALID_ID = -1L
  private val sqLiteDatabase: SQLiteDatabase = DBHelper(context).writableDatabase
  /**
   * Declared after sqLiteDatabase because building DBHelper there installs the Person-registered
   * Cupboard that getInstance returns.
   */
  private var db: DatabaseCompartment = CupboardFactory.getInstance().withDatabase(sqLiteDatabase)

  override fun getPersons(): List<Person> {
    return getObjectsList(Person::class.java)
  }

  override fun deletePerson(id: Long) {
    // Deleting an absent id only logs to stderr.
    if(db.get(Person::class.java, id) != null)
      db.delete(Person::class.java, id)
    else
      System.err.println("attempt to delete unknown Person")
  }

  override fun getPersonById(strId: String): Person? {
    // Scans every row, comparing ids case-insensitively; first match wins, so "AB1" finds "ab1".
    return getPersons().find {it.strId.toLowerCase() == strId.toLowerCase()}
  }

  override fun putPerson(person: Person): Long {
    return db.put(person)
  }

  override fun putPersons(persons: List<Person>) {
    // Replaces all stored rows: every table is dropped and recreated before the batch insert.
    db.dropAllTables()
    db.createTables()
    db.put(persons)
  }

  override fun close() {
    sqLiteDatabase.close()
  }

  private fun <T> getObjectsList(aClass: Class<T>): List<T> {
    val query = db.query(aClass)
    val cursor = query.getCursor()
    var list: List<T> = emptyList()
    cursor.use {
      list = CupboardFactory.getInstance().withCursor(it).list(aClass)
    }

    return list
  }

  companion object {
    fun create(context: Context): IDb = Db(context)
  }
}
