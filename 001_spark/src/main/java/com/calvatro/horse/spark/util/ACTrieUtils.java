/*
 * Builds an Aho-Corasick style trie from a keyword list, keyed by each keyword's text with the
 * keyword object as its value.
 */
package com.calvatro.horse.spark.util;

import com.calvatro.horse.spark.model.BaseKeyword;
import com.calvatro.util.lambda.FuncIKV;
import com.calvatro.util.lambda.Function;

import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.apache.commons.logging.LogFactory;

public class ACTrieUtils {

    public static ACTrie<List<BaseKeyword>> getACTrieListByKeyword(List<BaseKeyword> list) {
        ACTrie<List<BaseKeyword>> actrie = new ACTrie<>();
        // The entries are copied into a TreeMap before build, so the trie receives its keys in
        // sorted order.
        actrie.build(new TreeMap<>(Function.map(list, new FuncIKV<BaseKeyword, String, BaseKeyword>() {
            @Override
            public Map.Entry<String, BaseKeyword> call(BaseKeyword input) throws RuntimeException {
                return Function.entry( input.getKeyword(), input);
            }
        })));
        // Logs the size of the input list, which counts input entries rather than distinct keys.
        LogFactory.getLog(ACTrieUtils.class).info(String.format("完成 加载自定义词典，共 %d 词条", list.size()));
        return  actrie;
    }

}
