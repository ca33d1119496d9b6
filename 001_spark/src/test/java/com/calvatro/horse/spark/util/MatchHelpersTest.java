/*
 * Checks the small utilities matching relies on. These are an ACTrie built from a sorted
 * dictionary and read back through Java serialization, EditDistance.edReplaceSpace, and
 * MapUtils.sortDescByValue. The last is UniqueProduct's JSON key, which SearchKeyword's reference
 * id is built from and parsed back into.
 */
package com.calvatro.horse.spark.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.calvatro.horse.spark.model.SearchKeyword;
import com.calvatro.horse.spark.model.UniqueProduct;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;

import org.junit.Test;

/** The helpers the matcher rests on: ACTrie, EditDistance, MapUtils and UniqueProduct's key. */
public class MatchHelpersTest {

    /**
     * Three overlapping keys: 男女 contains both 男 and 女, so one text position can give several
     * hits.
     */
    private static ACTrie<Integer> sexTrie() {
        TreeMap<String, Integer> dict = new TreeMap<>();
        dict.put("女", 0);
        dict.put("男女", 1);
        dict.put("男", 2);
        ACTrie<Integer> trie = new ACTrie<>();
        trie.build(dict);
        return trie;
    }

    @Test
    public void trieFindsEveryHitAndKeepsTheLongestAfterDeserializing() throws Exception {
        // The trie is written and read back with Java serialization before use, so every check
        // runs on the deserialized copy.
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
            out.writeObject(sexTrie());
        }
        @SuppressWarnings("unchecked")
        ACTrie<Integer> trie = (ACTrie<Integer>) new ObjectInputStream(new ByteArrayInputStream(bytes.toByteArray())).readObject();
        // Hits print as [start:end]=value with end exclusive, ordered by start and then end. In
        // 男女款 男士 that gives 男 at 0–1, 男女 at 0–2, 女 at 1–2, and 男 again at 4–5, after 款 and the
        // space.
        assertEquals("[[0:1]=2, [0:2]=1, [1:2]=0, [4:5]=2]", trie.parseText("男女款 男士").toString());
        // maxMatchHitsOnly drops [0:1] and [1:2] because the longer [0:2] covers them, and keeps
        // [4:5], which nothing overlaps.
        assertEquals("[[0:2]=1, [4:5]=2]", ACTrie.maxMatchHitsOnly(trie.parseText("男女款 男士")).toString());
        assertEquals("[]", trie.parseText("羽绒服").toString());
    }

    @Test
    public void editDistanceIgnoresWhitespace() {
        // Spaces are removed before comparing, so 海飞丝 750ml and 海飞丝750 ml are distance 0.
        assertEquals(0, EditDistance.edReplaceSpace("海飞丝 750ml", "海飞丝750 ml"));
        // Otherwise it is plain character edit distance: kitten to sitting takes two substitutions
        // and one insertion, 3; an empty string against four characters is 4.
        assertEquals(3, EditDistance.edReplaceSpace("kitten", "sitting"));
        assertEquals(4, EditDistance.edReplaceSpace("", "abcd"));
    }

    @Test
    public void sortDescByValue() {
        Map<String, Integer> map = new HashMap<>();
        map.put("a", 2);
        map.put("b", 9);
        map.put("c", 5);
        // The entries come back ordered by value, largest first.
        assertEquals("[b=9, c=5, a=2]", MapUtils.sortDescByValue(map).toString());
    }

    @Test
    public void uniqueProductKeyRoundTripsThroughSearchKeywordReferences() {
        UniqueProduct p = new UniqueProduct();
        p.setSiteId(3L);
        p.setProductCode("SKU-1");
        // The key is compact JSON with siteId before productCode.
        assertEquals("{\"siteId\":3,\"productCode\":\"SKU-1\"}", p.getJsonKey());
        SearchKeyword keyword = new SearchKeyword();
        // Four parts split on ';': the same key twice, a key with siteId 4 and no productCode, and
        // text that is not JSON.
        keyword.setReferenceId(p.getJsonKey() + ";" + p.getJsonKey() + ";{\"siteId\":4};not json");
        // Only one client product survives: the duplicate collapses and the other two parts are
        // dropped.
        assertEquals(1, keyword.getClientProducts().size());
        assertEquals(p, keyword.getClientProducts().iterator().next());
        // Reading the reference id back gives the single surviving key, without the dropped parts.
        assertEquals(p.getJsonKey(), keyword.getReferenceId());
        // setJsonKey returns the product itself, and text that is not JSON leaves siteId null
        // instead of throwing.
        assertNull(new UniqueProduct().setJsonKey("not json").getSiteId());
    }
}
