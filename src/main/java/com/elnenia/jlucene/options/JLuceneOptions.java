/*
 * Holds the settings of one request, parsed from query-string parameters. toOptions clones a
 * template and hands name-to-values lists to setOptions, a reflective binder that finds @Option
 * fields by name or alias and converts each string according to the field's type. JSON-typed
 * fields go through JsonOption, which calls setOptions again, so the same binder also parses
 * nested analyzer configs. Field and alias lookups are cached in static concurrent maps shared by
 * all threads. The getters turn the bound values into search contexts, column info and paths.
 */
package com.elnenia.jlucene.options;

import com.elnenia.jlucene.ColumnInfo;
import com.elnenia.jlucene.SearchContext;
import com.elnenia.jlucene.Util;

import java.io.IOException;
import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.net.URI;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

public class JLuceneOptions implements Cloneable {
    /**
     * Per concrete class, this holds the annotated fields and a cache of alias lookups; getFields
     * fills an entry on first use.
     */
    static ConcurrentMap<Class<?>, ClassInfo> classFields = new ConcurrentHashMap<>();
    /**
     * This is constant false, so parameter names must match exactly: Limit does not bind to limit.
     */
    final static boolean isCaseInsensitive = false;
    static ConcurrentMap<Field, Optional<Option>> options = new ConcurrentHashMap<>();

    @Option (aliases = "pg")
    protected int positionIncrementGap = 100;

    @Option (aliases = "so")
    protected SearchOptions searchOptions;

    @Option (aliases = "q")
    protected String query = null;

    @Option (aliases = "bq")
    protected List<String> bm25QueryList = null;

    @Option (aliases = "l")
    protected int limit = 10;

    /**
     * A value of -1 means no pushdown: getSearchContext() then uses the default order with limit.
     */
    @Option (aliases = "pl")
    protected int pushdownLimit = -1;

    @Option (aliases = "po")
    protected int pushdownOrdinal = -1;

    @Option (aliases = "f")
    protected List<String> fieldNameList = null;

    @Option (aliases = "ty")
    protected List<String> fieldTypeList = null;

    @Option (aliases = "c")
    protected List<String> fieldCollationList = null;

    @Option (aliases = "fio")
    protected FtsIndexOptions ftsIndexOptions;

    /**
     * Fields marked handshake are the only ones bound when handshakeOnly is true.
     */
    @Option(handshake = true)
    protected String requestPath;

    @Option(handshake = true)
    protected String responsePath;

    @Option(handshake = true)
    protected String auxiliaryPaths;

    @Option(handshake = true)
    protected String auxiliaryIds;

    public JLuceneOptions() {
    }

    /**
     * A null uri yields a plain clone of the template. Otherwise the query string is split by
     * Util.splitQuery and bound by the map overload.
     */
    public JLuceneOptions toOptions(URI uri, boolean handshakeOnly) throws Exception {
        JLuceneOptions options = this.clone();
        if (uri == null) {
            return options;
        }
        Map<String, List<String>> m = Util.splitQuery(uri);
        return toOptions(m, handshakeOnly);
    }

    public JLuceneOptions toOptions(Map<String, List<String>> m, boolean handshakeOnly) throws Exception {
        // Binding onto a clone leaves this template untouched for later requests. checkUnused is
        // false, so unknown top-level names are skipped rather than rejected.
        JLuceneOptions options = this.clone();
        Map<String, List<String>> values = new HashMap<>();
        for (String key : m.keySet()) {
            values.put(normalizeKey(key), m.get(key));
        }

        setOptions(options, values, handshakeOnly, false);
        return options;
    }

    // static

