/*
 * Declares Person storage operations: listing, lookup, insert, bulk replace, delete and closing.
 */
package com.pelrafen.axxon_face.utils.db

import com.pelrafen.axxon_face.model.Person

interface IDb {
  fun getPersons(): List<Person?>?
  fun deletePerson(id: Long)
  fun getPersonById(strId: String): Person?
  fun putPerson(person: Person): Long
  fun putPersons(persons: List<Person>)
  fun close()
}
