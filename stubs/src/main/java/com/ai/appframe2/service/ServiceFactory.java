// 替代实现(stub)：代替框架的ServiceFactory及BP查询服务。getService为每个查询服务接口返回一个代理，
// getBPXxxByCriteria(criteria, start, end) 经JDBC从PostgreSQL表BP_XXX中查出各条件列等于其值的行，
// 每行以值接口返回，getter getXxxYyy 读列 XXX_YYY。表结构见 stubs/schema.sql。
// 系统属性：bp.jdbc.url（默认 jdbc:postgresql://localhost:5432/test）、bp.jdbc.user（默认 postgres）、bp.jdbc.password
package com.ai.appframe2.service;

import com.ai.appframe2.util.criteria.Criteria;

import java.lang.reflect.Array;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ServiceFactory {

    public static Object getService(Class type) {
        return Proxy.newProxyInstance(type.getClassLoader(), new Class[]{type},
                (proxy, method, args) -> query(method, (Criteria) args[0]));
    }

    // 调用方都传 -1, -1，即全部行
    private static Object query(Method method, Criteria criteria) throws Exception {
        StringBuilder sql = new StringBuilder("SELECT * FROM ")
                .append(column(method.getName().replaceAll("^get|ByCriteria$", ""))).append(" WHERE 1 = 1");
        criteria.getConditions().keySet().forEach(c -> sql.append(" AND ").append(c).append(" = ?"));
        Class<?> rowType = method.getReturnType().getComponentType();
        List<Object> rows = new ArrayList<>();
        try (Connection conn = DriverManager.getConnection(System.getProperty("bp.jdbc.url", "jdbc:postgresql://localhost:5432/test"),
                System.getProperty("bp.jdbc.user", "postgres"), System.getProperty("bp.jdbc.password", ""));
             PreparedStatement ps = conn.prepareStatement(sql.toString())) {
            int i = 1;
            for (Object value : criteria.getConditions().values()) {
                ps.setObject(i++, value);
            }
            try (ResultSet rs = ps.executeQuery()) {
                ResultSetMetaData meta = rs.getMetaData();
                while (rs.next()) {
                    Map<String, Object> row = new HashMap<>();
                    for (int c = 1; c <= meta.getColumnCount(); c++) {
                        row.put(meta.getColumnName(c).toUpperCase(), rs.getObject(c));
                    }
                    rows.add(Proxy.newProxyInstance(rowType.getClassLoader(), new Class[]{rowType},
                            (p, getter, a) -> value(getter, row.get(column(getter.getName().substring(3))))));
                }
            }
        }
        return rows.toArray((Object[]) Array.newInstance(rowType, rows.size()));
    }

    private static Object value(Method getter, Object value) {
        if (getter.getReturnType() == long.class) {
            return ((Number) value).longValue();
        }
        if (getter.getReturnType() == int.class) {
            return ((Number) value).intValue();
        }
        return value;
    }

    // BPActivityExtension -> BP_ACTIVITY_EXTENSION, ExtensionCode -> EXTENSION_CODE
    private static String column(String name) {
        return name.replaceAll("(?<=[a-z])(?=[A-Z])|(?<=[A-Z])(?=[A-Z][a-z])", "_").toUpperCase();
    }
}
