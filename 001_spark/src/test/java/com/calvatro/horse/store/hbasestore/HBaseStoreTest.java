/*
 * Exercises HBaseStore against the local test HBase. Beans are written as one column per non-null
 * field in family f and read back by the bean's field types. Whole numbers stored at another width
 * are converted. The file also covers increments and puts built from record strings, batched scans
 * over a key range, and deletes through both the store and HBaseUtil.
 */
package com.calvatro.horse.store.hbasestore;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import com.calvatro.horse.spark.LocalHBase;
import com.calvatro.horse.store.hbase.HBaseUtil;
import org.apache.hadoop.hbase.util.Bytes;
import org.junit.Test;

/** The store layer on the tests' HBase (table crawler_store, rows of this class start with "st_"). */
public class HBaseStoreTest {

    /**
     * Has a field of each type the conversion covers and no accessors, so the store must read and
     * fill these fields directly.
     */
    public static class Profile {
        Long userId;
        Integer age;
        Double amount;
        BigDecimal price;
        Boolean active;
        Date seen;
        String name;
        List<String> tags;
    }

    /**
     * Opens the crawler_store table through LocalHBase; JUnit makes a new test instance, and so a
     * new store, for every test method.
     */
    private final HBaseStore store = LocalHBase.store("crawler_store");

    @Test
    public void beanFieldsRoundTripByTheirTypesAndNullFieldsAreNotWritten() throws Exception {
        Profile p = new Profile();
        p.userId = 7L;
        p.age = 30;
        p.amount = 12.5;
        p.price = new BigDecimal("3.10");
        p.active = true;
        p.seen = new Date(1700000000000L);
        p.tags = Arrays.asList("a", "b");
        // name is left null, so the row gets no name column.
        store.put(new HBaseRecord("st_bean", p));

        HBaseRecord read = store.get(Collections.singletonList("st_bean")).get(0);
        Map<String, byte[]> columns = read.getQualifierDatas().get("f");
        // The Long field is stored in the 8-byte long encoding.
        assertEquals(7L, Bytes.toLong(columns.get("userId")));
        assertFalse(columns.containsKey("name"));
        Profile back = read.toJavaBean(Profile.class);
        // BigDecimal equals compares scale too, so the price must come back as 3.10, not 3.1; the
        // unset name comes back null.
        assertEquals(Arrays.asList(7L, 30, 12.5, new BigDecimal("3.10"), true, p.seen, null, p.tags),
                Arrays.asList(back.userId, back.age, back.amount, back.price, back.active, back.seen, back.name, back.tags));
    }

    @Test
    public void wholeNumbersOfAnyWidthConvertAndOtherLengthsFail() {
        Map<String, byte[]> columns = new HashMap<>();
        // The widths are swapped: the Integer field age gets an 8-byte long and the Long field
        // userId a 4-byte int, and both still convert.
        columns.put("age", Bytes.toBytes(30L));
        columns.put("userId", Bytes.toBytes(7));
        Map<String, Map<String, byte[]>> families = new HashMap<>();
        families.put("f", columns);
        Profile profile = new HBaseRecord("k", families).toJavaBean(Profile.class);
        assertEquals(Arrays.asList(30, 7L), Arrays.asList(profile.age, profile.userId));
        columns.put("age", Bytes.toBytes("abc"));
        // The three bytes of abc match neither width, so converting age fails with
        // IllegalArgumentException.
        assertThrows(IllegalArgumentException.class, () -> new HBaseRecord("k", families).toJavaBean(Profile.class));
    }

    @Test
    public void incrementsAddWholeNumbersFromRecordStrings() throws Exception {
        // a new row each run: a delete in the same millisecond would also hide the increments after it
        String key = "st_count" + System.nanoTime();
        // fromString takes family f and a key=qualifier:value string; the two increments add 3 and
        // 4 to pay_type_2, which reads back as the long 7.
        store.inc(HBaseRecord.fromString("f", key + "=pay_type_2:3"));
        store.inc(HBaseRecord.fromString("f", key + "=pay_type_2:4"));
        // The value is the text after the last colon, so label:a:b puts b into the qualifier
        // label:a.
        store.put(HBaseRecord.fromString("f", key + "=label:a:b"));
        Map<String, byte[]> columns = store.get(Collections.singletonList(key)).get(0).getQualifierDatas().get("f");
        assertEquals(7L, Bytes.toLong(columns.get("pay_type_2")));
        assertArrayEquals(Bytes.toBytes("b"), columns.get("label:a"));
    }

    @Test
    public void scansRunFromTheStartKeyToBeforeTheStopKeyInBatches() throws Exception {
        for (String key : Arrays.asList("st_s1", "st_s2", "st_s3", "st_s4")) {
            store.put(new HBaseRecord(key, Collections.singletonMap("f", Collections.singletonMap("v", Bytes.toBytes(key)))));
        }
        // The start key is included and the stop key excluded, so of s1 to s4 only s2 and s3 are
        // in range. next(n) returns at most n records: next(1) gives s2, next(5) the only one
        // left, and then an empty list.
        try (HBaseRecordScanner scanner = store.getHBaseScanner("st_s2", "st_s4")) {
            assertEquals(Collections.singletonList("st_s2"), keys(scanner.next(1)));
            assertEquals(Collections.singletonList("st_s3"), keys(scanner.next(5)));
            assertEquals(Collections.emptyList(), keys(scanner.next(5)));
        }
        // st_s1 is removed through the store and st_s2 through HBaseUtil directly; get then skips
        // keys with no row instead of returning empty records.
        store.remove(Collections.singletonList("st_s1"));
        new HBaseUtil(LocalHBase.quorum()).delRecord("crawler_store", "st_s2");
        assertEquals(Arrays.asList("st_s3", "st_s4"), keys(store.get(Arrays.asList("st_s1", "st_s2", "st_s3", "st_s4"))));
    }

    /**
     * Row keys of the records, in list order.
     */
    private static List<String> keys(List<HBaseRecord> records) {
        return records.stream().map(HBaseRecord::getKey).collect(Collectors.toList());
    }
}
