// 替代实现(stub)：代替框架的查询条件Criteria，只含本项目调用的成员；各条件为 列 = 值，以AND连接
package com.ai.appframe2.util.criteria;

import java.util.LinkedHashMap;
import java.util.Map;

public class Criteria {

    private final Map<String, Object> conditions = new LinkedHashMap<>();

    public Criteria addEqual(String column, Object value) {
        conditions.put(column, value);
        return this;
    }

    // 供ServiceFactory的替代实现读取条件
    public Map<String, Object> getConditions() {
        return conditions;
    }
}
