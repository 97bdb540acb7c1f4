package kd.scm.src.common.score;

import java.math.BigDecimal;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 评分公共方法
 */
public class SrcScoreHelper {

    /**
     * 评分值的显示格式：去掉末尾的零，空值为 0
     *
     * @param value 评分值
     * @return
     */
    public static String formatNumberValue(Object value) {
        if (value == null || String.valueOf(value).trim().isEmpty()) {
            return "0";
        }
        BigDecimal number = new BigDecimal(String.valueOf(value).trim()).stripTrailingZeros();
        return number.signum() == 0 ? "0" : number.toPlainString();
    }

    /**
     * 是否为合法的数字；空值不是
     */
    public static boolean isNumberValue(String value) {
        if (value == null || value.trim().isEmpty()) {
            return false;
        }
        try {
            new BigDecimal(value.trim());
            return true;
        } catch (NumberFormatException e) {
            return false;
        }
    }

    /**
     * 行的字段值是否为合法的数字；空值算作 0，合法
     */
    public static boolean isNumberValue(DynamicObject row, String property) {
        String value = row.getString(property);
        return value == null || value.trim().isEmpty() || isNumberValue(value);
    }
}