    public static void setOptions(Object obj, Map<String, List<String>> params, boolean handshakeOnly, boolean checkUnused) throws Exception {
        // Binds each key to the field of that name or, failing that, to a field with that alias.
        // Keys matching neither are skipped here and, when checkUnused is set, reported at the
        // end.
        Map<String, Field> fields = getFields(obj);
        List<String> set = new ArrayList<>();
        for (String key : params.keySet()) {
            Field f = fields.get(normalizeKey(key));
            if (f == null) {
                f = getAlias(obj, fields, normalizeKey(key));
                if (f == null) {
                    continue;
                }
            }

            List<String> values = params.get(key);
            assert values.size() >= 1;

            // Scalar fields use only the first value; the list and array fields below take all of
            // them.
            String value = values.get(0);
            Option optionAnnotation = getOptionAnnotation(f);

            if (handshakeOnly && !optionAnnotation.handshake()) {
                continue;
            }

            // A List<String> field passes this test, so it receives the caller's values list
            // itself.
            if (f.getType().isAssignableFrom(ArrayList.class)) {
                f.set(obj, values);
            } else if (f.getType().isAssignableFrom(String.class)) {
                f.set(obj, value);
            } else if (f.getType().isAssignableFrom(int.class)) {
                // Bounds are checked on the long before the cast. With the default range 0 to
                // Integer.MAX_VALUE the int keeps its value: pl=5 gives 5, while pl=-1 fails the
                // minimum.
                f.set(obj, (int) parseLong(optionAnnotation, key, value));
            } else if (f.getType().isAssignableFrom(long.class)) {
                f.set(obj, parseLong(optionAnnotation, key, value));
            } else if (f.getType().isAssignableFrom(long[].class)) {
                // One element per value, each bounds-checked like a long field.
                long[] result = new long[values.size()];
                for (int i = 0; i < values.size(); ++i) {
                    result[i] = parseLong(optionAnnotation, key, values.get(i));
                }
                f.set(obj, result);
            } else if (f.getType().isAssignableFrom(double.class)) {
                try {
                    f.set(obj, Double.parseDouble(value));
                } catch (NumberFormatException ex) {
                    throw new Exception("Invalid value " + value + " for parameter " + key);
                }
            } else if (f.getType().isAssignableFrom(boolean.class)) {
                try {
                    f.set(obj, Boolean.parseBoolean(value));
                } catch (NumberFormatException ex) {
                    throw new Exception("Invalid value " + value + " for parameter " + key);
                }
            } else if (JsonOption.class.isAssignableFrom(f.getType())) {
                // Building the nested value may call setOptions again through JsonOption, with
                // unused-key checking on for that level.
                f.set(obj, JsonOption.createJsonOption(f.getType(), value));
            } else if (f.getType().isArray() && JsonOption.class.isAssignableFrom(f.getType().getComponentType())) {
                // One element is created per value, in order: two values give a two-element array.
                var clz = f.getType().getComponentType();
                var result = Array.newInstance(clz, values.size());
                for (int i = 0; i < values.size(); ++i) {
                    Array.set(result, i, JsonOption.createJsonOption(clz, values.get(i)));
                }
                f.set(obj, result);
            } else {
                throw new IOException("Unsupported type %s for parameter %s".formatted(f.getType().getName(), key));
            }

            set.add(key);

            // validate
            if (f.get(obj) instanceof OptionValidator) {
                ((OptionValidator) f.get(obj)).validate();
            }
        }

        // This removes entries from the caller's map. With params {tokenizer, foo}, tokenizer is
        // bound and removed, which leaves foo and the error 'Invalid parameter foo'; a key skipped
        // by handshakeOnly also stays.
        if (checkUnused) {
            // remove normalized parameters
            for (String key : set) {
                params.remove(key);
            }
            if (!params.isEmpty()) {
                throw new Exception("Invalid parameter " + params.keySet().iterator().next());
            }
        }
    }

    protected static String normalizeKey(String key) {
        if (isCaseInsensitive) {
            return key.toLowerCase();
        }
        return key;
    }

    protected static Option getOptionAnnotation(Field f) {
        if (options.containsKey(f)) {
            return options.get(f).orElse(null);
        }
        final Option o = f.getAnnotation(Option.class);
        options.put(f, Optional.ofNullable(o));
        return o;
    }

    /**
     * Relies on getFields having already created the ClassInfo for obj's class, which setOptions
     * does first. The first field whose aliases contain key wins. A miss is cached, so later
     * lookups of the same unknown key skip the scan.
     */
    protected static Field getAlias(Object obj, Map<String, Field> fields, String key) {
        ClassInfo classInfo = classFields.get(obj.getClass());
        if (classInfo.aliases.containsKey(key)) {
            return classInfo.aliases.get(key);
        }

        for (Field f : fields.values()) {
            Option optionAnnotation = getOptionAnnotation(f);
            if (optionAnnotation.aliases() != null) {
                for (String alias : optionAnnotation.aliases()) {
                    if (alias.equals(key)) {
                        classInfo.aliases.put(key, f);
                        return f;
                    }
                }
            }
        }
        classInfo.aliases.put(key, null);
        return null;
    }

