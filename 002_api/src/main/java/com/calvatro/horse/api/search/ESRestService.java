package com.calvatro.horse.api.search;

import java.io.IOException;
import java.net.URI;
import java.util.Collections;
import java.util.Set;

import org.apache.http.HttpHost;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.impl.client.BasicCredentialsProvider;
import org.apache.http.util.EntityUtils;
import org.elasticsearch.action.admin.indices.alias.IndicesAliasesRequest;
import org.elasticsearch.action.admin.indices.alias.IndicesAliasesRequest.AliasActions;
import org.elasticsearch.action.admin.indices.alias.get.GetAliasesRequest;
import org.elasticsearch.action.admin.indices.delete.DeleteIndexRequest;
import org.elasticsearch.client.Request;
import org.elasticsearch.client.RequestOptions;
import org.elasticsearch.client.RestClient;
import org.elasticsearch.client.RestClientBuilder;
import org.elasticsearch.client.RestHighLevelClient;
import org.elasticsearch.client.indices.CloseIndexRequest;
import org.elasticsearch.client.indices.GetIndexRequest;
import org.elasticsearch.client.indices.GetIndexResponse;

/**
 * Elasticsearch calls of the user search and the profile index, each on a REST client opened for
 * the admin URL (http://[user:password@]host:port) and closed again.
 */
public class ESRestService {

    private static RestHighLevelClient client(String adminUrl) {
        URI uri = URI.create(adminUrl);
        RestClientBuilder builder = RestClient.builder(new HttpHost(uri.getHost(), uri.getPort(), uri.getScheme()));
        if (uri.getUserInfo() != null) {
            String[] user = uri.getUserInfo().split(":", 2);
            BasicCredentialsProvider credentials = new BasicCredentialsProvider();
            credentials.setCredentials(AuthScope.ANY, new UsernamePasswordCredentials(user[0], user[1]));
            builder.setHttpClientConfigCallback(http -> http.setDefaultCredentialsProvider(credentials));
        }
        return new RestHighLevelClient(builder);
    }

    /**
     * Creates the index from a create-index body whose mapping is under its type, e.g.
     * {"mappings": {"user": {"properties": ...}}}: the indexer writes index/user and the search reads
     * alias/user, so the index carries that type (include_type_name, still served by 7.x).
     */
    public static void createIndex(String adminUrl, String index, String mappingJson) throws IOException {
        try (RestHighLevelClient client = client(adminUrl)) {
            Request request = new Request("PUT", "/" + index);
            request.addParameter("include_type_name", "true");
            request.setJsonEntity(mappingJson);
            client.getLowLevelClient().performRequest(request);
        }
    }

    /**
     * Points the alias at index only, in one atomic change.
     */
    public static void updateAlias(String adminUrl, String index, String alias) throws IOException {
        try (RestHighLevelClient client = client(adminUrl)) {
            Set<String> current = client.indices().getAlias(new GetAliasesRequest(alias), RequestOptions.DEFAULT)
                    .getAliases().keySet();
            IndicesAliasesRequest request = new IndicesAliasesRequest();
            if (!current.isEmpty()) {
                request.addAliasAction(AliasActions.remove().indices(current.toArray(new String[0])).alias(alias));
            }
            request.addAliasAction(AliasActions.add().index(index).alias(alias));
            client.indices().updateAliases(request, RequestOptions.DEFAULT);
        }
    }

    /**
     * Closes and deletes every index named alias_* that the alias does not point at.
     */
    public static void closeAndDeleteOldIndex(String adminUrl, String alias) throws IOException {
        try (RestHighLevelClient client = client(adminUrl)) {
            GetIndexResponse indices = client.indices().get(new GetIndexRequest(alias + "_*"), RequestOptions.DEFAULT);
            for (String index : indices.getIndices()) {
                if (indices.getAliases().getOrDefault(index, Collections.emptyList()).stream()
                        .anyMatch(a -> a.alias().equals(alias))) {
                    continue;
                }
                client.indices().close(new CloseIndexRequest(index), RequestOptions.DEFAULT);
                client.indices().delete(new DeleteIndexRequest(index), RequestOptions.DEFAULT);
            }
        }
    }

    /**
     * Sends a search body to index (an index or alias) and returns the reply JSON.
     */
    public static String search(String adminUrl, String index, String type, String queryJson) throws IOException {
        try (RestHighLevelClient client = client(adminUrl)) {
            Request request = new Request("POST", "/" + index + "/" + type + "/_search");
            request.setJsonEntity(queryJson);
            return EntityUtils.toString(client.getLowLevelClient().performRequest(request).getEntity());
        }
    }
}
