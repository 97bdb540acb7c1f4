// Stand-in for the platform: how stored values convert and compare (typed getters, filters, sorting).
package kd.bos.stub;

import java.math.BigDecimal;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;

/**
 * Conversions go through plain and toBigDecimal, so null, blank or unparseable text gives null
 * there and 0 from toLong. compare tries booleans, then dates, then numbers, each only when one
 * side has that type, and falls back to text order when a conversion fails. For example, 5 against
 * "abc" gives null for "abc", so "5" and "abc" are compared as text.
 */
public final class Values {

    private static final String[] DATE_FORMATS = {"yyyy-MM-dd HH:mm:ss", "yyyy-MM-dd'T'HH:mm:ss", "yyyy-MM-dd"};

    private Values() {
    }

    /** A reference reads as its primary key, a text as its string. */
    public static Object plain(Object value) {
        if (value instanceof DynamicObject) {
            return ((DynamicObject) value).getPkValue();
        }
        if (value instanceof LocaleString) {
            return value.toString();
        }
        return value;
    }

    public static long toLong(Object value) {
        BigDecimal number = toBigDecimal(value);
        return number == null ? 0L : number.longValue();
    }

    public static BigDecimal toBigDecimal(Object value) {
        value = plain(value);
        if (value == null) {
            return null;
        }
        if (value instanceof BigDecimal) {
            return (BigDecimal) value;
        }
        if (value instanceof Number) {
            return new BigDecimal(value.toString());
        }
        if (value instanceof Boolean) {
            return (Boolean) value ? BigDecimal.ONE : BigDecimal.ZERO;
        }
        if (value instanceof Date) {
            return BigDecimal.valueOf(((Date) value).getTime());
        }
        String text = value.toString().trim();
        if (text.isEmpty()) {
            return null;
        }
        try {
            return new BigDecimal(text);
        } catch (NumberFormatException e) {
            return null;
        }
    }

    public static boolean toBoolean(Object value) {
        value = plain(value);
        if (value instanceof Boolean) {
            return (Boolean) value;
        }
        if (value instanceof Number) {
            return ((Number) value).intValue() != 0;
        }
        return value != null && ("1".equals(value.toString().trim()) || "true".equalsIgnoreCase(value.toString().trim()));
    }

    public static Date toDate(Object value) {
        if (value == null || value instanceof Date) {
            return (Date) value;
        }
        if (value instanceof Number) {
            return new Date(((Number) value).longValue());
        }
        String text = value.toString().trim();
        for (String format : DATE_FORMATS) {
            try {
                SimpleDateFormat parser = new SimpleDateFormat(format);
                parser.setLenient(false);
                return parser.parse(text);
            } catch (ParseException e) {
                // try the next format
            }
        }
        return null;
    }

    public static boolean isBlank(Object value) {
        value = plain(value);
        return value == null || value.toString().trim().isEmpty();
    }

    public static boolean equal(Object a, Object b) {
        a = plain(a);
        b = plain(b);
        if (a == null || b == null) {
            // an empty column reads as blank, 0 or false, as a database default would
            Object other = a == null ? b : a;
            return isBlank(other) || other instanceof Boolean && !(Boolean) other
                    || other instanceof Number && toBigDecimal(other).signum() == 0;
        }
        return compare(a, b) == 0;
    }

    /** Orders numbers by value, booleans as 0/1, dates by time and the rest as text; null first. */
    public static int compare(Object a, Object b) {
        a = plain(a);
        b = plain(b);
        if (a == null || b == null) {
            return a == null ? (b == null ? 0 : -1) : 1;
        }
        if (a instanceof Boolean || b instanceof Boolean) {
            return Boolean.compare(toBoolean(a), toBoolean(b));
        }
        if (a instanceof Date || b instanceof Date) {
            Date da = toDate(a);
            Date db = toDate(b);
            if (da != null && db != null) {
                return da.compareTo(db);
            }
        }
        if (a instanceof Number || b instanceof Number) {
            BigDecimal na = toBigDecimal(a);
            BigDecimal nb = toBigDecimal(b);
            if (na != null && nb != null) {
                return na.compareTo(nb);
            }
        }
        return a.toString().compareTo(b.toString());
    }
}