    /**
     * A null annotation skips the bounds check. The range exceptions are plain Exception, so the
     * NumberFormatException handler leaves their messages unchanged; only unparsable text such as
     * 12a gets 'Invalid value'.
     */
    protected static long parseLong(Option optionAnnotation, String key, String value) throws Exception {
        long n = 0;
        try {
            n = Long.parseLong(value);
            if (optionAnnotation != null) {
                if (n < optionAnnotation.min()) {
                    throw new Exception("Value " + value + " for parameter " + key + " is less than the minimum value of " + optionAnnotation.min());
                }
                if (n > optionAnnotation.max()) {
                    throw new Exception("Value " + value + " for parameter " + key + " is greater than the maximum value of " + optionAnnotation.max());
                }
            }
            return n;
        } catch (NumberFormatException ex) {
            throw new Exception("Invalid value " + value + " for parameter " + key);
        }
    }

    protected static Map<String, Field> getFields(Object obj) {
        ClassInfo classInfo = classFields.get(obj.getClass());
        if (classInfo != null) {
            return classInfo.classFields;
        }

        Map<String, Field> fieldMap = new HashMap<>();

        Class<?> clz = obj.getClass();
        Class<?> c = clz;
        while (c != null) {
            Field[] fields = c.getDeclaredFields();
            for (Field f : fields) {
                if (getOptionAnnotation(f) != null) {
                    if (!Modifier.isStatic(f.getModifiers())) {
                        fieldMap.put(normalizeKey(f.getName()), f);
                    }
                }
            }
            c = c.getSuperclass();
        }

        classFields.put(obj.getClass(), new ClassInfo(fieldMap));
        return fieldMap;
    }

    // object

    @Override
    public JLuceneOptions clone() {
        try {
            // super.clone copies fields shallowly, so lists and strings are shared with the
            // template, while the two nested option objects are replaced with fresh defaults.
            JLuceneOptions o = (JLuceneOptions) super.clone();
            o.searchOptions  = new SearchOptions();
            o.ftsIndexOptions  = new FtsIndexOptions();
            return o;
        } catch (CloneNotSupportedException e) {
            throw new AssertionError();
        }
    }

    // getters

    public int getPositionIncrementGap() {
        return positionIncrementGap;
    }

    public int getLimit() {
        return limit;
    }

    public SearchContext getSearchContext() {
        // For example, pl=5 gives score order with 5 hits. With pl unset, the result uses the
        // default order with limit, which is 10 unless l was given.
        if (pushdownLimit != -1) {
            return new SearchContext(SearchContext.SortType.SCORE, pushdownLimit);
        }
        return new SearchContext(SearchContext.SortType.DEFAULT, limit);
    }

    public SearchContext getSearchContext(int queryOrdinal) {
        // Only the query whose ordinal equals po gets score order and the pushdown limit; every
        // other query uses the default order and limit.
        if (queryOrdinal == pushdownOrdinal) {
            return new SearchContext(SearchContext.SortType.SCORE, pushdownLimit);
        }
        return new SearchContext(SearchContext.SortType.DEFAULT, limit);
    }

    public String getQuery() {
        return query;
    }

    public List<String> getBM25Queries() {
        return bm25QueryList;
    }

    public List<ColumnInfo> getFields() throws IOException {
        // The three parallel lists from f, ty and c are combined by ColumnInfo.getFields.
        return ColumnInfo.getFields(fieldNameList, fieldTypeList, fieldCollationList);
    }

    public SearchOptions getSearchOptions() {
        return searchOptions;
    }

    public FtsIndexOptions getFtsIndexOptions() { return ftsIndexOptions; }

    public String requestPath() {
        return requestPath;
    }

    public String responsePath() {
        return responsePath;
    }

    public String auxiliaryPaths() {
        return auxiliaryPaths;
    }

    public String auxiliaryIds() {
        return auxiliaryIds;
    }

    // class

    static class ClassInfo {
        Map<String, Field> classFields;
        /**
         * classFields is not changed after construction, while aliases grows as new keys are
         * looked up.
         */
        Map<String, Field> aliases;

        public ClassInfo(Map<String, Field> classFields) {
            this.classFields = classFields;
            // Synchronized, since requests on several threads fill it; a miss is kept as null.
            this.aliases = Collections.synchronizedMap(new HashMap<>());
        }
    }

    static {
        // Runs Util.assertUniqueAliases on this class once, when the class loads.
        Util.assertUniqueAliases(JLuceneOptions.class);
    }
}
