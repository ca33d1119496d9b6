package com.calvatro.horse.spark

import java.io.File
import java.net.{Socket, URI}

import com.calvatro.horse.common.util.LocalConfigUtil
import com.calvatro.horse.stubs.hbase.HBaseLocal
import org.apache.http.HttpHost
import org.elasticsearch.client.{Request, RestClient}

import scala.io.Source
import scala.util.Try

/**
 * The Elasticsearch of 001_spark's tests: stubs' EsNode on the port of the setting admin_url
 * (conf/config/es.properties), run in its own JVM (its server jars clash with Spark's) on the stubs module's
 * classpath, started once for the test run and stopped when this JVM exits.
 */
object LocalEs {

  lazy val url: String = {
    val url = LocalConfigUtil.get("admin_url")
    val port = URI.create(url).getPort
    val build = new File(getClass.getResource("/").toURI).getParentFile
    val classpath = new File(build, "es-classpath.txt")
    val stubsPom = new File(new File(System.getProperty("user.dir")).getParentFile, "stubs/pom.xml")
    val mvn = new ProcessBuilder("mvn", "-q", "-f", stubsPom.getPath, "dependency:build-classpath",
      "-DincludeScope=runtime", "-Dmdep.outputFile=" + classpath).inheritIO().start()
    require(mvn.waitFor() == 0, "no classpath of the stubs module")
    val stubs = new File(classOf[HBaseLocal].getProtectionDomain.getCodeSource.getLocation.toURI).getPath
    val node = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-Xmx512m", "-Des.http.port=" + port,
      "-Des.path.home=" + new File(build, "es"), "-cp", stubs + File.pathSeparator + Source.fromFile(classpath).mkString.trim,
      "com.calvatro.horse.stubs.es.EsNode").redirectErrorStream(true).redirectOutput(new File(build, "es.log")).start()
    sys.addShutdownHook(node.destroy())
    val deadline = System.currentTimeMillis + 120000
    while (!Try(new Socket("127.0.0.1", port).close()).isSuccess) {
      require(node.isAlive && System.currentTimeMillis < deadline, "Elasticsearch did not start, see " + build + "/es.log")
      Thread.sleep(500)
    }
    url
  }

  /** The body of a GET on the node, e.g. "/index/_search". */
  def get(path: String): String = {
    val client = RestClient.builder(HttpHost.create(url)).build()
    try Source.fromInputStream(client.performRequest(new Request("GET", path)).getEntity.getContent, "UTF-8").mkString
    finally client.close()
  }
}
