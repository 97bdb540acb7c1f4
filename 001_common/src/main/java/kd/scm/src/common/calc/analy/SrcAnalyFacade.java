/*
 * Builds the parameters for opening the project analysis page, and passes only the project id,
 * under the key project.
 */
package kd.scm.src.common.calc.analy;

import java.util.HashMap;
import java.util.Map;

/**
 * 分析工具的公共方法
 */
public class SrcAnalyFacade {

    /**
     * 打开项目分析页面的参数
     *
     * @param projectId 项目id
     * @return 页面参数：project 为项目id
     */
    public static Map<String, Object> getFormShowPara(long projectId) {
        Map<String, Object> paramMap = new HashMap<>(4);
        paramMap.put("project", projectId);
        return paramMap;
    }
}
