/*
 * Named constants for the Elasticsearch and HBase setting keys.
 */
package com.calvatro.horse.spark.model

object JobContextKey {
	// es
	val es_admin_url = "es.admin.url"
	val es_user_profile_mapping = "es.user.profile.mapping"
	val es_nodes = "es.nodes"
	val es_port = "es.port"

	// hbase
	val hbase_zookeeper_quorum = "hbase.zookeeper.quorum"
}
