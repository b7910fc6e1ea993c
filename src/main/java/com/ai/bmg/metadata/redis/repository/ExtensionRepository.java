/*
 * Stores extension point beans in one Redis hash, keyed by extension code, using hash operations
 * taken from the injected RedisTemplate. Saving an existing code replaces its value, so update is
 * just save.
 */
package com.ai.bmg.metadata.redis.repository;

import com.ai.bmg.common.extension.bean.SimpleExtensionPointBean;

import org.springframework.data.redis.core.HashOperations;
import org.springframework.data.redis.core.RedisTemplate;
import org.springframework.stereotype.Repository;

@Repository
public class ExtensionRepository{

   private HashOperations hashOperations;

    private String keyName = "BMG-EXTENSION";

    private RedisTemplate redisTemplate;

    public ExtensionRepository(RedisTemplate redisTemplate){
       this.redisTemplate = redisTemplate;
       hashOperations = this.redisTemplate.opsForHash();
   }

    public void save(SimpleExtensionPointBean extension){
       hashOperations.put(keyName, extension.getExtensionCode(), extension);
    }

    /**
     * Returns null when the code has no field in the hash; the cast relies on the template's
     * serializer giving back the same bean type.
     */
    public SimpleExtensionPointBean findByExtensionCode(String extensionCode){
       return (SimpleExtensionPointBean)hashOperations.get(keyName, extensionCode);
    }

    public void update(SimpleExtensionPointBean extension){
       save(extension);
    }

    public void delete(String extensionCode){
       hashOperations.delete(keyName, extensionCode);
    }

}
