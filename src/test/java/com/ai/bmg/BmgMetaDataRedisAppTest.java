/*
 * Runs the whole Spring Boot application with MockMvc against real PostgreSQL and Redis. First,
 * @BeforeAll builds and fills the tables over plain JDBC and clears the two Redis hashes. The
 * tests then check what the application loaded through the autowired repositories and the
 * /extensions HTTP endpoints. The database and Redis state is shared by all tests. Only the
 * startup check carries @Order(1). The other tests keep JUnit's default order value, which is
 * larger, so they run after it in no fixed order among themselves. Each of them therefore asserts
 * only on values the others leave alone.
 */
package com.ai.bmg;

import com.ai.bmg.common.extension.bean.SimpleExtensionImplementBean;
import com.ai.bmg.common.extension.bean.SimpleExtensionPointBean;
import com.ai.bmg.metadata.redis.repository.ExtensionRepository;
import com.ai.bmg.metadata.redis.repository.TenantAbilityExtensionRepository;

import io.lettuce.core.RedisClient;
import io.lettuce.core.codec.ByteArrayCodec;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.util.Collections;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.autoconfigure.web.servlet.AutoConfigureMockMvc;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.data.redis.serializer.JdkSerializationRedisSerializer;
import org.springframework.test.web.servlet.MockMvc;

import static org.hamcrest.Matchers.containsString;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.content;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

