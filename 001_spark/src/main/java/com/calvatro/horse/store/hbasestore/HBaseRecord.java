/*
 * Converts between one HBase row and Java data in both directions. fromResult and fromString build
 * a record from a scan result or a line of text, and the bean constructor splits a bean into
 * columns. toPut writes the record out, and toJavaBean fills a bean from the columns. encode and
 * decode must stay paired: decode chooses its reading by the declared field type and the stored
 * byte length, so a change of type between a write and a read can fail or truncate.
 */
package com.calvatro.horse.store.hbasestore;

import java.io.Serializable;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.NavigableMap;

import com.google.gson.Gson;
import org.apache.hadoop.hbase.Cell;
import org.apache.hadoop.hbase.client.Put;
import org.apache.hadoop.hbase.client.Result;
import org.apache.hadoop.hbase.util.Bytes;

/**
 * One HBase row: its key, a timestamp and its cells as family -> qualifier -> value.
 * A bean (Java bean or case class) is stored in family "f", one column per non-null field named like the field;
 * numbers, strings, booleans and dates in HBase's Bytes encoding, other values as JSON. toJavaBean reads it back
 * by the field types.
 */
public class HBaseRecord implements Serializable {

    /**
     * This is the only family beanColumns writes to; toJavaBean reads columns from every family.
     */
    public static final String DEFAULT_FAMILY = "f";

    /**
     * One shared instance serves encode's JSON fallback and decode's, which reads by the field's
     * generic type.
     */
    private static final Gson GSON = new Gson();

    private String key;
    /**
     * When null, toPut gives the cells no timestamp of its own and HBase stamps them on write;
     * when set, every cell of the record gets that same time.
     */
    private Long timestamp;
    private Map<String, Map<String, byte[]>> qualifierDatas;

    public HBaseRecord() {
        this(null, null, new HashMap<>());
    }

    public HBaseRecord(String rowKey, Long timestamp, Map<String, Map<String, byte[]>> qualifierDatas) {
        this.key = rowKey;
        this.timestamp = timestamp;
        this.qualifierDatas = qualifierDatas;
    }

    /**
     * data is either a map family -> (qualifier -> value) or a bean whose fields become columns of family "f".
     */
    @SuppressWarnings("unchecked")
    public HBaseRecord(String rowKey, Object data) {
        // Any Map is used as the family map as it is, without copying; any other object is split
        // into columns by its fields.
        this(rowKey, null, data instanceof Map ? (Map<String, Map<String, byte[]>>) data : beanColumns(data));
    }

    public static HBaseRecord fromResult(Result result) {
        Map<String, Map<String, byte[]>> datas = new HashMap<>();
        // The no-version map keeps only the newest value of each column; when it is null the
        // record keeps an empty family map.
        NavigableMap<byte[], NavigableMap<byte[], byte[]>> families = result.getNoVersionMap();
        if (families != null) {
            families.forEach((family, columns) -> {
                Map<String, byte[]> values = new HashMap<>();
                columns.forEach((qualifier, value) -> values.put(Bytes.toString(qualifier), value));
                datas.put(Bytes.toString(family), values);
            });
        }
        Long timestamp = null;
        // The record's timestamp is the newest among its cells: cells written at 100 and 250 give
        // 250, and no cells leave it null.
        for (Cell cell : result.rawCells()) {
            timestamp = timestamp == null ? cell.getTimestamp() : Math.max(timestamp, cell.getTimestamp());
        }
        return new HBaseRecord(Bytes.toString(result.getRow()), timestamp, datas);
    }

    /**
     * "rowKey=qualifier:value" in the given family; a whole-number value is stored as a long (what inc adds),
     * anything else as a string.
     */
    public static HBaseRecord fromString(String family, String str) {
        // The key ends at the first '=' and the value starts after the last ':', so "r1=a:b:7"
        // gives key r1, qualifier a:b and the long 7. Without '=' or ':' a substring call throws
        // StringIndexOutOfBoundsException.
        int eq = str.indexOf('=');
        String cell = str.substring(eq + 1);
        int colon = cell.lastIndexOf(':');
        String value = cell.substring(colon + 1);
        Map<String, byte[]> columns = new HashMap<>();
        // "7" becomes 8 long bytes and "7a" becomes its text bytes. Twenty nines match the pattern
        // but overflow a long, so parseLong throws NumberFormatException.
        columns.put(cell.substring(0, colon), value.matches("-?\\d+") ? Bytes.toBytes(Long.parseLong(value)) : Bytes.toBytes(value));
        Map<String, Map<String, byte[]>> datas = new HashMap<>();
        datas.put(family, columns);
        return new HBaseRecord(str.substring(0, eq), null, datas);
    }

