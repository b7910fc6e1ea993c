/*
 * Stores tenant-specific extension implementation beans in one Redis hash whose fields join tenant
 * id, ability id and extension code with a pipe. Save, find and delete build that field the same
 * way, so a bean saved with tenant 1001, ability 7 and code X is found and deleted under 1001|7|X.
 */
package com.ai.bmg.metadata.redis.repository;

import com.ai.bmg.common.extension.bean.SimpleExtensionImplementBean;

import org.springframework.data.redis.core.HashOperations;
import org.springframework.data.redis.core.RedisTemplate;
import org.springframework.stereotype.Repository;

@Repository
public class TenantAbilityExtensionRepository {

    private HashOperations hashOperations;

    private String keyName = "BMG-TENANT-ABILITY-EXTENSION";

    private RedisTemplate redisTemplate;

    public TenantAbilityExtensionRepository(RedisTemplate redisTemplate){
        this.redisTemplate = redisTemplate;
        hashOperations = this.redisTemplate.opsForHash();
    }

    public void save(SimpleExtensionImplementBean extensionImplement){
        // The field comes from the bean's own getters, so its tenant and ability ids must already
        // be set in the same string form that callers look up with.
        String hashKeyName = extensionImplement.getTenantId()+"|"+extensionImplement.getAbilityId()+"|"+extensionImplement.getExtensionCode();
        hashOperations.put(keyName, hashKeyName, extensionImplement);
    }

    public SimpleExtensionImplementBean findByTenantIdAbilityIdExtensionCode(String tenantId, String abilityId, String extensionCode){
        String hashKeyName = tenantId+"|"+abilityId+"|"+extensionCode;
        return (SimpleExtensionImplementBean) hashOperations.get(keyName, hashKeyName);
    }

    public void update(SimpleExtensionImplementBean extensionImplement){
        save(extensionImplement);
    }

    public void delete(String tenantId, String abilityId,String extensionCode){
        String hashKeyName = tenantId+"|"+abilityId+"|"+extensionCode;
        hashOperations.delete(keyName, hashKeyName);
    }
}
