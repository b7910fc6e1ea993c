/*
 * Exposes HTTP endpoints under /extensions that either rebuild the Redis cache through the service
 * (everything, one tenant, or one tenant and ability) or read a cached extension point or
 * tenant-specific implementation back as JSON. Every handler catches any exception, logs its first
 * stack frame and passes the response to getExceptionMsg, so failures return status 417 with a
 * text body instead of propagating. Lookups never give 404: a cache miss returns a new bean
 * serialized without setHasResult called, while a hit is flagged through setHasResult before
 * serialization.
 */
package com.ai.bmg.metadata.redis.controller;

import com.ai.bmg.common.extension.bean.SimpleExtensionImplementBean;
import com.ai.bmg.common.extension.bean.SimpleExtensionPointBean;
import com.ai.bmg.metadata.redis.repository.ExtensionRepository;
import com.ai.bmg.metadata.redis.repository.TenantAbilityExtensionRepository;
import com.ai.bmg.metadata.redis.service.BmgMetaDataRedisService;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;

import javax.servlet.http.HttpServletResponse;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpStatus;
import org.springframework.web.bind.annotation.CrossOrigin;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.ResponseBody;
import org.springframework.web.bind.annotation.RestController;

@CrossOrigin(origins = "*", allowedHeaders = "*")
@RestController
@RequestMapping("/extensions")
public class BmgMetaDataRedisController {

    private static final Logger log = LoggerFactory.getLogger(BmgMetaDataRedisController.class);


    @Autowired
    BmgMetaDataRedisService bmgMetaDataRedisService;

    @Autowired
    private ExtensionRepository extensionRepository;

    @Autowired
    private TenantAbilityExtensionRepository tenantAbilityExtensionRepository;

    /**
     * Rebuilds the whole cache; writes overwrite hash entries by key, and an exception part-way
     * leaves whatever was already written in place.
     */
    @PostMapping(value = "/reload", produces = "application/json;charset=utf-8")
    public @ResponseBody
    String reload(HttpServletResponse response) {
        try {
            bmgMetaDataRedisService.loadMetaData();
            response.setStatus(HttpStatus.OK.value());
            return "OK";
        } catch (Exception e) {
            log.error(e.toString() + ":" + e.getStackTrace()[0].toString());
            return getExceptionMsg(response, e);
        }
    }

    @PostMapping(value = "/reload/{tenantId}", produces = "application/json;charset=utf-8")
    public @ResponseBody
    String reloadTenant(@PathVariable String tenantId, HttpServletResponse response) {
        try {
            // A non-numeric tenantId such as "abc" makes Long.parseLong throw
            // NumberFormatException, which the catch turns into a 417 reply carrying its message.
            bmgMetaDataRedisService.loadByTenantId(Long.parseLong(tenantId));
            response.setStatus(HttpStatus.OK.value());
            return "OK";
        } catch (Exception e) {
            log.error(e.toString() + ":" + e.getStackTrace()[0].toString());
            return getExceptionMsg(response, e);
        }
    }

    @PostMapping(value = "/reload/{tenantId}/{abilityId}", produces = "application/json;charset=utf-8")
    public @ResponseBody
    String reloadTenantAbility(@PathVariable String tenantId, @PathVariable String abilityId, HttpServletResponse response) {
        try {
            // Both ids must parse as longs; if no active tenant-ability relation matches, the
            // service writes nothing and the reply is still OK.
            bmgMetaDataRedisService.loadByTenantAbilityId(Long.parseLong(tenantId), Long.parseLong(abilityId));
            response.setStatus(HttpStatus.OK.value());
            return "OK";
        } catch (Exception e) {
            log.error(e.toString() + ":" + e.getStackTrace()[0].toString());
            return getExceptionMsg(response, e);
        }
    }

    @GetMapping(value = "/extension/{extensionCode}", produces = "application/json;charset=utf-8")
    public @ResponseBody
    String queryExtensionPointByExtensionCode(@PathVariable String extensionCode, HttpServletResponse response) {
        try {
            // Decodes the code as UTF-8 before it becomes the hash field, so a value like A%2FB
            // becomes A/B and a plus sign becomes a space.
            extensionCode = URLDecoder.decode(extensionCode, StandardCharsets.UTF_8.toString());
            SimpleExtensionPointBean extensionPointBean = extensionRepository.findByExtensionCode(extensionCode);
            // 缓存中没有时返回hasResult为false的空结果
            if (null == extensionPointBean) {
                extensionPointBean = new SimpleExtensionPointBean();
            } else {
                // Sets the found flag on the bean read from Redis so the JSON differs from the
                // empty miss result.
                extensionPointBean.setHasResult();
            }
            // A new ObjectMapper per request, so serialization uses Jackson defaults with no
            // shared configuration.
            ObjectMapper mapper = new ObjectMapper();
            String retValue = mapper.writeValueAsString(extensionPointBean);
            response.setStatus(HttpStatus.OK.value());
            return retValue;
        } catch (Exception e) {
            log.error(e.toString() + ":" + e.getStackTrace()[0].toString());
            return getExceptionMsg(response, e);
        }

    }

    @GetMapping(value = "/tenantAbilityExtension/{tenantId}/{abilityId}/{extensionCode}", produces = "application/json;charset=utf-8")
    public @ResponseBody
    String queryTenantAbilityExtension(@PathVariable String tenantId, @PathVariable String abilityId,
                                       @PathVariable String extensionCode, HttpServletResponse response) {
        try {
            extensionCode = URLDecoder.decode(extensionCode, StandardCharsets.UTF_8.toString());
            // Ids are used as raw strings in the hash field, so they must match the String.valueOf
            // form the service stored: tenant 1001, ability 7 and code X look up field 1001|7|X,
            // while ability 007 would miss.
            SimpleExtensionImplementBean extensionImplementBean = tenantAbilityExtensionRepository.
                    findByTenantIdAbilityIdExtensionCode(tenantId, abilityId, extensionCode);
            ObjectMapper mapper = new ObjectMapper();
            if (null == extensionImplementBean) {
                extensionImplementBean = new SimpleExtensionImplementBean();
            } else {
                extensionImplementBean.setHasResult();
            }
            String retValue = mapper.writeValueAsString(extensionImplementBean);
            response.setStatus(HttpStatus.OK.value());
            return retValue;
        } catch (Exception e) {
            log.error(e.toString() + ":" + e.getStackTrace()[0].toString());
            return getExceptionMsg(response, e);
        }
    }

    /**
     * Sets status 417 and returns the exception message as the body; when the message is null it
     * falls back to text built from the first stack frame.
     */
    private String getExceptionMsg(HttpServletResponse response, Exception e) {
        response.setStatus(HttpStatus.EXPECTATION_FAILED.value());
        String retValue = null;
        if (null != e.getMessage()) {
            retValue = e.getMessage();
        }
        if (null == retValue) {
            retValue = e.getStackTrace()[0].toString() + ":" + e.getStackTrace()[0].toString();
        }
        return retValue;
    }

}