    public Put toPut() {
        Put put = new Put(Bytes.toBytes(key));
        qualifierDatas.forEach((family, columns) -> columns.forEach((qualifier, value) -> {
            if (timestamp == null) {
                put.addColumn(Bytes.toBytes(family), Bytes.toBytes(qualifier), value);
            } else {
                put.addColumn(Bytes.toBytes(family), Bytes.toBytes(qualifier), timestamp, value);
            }
        }));
        return put;
    }

    /**
     * A new clazz (no-argument constructor) with each field set from the column of the same name, in any family.
     * Whole numbers are read from 8, 4 or 2 bytes, decimals from 8 or 4; an empty value ('') leaves a field that is no
     * string unset; a value of another length throws IllegalArgumentException.
     */
    public <T> T toJavaBean(Class<T> clazz) {
        try {
            Constructor<T> constructor = clazz.getDeclaredConstructor();
            constructor.setAccessible(true);
            T bean = constructor.newInstance();
            for (Field field : fields(clazz)) {
                // A column name found in several families is set once per family, so the family
                // the HashMap iterates last wins.
                for (Map<String, byte[]> columns : qualifierDatas.values()) {
                    byte[] value = columns.get(field.getName());
                    // An empty value leaves the field at its constructor default, except a String
                    // field, which becomes "".
                    if (value != null && (value.length > 0 || field.getType() == String.class)) {
                        field.set(bean, decode(field, value));
                    }
                }
            }
            return bean;
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("cannot build " + clazz.getName(), e);
        }
    }

