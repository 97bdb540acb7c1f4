// Stand-in for the platform: a filter (field path, operator, value) with and/or nests, evaluated
// in memory. A path through an entry matches when any row matches. Nests join from left to right:
// a.and(b).or(c) is (a and b) or c.
package kd.bos.orm.query;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.io.UncheckedIOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collection;
import java.util.List;
import java.util.regex.Pattern;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.stub.Values;

public class QFilter implements Serializable {

    private static final long serialVersionUID = 1L;

    private final String property;
    private final String cp;
    private final Object value;
    private final List<Object[]> nests = new ArrayList<>();

    public QFilter(String property, String cp, Object value) {
        this.property = property;
        this.cp = cp.trim().toLowerCase();
        this.value = value;
    }

    public QFilter and(QFilter other) {
        if (other != null) {
            nests.add(new Object[] {"and", other});
        }
        return this;
    }

    public QFilter and(String property, String cp, Object value) {
        return and(new QFilter(property, cp, value));
    }

    public QFilter or(QFilter other) {
        if (other != null) {
            nests.add(new Object[] {"or", other});
        }
        return this;
    }

    public QFilter or(String property, String cp, Object value) {
        return or(new QFilter(property, cp, value));
    }

    public QFilter[] toArray() {
        return new QFilter[] {this};
    }

    /** The filter as text (Java serialization in Base64), for a page cache. */
    public String toSerializedString() {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
            out.writeObject(this);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return Base64.getEncoder().encodeToString(bytes.toByteArray());
    }

    public static QFilter fromSerializedString(String text) {
        if (text == null) {
            return null;
        }
        try (ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(Base64.getDecoder().decode(text)))) {
            return (QFilter) in.readObject();
        } catch (IOException | ClassNotFoundException e) {
            throw new IllegalArgumentException("not a serialized filter", e);
        }
    }

    /** Stand-in internals: whether the object passes this filter and its nests. */
    public boolean test(DynamicObject obj) {
        boolean result = testOwn(obj);
        for (Object[] nest : nests) {
            boolean next = ((QFilter) nest[1]).test(obj);
            result = "and".equals(nest[0]) ? result && next : result || next;
        }
        return result;
    }

    /** Stand-in internals: whether the object passes all filters (none or null pass all). */
    public static boolean testAll(QFilter[] filters, DynamicObject obj) {
        return filters == null || Arrays.stream(filters).allMatch(f -> f == null || f.test(obj));
    }

    private boolean testOwn(DynamicObject obj) {
        List<Object> found = new ArrayList<>();
        collect(obj, property, found);
        if (found.isEmpty()) {
            found.add(null);
        }
        return found.stream().anyMatch(this::matches);
    }

    private static void collect(Object current, String path, List<Object> out) {
        if (current instanceof DynamicObjectCollection) {
            for (DynamicObject row : (DynamicObjectCollection) current) {
                collect(row, path, out);
            }
            return;
        }
        if (!(current instanceof DynamicObject)) {
            out.add(current instanceof Number && "id".equals(path) ? current : null);
            return;
        }
        DynamicObject obj = (DynamicObject) current;
        if ("fid".equals(path) && !obj.values().containsKey(path)) {
            path = "id"; // the id's column name
        }
        if (obj.values().containsKey(path)) {
            out.add(obj.values().get(path));
            return;
        }
        int dot = path.indexOf('.');
        if (dot < 0) {
            out.add(null);
            return;
        }
        collect(obj.values().get(path.substring(0, dot)), path.substring(dot + 1), out);
    }

    private boolean matches(Object actual) {
        switch (cp) {
            case "=":
                return Values.equal(actual, value);
            case "!=":
            case "<>":
                return !Values.equal(actual, value);
            case ">":
                return Values.plain(actual) != null && Values.compare(actual, value) > 0;
            case ">=":
                return Values.plain(actual) != null && Values.compare(actual, value) >= 0;
            case "<":
                return Values.plain(actual) != null && Values.compare(actual, value) < 0;
            case "<=":
                return Values.plain(actual) != null && Values.compare(actual, value) <= 0;
            case "in":
                return items().stream().anyMatch(item -> Values.equal(actual, item));
            case "not in":
                return items().stream().noneMatch(item -> Values.equal(actual, item));
            case "like":
                return actual != null && likePattern().matcher(Values.plain(actual).toString()).matches();
            case "is null":
                return Values.isBlank(actual);
            case "is not null":
                return !Values.isBlank(actual);
            default:
                throw new IllegalArgumentException("unknown compare operator: " + cp);
        }
    }

    private Collection<?> items() {
        if (value instanceof Collection) {
            return (Collection<?>) value;
        }
        if (value instanceof Object[]) {
            return Arrays.asList((Object[]) value);
        }
        return value == null ? List.of() : List.of(value);
    }

    private Pattern likePattern() {
        StringBuilder regex = new StringBuilder();
        for (char c : String.valueOf(value).toCharArray()) {
            regex.append(c == '%' ? ".*" : c == '_' ? "." : Pattern.quote(String.valueOf(c)));
        }
        return Pattern.compile(regex.toString(), Pattern.DOTALL);
    }

    @Override
    public String toString() {
        StringBuilder text = new StringBuilder("(").append(property).append(' ').append(cp).append(' ').append(value);
        for (Object[] nest : nests) {
            text.append(' ').append(nest[0]).append(' ').append(nest[1]);
        }
        return text.append(')').toString();
    }
}
