/*
 * Wraps one Hadoop FileSystem, created from a default Configuration when the object is first used,
 * for existence checks, listing, deletion and cleanup by age. delete7DaysAgo combines listFiles
 * and delete to prune the entries of a directory.
 */
package com.calvatro.horse.spark.common

import java.util.Date

import org.apache.hadoop.conf.Configuration
import org.apache.hadoop.fs.{FileSystem, Path}

import scala.collection.mutable.ArrayBuffer

object HDFSOperation {

  private val fs = getFileSystem()

  /**
    * 获取fs
    */
  def getFileSystem():FileSystem ={
    val conf=new Configuration
    FileSystem.get(conf)
  }

  /**
    * 检查路径文件是否存在
    */
  def checkFileExist(path:Path):Boolean={
    fs.exists(path)
  }

  def checkFileExist(path:String):Boolean={
    fs.exists(new Path(path))
  }

  /**
    * 列出路径下的文件名
    */
  def listFiles(path:Path):Array[String]={
    if(checkFileExist(path)){
      val fileNames=ArrayBuffer[String]()
      fs.listStatus(path).foreach(f=>fileNames+=f.getPath.toString)
      fileNames.toArray
    }else{
      null
    }
  }

  /**
    * 删除文件或者目录
    * 如果是目录,则会删除目录
    */
  def delete(path:Path): Unit ={
    //首先检查是否存在
    if(checkFileExist(path)){
      if(fs.isDirectory(path)){
        //目录递归删除
        fs.delete(path,true)
      }else if(!fs.isDirectory(path)){
        //文件删除
        fs.delete(path,false)
      }
    }
  }

  def delete(pathStr:String): Unit ={
    val path =new Path(pathStr)
    //首先检查是否存在
    if(checkFileExist(path)){
      if(fs.isDirectory(path)){
        //目录递归删除
        fs.delete(path,true)
      }else if(!fs.isDirectory(path)){
        //文件删除
        fs.delete(path,false)
      }
    }
  }

  /**
    * 删除7天前的文件
    * 这里通过路径上的时间来处理的
    */
  def delete7DaysAgo(catalog:String):Unit={
    try{
      val sevenDaysAgo=DateUtil.getDaysBefore(new Date,7)
      val path=new Path(catalog)
      val filePaths=listFiles(path)
      if(filePaths!=null){
        filePaths.foreach(fp =>{
          val fpPath=new Path(fp)
          if(fs.isDirectory(fpPath)){
            //切割路径判断时间
            val lastCatalog=fp.substring(fp.lastIndexOf("/")+1,fp.length)
            // A name shorter than 10 characters carries no date and is skipped.
            if(lastCatalog.length>=10){
              val lastCatalogPrefix=lastCatalog.substring(0,10)
              if(lastCatalogPrefix.compareTo(sevenDaysAgo)<0){
                delete(fpPath)
              }
            }
          }else{
            delete(fpPath)
          }
        })
      }
    }catch {
      case e:StringIndexOutOfBoundsException=>println(e)
    }
  }

}