    private static Map<String, Map<String, byte[]>> beanColumns(Object bean) {
        Map<String, byte[]> columns = new HashMap<>();
        try {
            // Null fields write no column, so toJavaBean later leaves them at the new bean's
            // default.
            for (Field field : fields(bean.getClass())) {
                Object value = field.get(bean);
                if (value != null) {
                    columns.put(field.getName(), encode(value));
                }
            }
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
        Map<String, Map<String, byte[]>> datas = new HashMap<>();
        datas.put(DEFAULT_FAMILY, columns);
        return datas;
    }

    private static List<Field> fields(Class<?> clazz) {
        List<Field> fields = new ArrayList<>();
        // Walks from the class up to, but not including, Object, subclass fields first. A field
        // hiding one of the same name in a superclass shares its column, and beanColumns keeps the
        // superclass's value because it is put last.
        for (Class<?> c = clazz; c != null && c != Object.class; c = c.getSuperclass()) {
            for (Field field : c.getDeclaredFields()) {
                int modifiers = field.getModifiers();
                if (!Modifier.isStatic(modifiers) && !Modifier.isTransient(modifiers) && !field.isSynthetic()) {
                    field.setAccessible(true);
                    fields.add(field);
                }
            }
        }
        return fields;
    }

    private static byte[] encode(Object value) {
        // Each boxed type is written at its own width (Long 8 bytes, Integer 4, Short 2, Double 8,
        // Float 4, Boolean 1), and decode reads it back by length. Other Numbers pass through
        // their text into the BigDecimal layout.
        if (value instanceof byte[]) {
            return (byte[]) value;
        } else if (value instanceof String) {
            return Bytes.toBytes((String) value);
        } else if (value instanceof Long) {
            return Bytes.toBytes((Long) value);
        } else if (value instanceof Integer) {
            return Bytes.toBytes((Integer) value);
        } else if (value instanceof Double) {
            return Bytes.toBytes((Double) value);
        } else if (value instanceof Float) {
            return Bytes.toBytes((Float) value);
        } else if (value instanceof Short) {
            return Bytes.toBytes((Short) value);
        } else if (value instanceof Boolean) {
            return Bytes.toBytes((Boolean) value);
        } else if (value instanceof Date) {
            return Bytes.toBytes(((Date) value).getTime());
        } else if (value instanceof Number) {
            // java.math.BigDecimal, and Scala's BigDecimal through its text
            return Bytes.toBytes(new java.math.BigDecimal(value.toString()));
        }
        // Anything left, a List or a nested bean for example, is stored as Gson JSON text.
        return Bytes.toBytes(GSON.toJson(value));
    }

    private static Object decode(Field field, byte[] value) {
        // The reading is chosen by the declared field type, not by how the value was written.
        Class<?> type = field.getType();
        if (type == String.class) {
            return Bytes.toString(value);
        } else if (type == byte[].class) {
            return value;
        } else if (type == Long.class || type == long.class) {
            return integral(field, value);
        } else if (type == Integer.class || type == int.class) {
            // The cast narrows a long stored value, so 2^32 + 5 read into an int field gives 5.
            return (int) integral(field, value);
        } else if (type == Short.class || type == short.class) {
            return (short) integral(field, value);
        } else if (type == Date.class) {
            return new Date(integral(field, value));
        } else if (type == Double.class || type == double.class) {
            // A 4-byte value is taken as a Float, so 1.5f stored by one writer reads as 1.5 here;
            // any length other than 4 or 8 throws.
            return value.length == Bytes.SIZEOF_FLOAT ? Bytes.toFloat(value) : Bytes.toDouble(sized(field, value, Bytes.SIZEOF_DOUBLE));
        } else if (type == Float.class || type == float.class) {
            return value.length == Bytes.SIZEOF_DOUBLE ? (float) Bytes.toDouble(value) : Bytes.toFloat(sized(field, value, Bytes.SIZEOF_FLOAT));
        } else if (type == Boolean.class || type == boolean.class) {
            return Bytes.toBoolean(sized(field, value, 1));
        } else if (type == java.math.BigDecimal.class) {
            return Bytes.toBigDecimal(value);
        } else if (type == byte.class) {
            // The primitive byte keeps only the low 8 bits of the whole part, so a stored 300
            // reads as 44.
            return Bytes.toBigDecimal(value).byteValue();
        } else if (Number.class.isAssignableFrom(type)) {
            return number(field, Bytes.toBigDecimal(value));
        }
        // The generic type lets a List<String> field come back with String elements rather than
        // Gson's defaults.
        return GSON.fromJson(Bytes.toString(value), field.getGenericType());
    }

    /**
     * Another Number type from a stored BigDecimal, through a constructor taking a BigDecimal or its text.
     */
    private static Object number(Field field, java.math.BigDecimal value) {
        Class<?> type = field.getType();
        try {
            try {
                // BigInteger has no BigDecimal constructor, so it takes the text path. A stored
                // "12" works, while "12.5" throws inside the constructor and ends as
                // IllegalArgumentException.
                return type.getConstructor(java.math.BigDecimal.class).newInstance(value);
            } catch (NoSuchMethodException e) {
                return type.getConstructor(String.class).newInstance(value.toPlainString());
            }
        } catch (ReflectiveOperationException e) {
            throw new IllegalArgumentException("column " + field.getName() + " cannot be read as " + type.getSimpleName(), e);
        }
    }

    /**
     * A whole number written as a long, int or short (writers of one table differ: age as an int here, a long there).
     */
    private static long integral(Field field, byte[] value) {
        // The width comes from the length. 4 bytes go through toInt and sign-extend, so an int -1
        // reads as -1L.
        switch (value.length) {
            case Bytes.SIZEOF_LONG:
                return Bytes.toLong(value);
            case Bytes.SIZEOF_INT:
                return Bytes.toInt(value);
            case Bytes.SIZEOF_SHORT:
                return Bytes.toShort(value);
            default:
                throw new IllegalArgumentException("column " + field.getName() + " has " + value.length + " bytes, not a whole number");
        }
    }

    private static byte[] sized(Field field, byte[] value, int size) {
        if (value.length != size) {
            throw new IllegalArgumentException("column " + field.getName() + " has " + value.length
                    + " bytes, " + field.getType().getSimpleName() + " needs " + size);
        }
        return value;
    }

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public Long getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(Long timestamp) {
        this.timestamp = timestamp;
    }

    public Map<String, Map<String, byte[]>> getQualifierDatas() {
        return qualifierDatas;
    }

    public void setQualifierDatas(Map<String, Map<String, byte[]>> qualifierDatas) {
        this.qualifierDatas = qualifierDatas;
    }
}
