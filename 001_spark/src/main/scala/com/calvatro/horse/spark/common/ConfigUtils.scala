/*
 * Loads settings once, when the object is first used, by walking horse/data/env/snapshot
 * recursively and loading every file found into one Properties object. get then reads single
 * values from that object. File-lookup errors are only printed, but load errors are rethrown.
 */
package com.calvatro.horse.spark.common

import java.io.File
import java.util.Properties

import jodd.util.PropertiesUtil

import scala.collection.mutable

object ConfigUtils {

  val configs = loadConfigs()

  def findFiles(files: mutable.HashSet[String], file: File): Unit = {
    println(file.getAbsolutePath)
    if (file.isFile) {
      if (!file.getName.endsWith(".svn-base")) {
        files += file.getAbsolutePath
      }
    } else {
      // listFiles returns null for a path that does not exist, and the loop below then throws;
      // getConfigFiles catches that and keeps the paths gathered so far.
      val childFiles = file.listFiles
      for (x <- childFiles) {
        findFiles(files, x)
      }
    }
  }

  def getConfigFiles( ): mutable.HashSet[String] = {

    val files: mutable.HashSet[String] = new mutable.HashSet

    try {
      val file: File = new File("horse/data/env/snapshot")
      findFiles(files, file)
    }
    catch {
      case e: Exception => {
        println(e.getMessage)
      }
    }
    files
  }

  def loadConfigs( ): Properties = {
    val properties = new Properties()

    try {
      val envFiles = getConfigFiles()
      // HashSet order is unspecified, so if several files set the same key, which value wins is
      // not fixed.
      envFiles.foreach(f => {
        PropertiesUtil.loadFromFile(properties, f)
      })
    }
    catch {
      case e: Exception => {
        println(e.getMessage)
        throw e
      }
    }
    properties
  }

  def get(name: String): String = {
    var value =""
    try {
      // A missing key makes get return null, and toString then throws, so the method returns the
      // empty string.
      value = configs.get(name).toString
    } catch {
      case e: Exception =>
        println(e.getMessage)
    }
    value
  }

  def main(args: Array[String]): Unit = {

    val files =  new mutable.HashSet[String]()
    files += "sfr"
    println(files)

    println("history_redis_ip "+get("history_redis_ip"))
  }
}