// 对本机的Redis与PostgreSQL(库test)运行；表与数据在应用启动前准备好
@SpringBootTest
@AutoConfigureMockMvc
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class BmgMetaDataRedisAppTest {

    @Autowired
    private MockMvc mvc;

    @Autowired
    private ExtensionRepository extensionRepository;

    @Autowired
    private TenantAbilityExtensionRepository tenantAbilityExtensionRepository;

    @BeforeAll
    static void prepareTablesAndRedis() throws Exception {
        // Schema files and the DELETE batch below hold several semicolon-separated statements.
        // They go through one execute call, which depends on the PostgreSQL driver accepting that.
        // Emptying the tables first keeps the positional inserts from adding duplicate rows on a
        // second run.
        sql(new String(Files.readAllBytes(Paths.get("stubs/schema.sql"))));
        sql("DELETE FROM BP_ACTIVITY_EXTENSION; DELETE FROM BP_EXTENSION_ENUM; DELETE FROM BP_EXTENSION_DOCUMENT;"
                + " DELETE FROM BP_TENANT_REL_ABILITY; DELETE FROM BP_TENANT_PROFILE_RUN");
        // Values are positional, so their count and order must match the column order in
        // stubs/schema.sql. EXT_OFF differs from the other points only in its last value, 0, and
        // the startup test expects it not to be loaded.
        insert("BP_ACTIVITY_EXTENSION", "EXT_A", 1, "a.DefaultImpl", "a.Extension", "run", "p1", 1);
        insert("BP_ACTIVITY_EXTENSION", "EXT_B", 2, null, null, null, null, 1);
        insert("BP_ACTIVITY_EXTENSION", "EXT_C", 3, null, null, null, null, 1);
        insert("BP_ACTIVITY_EXTENSION", "EXT_OFF", 1, null, null, null, null, 0);
        insert("BP_EXTENSION_ENUM", "EXT_B", "B_NO", 0, 1);
        insert("BP_EXTENSION_ENUM", "EXT_B", "B_YES", 1, 1);
        insert("BP_EXTENSION_DOCUMENT", "EXT_C", "doc of C", 1);
        // Tenant 2 gets two abilities with separate business identities. The reload test can then
        // reload one of them and check that the other keeps its old value.
        insert("BP_TENANT_REL_ABILITY", 1, 11, "BIZ1", 1);
        insert("BP_TENANT_REL_ABILITY", 2, 21, "BIZ21", 1);
        insert("BP_TENANT_REL_ABILITY", 2, 22, "BIZ22", 1);
        // EXT_A is implemented for all three business identities (BIZ1, BIZ21, BIZ22). One UPDATE
        // in the reload test therefore changes all three rows, and Redis shows which of them each
        // reload picked up.
        insert("BP_TENANT_PROFILE_RUN", "BIZ1", "EXT_A", null, null, null, null, null, null, "impl.T1", 1);
        insert("BP_TENANT_PROFILE_RUN", "BIZ1", "EXT_C", null, "doc", "after", "before", "replace", "decision", "impl.C1", 1);
        insert("BP_TENANT_PROFILE_RUN", "BIZ21", "EXT_A", null, null, null, null, null, null, "impl.T21", 1);
        insert("BP_TENANT_PROFILE_RUN", "BIZ22", "EXT_A", null, null, null, null, null, null, "impl.T22", 1);
        // 清掉上次留下的两个hash，使启动后的内容只来自本次加载
        RedisClient redis = RedisClient.create("redis://localhost:6379");
        // Keys are serialized the same way before the raw-byte delete. The delete only hits the
        // application's hashes if they were written with this same JDK key serializer. DEL ignores
        // keys that do not exist, so a first run with an empty Redis is fine.
        JdkSerializationRedisSerializer keys = new JdkSerializationRedisSerializer();
        redis.connect(ByteArrayCodec.INSTANCE).sync().del(keys.serialize("BMG-EXTENSION"), keys.serialize("BMG-TENANT-ABILITY-EXTENSION"));
        redis.shutdown();
    }

    // 先于各reload运行，才能看出启动时的加载
    @Test
    @Order(1)
    void startupLoadsActiveExtensionPointsAndImplementations() throws Exception {
        assertEquals("B_YES", extensionRepository.findByExtensionCode("EXT_B").getDefaultValue());
        assertEquals("doc of C", extensionRepository.findByExtensionCode("EXT_C").getDefaultValue());
        assertEquals("impl.C1", tenantAbilityExtensionRepository.findByTenantIdAbilityIdExtensionCode("1", "11", "EXT_C").getExtensionImplClassName());
        // An inactive point gives HTTP 200 with hasResult false, not an error status.
        mvc.perform(get("/extensions/extension/EXT_OFF")).andExpect(status().isOk()).andExpect(jsonPath("$.hasResult").value(false));
    }

    @Test
    void getsAnswerJson() throws Exception {
        // Checks only fields that no other test changes, so the result is the same whatever order
        // the unnumbered tests run in.
        mvc.perform(get("/extensions/extension/EXT_A")).andExpect(status().isOk())
                .andExpect(jsonPath("$.hasResult").value(true))
                .andExpect(jsonPath("$.extensionType").value(1))
                .andExpect(jsonPath("$.methodName").value("run"));
        mvc.perform(get("/extensions/tenantAbilityExtension/1/11/EXT_C")).andExpect(status().isOk())
                .andExpect(jsonPath("$.hasResult").value(true))
                .andExpect(jsonPath("$.tenantId").value("1"))
                .andExpect(jsonPath("$.replaceMethodName").value("replace"));
    }

    @Test
    void reloadByTenantAndByAbilityLoadsOnlyThose() throws Exception {
        // Appends ".v2" to every EXT_A implementation class in the database only (|| is PostgreSQL
        // string concatenation). Redis keeps the old values until a reload. After reload/1, only
        // tenant 1 (ability 11) shows impl.T1.v2 and tenant 2 still shows impl.T21. After
        // reload/2/22, ability 22 shows impl.T22.v2 while ability 21 is still impl.T21.
        sql("UPDATE BP_TENANT_PROFILE_RUN SET EXTENSION_IMPL_CLASS = EXTENSION_IMPL_CLASS || ? WHERE EXTENSION_CODE = ?", ".v2", "EXT_A");
        mvc.perform(post("/extensions/reload/1")).andExpect(status().isOk()).andExpect(content().string("OK"));
        assertEquals("impl.T1.v2", implClass("1", "11"));
        assertEquals("impl.T21", implClass("2", "21"));
        mvc.perform(post("/extensions/reload/2/22")).andExpect(status().isOk()).andExpect(content().string("OK"));
        assertEquals("impl.T22.v2", implClass("2", "22"));
        assertEquals("impl.T21", implClass("2", "21"));
    }

    @Test
    void reloadAllPicksUpChangedExtensionPoint() throws Exception {
        // If the tenant reload test ran earlier, this full reload also picks up its ".v2" rows. No
        // assertion depends on that.
        sql("UPDATE BP_ACTIVITY_EXTENSION SET PARAM_STRING = ? WHERE EXTENSION_CODE = ?", "p2", "EXT_A");
        mvc.perform(post("/extensions/reload")).andExpect(status().isOk()).andExpect(content().string("OK"));
        assertEquals("p2", extensionRepository.findByExtensionCode("EXT_A").getParamString());
    }

    @Test
    void unknownCodesAnswerNoResultAndBadIds417() throws Exception {
        mvc.perform(get("/extensions/extension/NO_SUCH")).andExpect(status().isOk()).andExpect(jsonPath("$.hasResult").value(false));
        mvc.perform(get("/extensions/tenantAbilityExtension/1/11/NO_SUCH")).andExpect(status().isOk())
                .andExpect(jsonPath("$.hasResult").value(false));
        // A non-numeric tenant id gives 417, and the body carries the text of the
        // NumberFormatException that Java's number parsing throws ("For input string").
        mvc.perform(post("/extensions/reload/abc")).andExpect(status().isExpectationFailed())
                .andExpect(content().string(containsString("For input string")));
    }

    @Test
    void repositoriesUpdateAndDelete() {
        // The code REPO_TEST has no database row. It is created, changed and deleted here so that
        // the test leaves no entry behind.
        SimpleExtensionPointBean point = new SimpleExtensionPointBean();
        point.setExtensionCode("REPO_TEST");
        extensionRepository.save(point);
        point.setMethodName("changed");
        extensionRepository.update(point);
        assertEquals("changed", extensionRepository.findByExtensionCode("REPO_TEST").getMethodName());
        extensionRepository.delete("REPO_TEST");
        // After a delete, the repository returns null rather than a bean with hasResult false. The
        // HTTP answer for an unknown code gives hasResult false instead.
        assertNull(extensionRepository.findByExtensionCode("REPO_TEST"));

        SimpleExtensionImplementBean impl = new SimpleExtensionImplementBean();
        impl.setTenantId("9");
        impl.setAbilityId("99");
        impl.setExtensionCode("REPO_TEST");
        // The key 9/99/REPO_TEST has no matching tenant-ability row, so this checks the repository
        // alone, apart from any loading.
        tenantAbilityExtensionRepository.save(impl);
        impl.setDecisionContent("changed");
        tenantAbilityExtensionRepository.update(impl);
        assertEquals("changed", tenantAbilityExtensionRepository.findByTenantIdAbilityIdExtensionCode("9", "99", "REPO_TEST").getDecisionContent());
        tenantAbilityExtensionRepository.delete("9", "99", "REPO_TEST");
        assertNull(tenantAbilityExtensionRepository.findByTenantIdAbilityIdExtensionCode("9", "99", "REPO_TEST"));
    }

    /**
     * Always looks up EXT_A. Because the finder returns null for a missing key, a missing tenant
     * or ability ends in a NullPointerException instead of an assertion failure.
     */
    private String implClass(String tenantId, String abilityId) {
        return tenantAbilityExtensionRepository.findByTenantIdAbilityIdExtensionCode(tenantId, abilityId, "EXT_A").getExtensionImplClassName();
    }

    private static void insert(String table, Object... values) throws Exception {
        // Builds one placeholder per value. For example, three values give "INSERT INTO T VALUES
        // (?, ?, ?)". The table name is joined in as text, while the values, including nulls, go
        // in as bound parameters.
        sql("INSERT INTO " + table + " VALUES (" + String.join(", ", Collections.nCopies(values.length, "?")) + ")", values);
    }

    private static void sql(String sql, Object... params) throws Exception {
        // Opens and closes a new connection for each call. It reads the same system properties and
        // defaults as the stub ServiceFactory, so the test and the application read the same
        // database. With JDBC's default auto-commit, each statement is committed before the
        // application reloads.
        try (Connection conn = DriverManager.getConnection(System.getProperty("bp.jdbc.url", "jdbc:postgresql://localhost:5432/test"),
                System.getProperty("bp.jdbc.user", "postgres"), System.getProperty("bp.jdbc.password", ""));
             PreparedStatement ps = conn.prepareStatement(sql)) {
            // JDBC parameter indexes start at 1, so params[0] binds to index 1.
            for (int i = 0; i < params.length; i++) {
                ps.setObject(i + 1, params[i]);
            }
            ps.execute();
        }
    }
}
