/*
 * Boots the Spring application, scanning components under com.ai.bmg, and once the context is
 * ready fills the Redis metadata cache through the service's full load.
 */
package com.ai.bmg;

import com.ai.bmg.metadata.redis.service.BmgMetaDataRedisService;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.EnableAutoConfiguration;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.boot.context.event.ApplicationReadyEvent;
import org.springframework.context.event.EventListener;

// app配置

@SpringBootApplication(scanBasePackages = "com.ai.bmg")
@EnableAutoConfiguration
public class BmgMetaDataRedisApp {

    @Autowired
    private BmgMetaDataRedisService bmgMetaDataRedisService;

    public static void main(String[] args) {
        SpringApplication.run(BmgMetaDataRedisApp.class, args);

    }

    /**
     * Runs after startup completes, so injection is done; an exception from the load escapes this
     * listener.
     */
    @EventListener(ApplicationReadyEvent.class)
    public void loadMetaDataAfterStartup() throws Exception {
        bmgMetaDataRedisService.loadMetaData();
    }

}
