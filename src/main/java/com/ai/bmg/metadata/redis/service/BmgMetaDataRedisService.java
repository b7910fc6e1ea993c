/*
 * Reads active extension metadata through query services obtained from ServiceFactory and writes
 * it into the two Redis hash repositories. A full load first caches every active extension point,
 * then for every active tenant-ability relation caches one implementation per profile run matching
 * its business identity code. The tenant and tenant-ability loads walk the same
 * relation-to-profile-run path but cache only runs whose extension code resolves to an active
 * extension point, saving that point again alongside the implementation. Every query filters on
 * DATA_STATUS 1, and writes are puts by key, so repeated loads overwrite rather than duplicate.
 */
package com.ai.bmg.metadata.redis.service;

import com.ai.appframe2.service.ServiceFactory;
import com.ai.appframe2.util.criteria.Criteria;
import com.ai.bmg.common.extension.bean.SimpleExtensionImplementBean;
import com.ai.bmg.common.extension.bean.SimpleExtensionPointBean;
import com.ai.bmg.metadata.redis.repository.ExtensionRepository;
import com.ai.bmg.metadata.redis.repository.TenantAbilityExtensionRepository;
import com.asiainfo.bp.atom.extension.ivalues.IBOBPActivityExtensionValue;
import com.asiainfo.bp.atom.extension.ivalues.IBOBPExtensionDocumentValue;
import com.asiainfo.bp.atom.extension.ivalues.IBOBPExtensionEnumValue;
import com.asiainfo.bp.atom.extension.service.interfaces.IBPActivityExtensionQuerySV;
import com.asiainfo.bp.atom.extension.service.interfaces.IBPExtensionDocumentQuerySV;
import com.asiainfo.bp.atom.extension.service.interfaces.IBPExtensionEnumQuerySV;
import com.asiainfo.bp.atom.tenant.ivalues.IBOBPTenantProfileRunValue;
import com.asiainfo.bp.atom.tenant.ivalues.IBOBPTenantRelAbilityValue;
import com.asiainfo.bp.atom.tenant.service.interfaces.IBPTenantProfileRunQuerySV;
import com.asiainfo.bp.atom.tenant.service.interfaces.IBPTenantRelAbilityQuerySV;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class BmgMetaDataRedisService {

    @Autowired
    private ExtensionRepository extensionRepository;

    @Autowired
    private TenantAbilityExtensionRepository tenantAbilityExtensionRepository;

    //组件
    IBPExtensionEnumQuerySV extensionEnumQuery = (IBPExtensionEnumQuerySV) ServiceFactory.getService(IBPExtensionEnumQuerySV.class);
    /**
     * These query services are looked up when the bean is constructed, before field injection, so
     * ServiceFactory must already be usable at that point.
     */
    IBPActivityExtensionQuerySV activityExtensionQuery = (IBPActivityExtensionQuerySV) ServiceFactory.getService(IBPActivityExtensionQuerySV.class);
    IBPExtensionDocumentQuerySV extensionDocumentQuerySV = (IBPExtensionDocumentQuerySV) ServiceFactory.getService(IBPExtensionDocumentQuerySV.class);
    IBPTenantProfileRunQuerySV tenantProfileRunQuerySV = (IBPTenantProfileRunQuerySV) ServiceFactory.getService(IBPTenantProfileRunQuerySV.class);
    IBPTenantRelAbilityQuerySV tenantRelAbilityQuerySV = (IBPTenantRelAbilityQuerySV) ServiceFactory.getService(IBPTenantRelAbilityQuerySV.class);

    /**
     * Loads every active ability relation of one tenant; a null or empty result writes nothing and
     * raises no error.
     */
    public void loadByTenantId(long tenantId) throws Exception{
        IBOBPTenantRelAbilityValue[] tenantRelAbilityValues = getTenantRelAbilities(tenantId);
        if(null != tenantRelAbilityValues && tenantRelAbilityValues.length>0){
            for (IBOBPTenantRelAbilityValue tenantRelAbilityValue: tenantRelAbilityValues){
                loadTenantAbility(tenantRelAbilityValue);
            }
        }

    }

    /**
     * Only the first active relation returned for the tenant and ability is used.
     */
    public void loadByTenantAbilityId(long tenantId, long abilityId) throws Exception{
        IBOBPTenantRelAbilityValue tenantRelAbilityValue = getTenantRelAbility(tenantId, abilityId);
        if(null!=tenantRelAbilityValue){
            loadTenantAbility(tenantRelAbilityValue);
        }
    }

    /**
     * For each profile run of the relation's business identity code, looks up its active extension
     * point; runs whose code has no active point are skipped, and for the rest both the point and
     * the implementation are saved. A point shared by several runs is rewritten once per run.
     */
    private void loadTenantAbility(IBOBPTenantRelAbilityValue tenantRelAbilityValue) throws Exception{
        IBOBPTenantProfileRunValue[] tenantProfileRunValues = getTenantProfileRuns(tenantRelAbilityValue.getBusinessIdentityCode());
        if(null!=tenantProfileRunValues && tenantProfileRunValues.length>0){
            for (IBOBPTenantProfileRunValue tenantProfileRunValue: tenantProfileRunValues){
                IBOBPActivityExtensionValue activityExtension = getActivityExtension(tenantProfileRunValue.getExtensionCode());
                if(null != activityExtension){
                    loadExtension(activityExtension);
                    loadExtensionImpl(tenantRelAbilityValue.getTenantId(), tenantRelAbilityValue.getAbilityId(),tenantProfileRunValue);
                }
            }
        }
    }

    /**
     * Points and implementations load independently: the second loop saves an implementation for
     * every profile run, whether or not its extension code was cached in the first loop.
     */
    public void loadMetaData() throws Exception{
        //加载基础扩展点
        IBOBPActivityExtensionValue[] activityExtensions = getActivityExtensions();
        if(null != activityExtensions && activityExtensions.length > 0){
            for (IBOBPActivityExtensionValue activityExtension:activityExtensions){
                loadExtension(activityExtension);
            }
        }
        //加载扩展点实现
        IBOBPTenantRelAbilityValue[] tenantRelAbilityValues = getTenantRelAbilities();
        if(null != tenantRelAbilityValues && tenantRelAbilityValues.length > 0){
            for (IBOBPTenantRelAbilityValue tenantRelAbilityValue:tenantRelAbilityValues){
                // The relation supplies tenant and ability ids while the business identity code
                // picks the profile runs, so relations sharing a code store the same runs under
                // different hash fields.
                long tenantId = tenantRelAbilityValue.getTenantId();
                long abilityId = tenantRelAbilityValue.getAbilityId();
                String bizIdentifyCode = tenantRelAbilityValue.getBusinessIdentityCode();
                IBOBPTenantProfileRunValue[] tenantProfileRunValues = getTenantProfileRuns(bizIdentifyCode);
                if(null!=tenantProfileRunValues && tenantProfileRunValues.length>0){
                    for (IBOBPTenantProfileRunValue tenantProfileRunValue:tenantProfileRunValues){
                        loadExtensionImpl(tenantId, abilityId,tenantProfileRunValue);
                    }
                }
            }
        }

    }

    /**
     * Copies the point's columns into a bean flagged as found, then adds a default value only for
     * extension types 2 and 3; any other type is saved without one.
     */
    private void loadExtension(IBOBPActivityExtensionValue activityExtension) throws Exception{
        SimpleExtensionPointBean bean = new SimpleExtensionPointBean();
        bean.setHasResult();
        bean.setExtensionCode(activityExtension.getExtensionCode());
        bean.setExtensionType(activityExtension.getExtensionType());
        bean.setDeFaultImplClass(activityExtension.getDefaultClassPath());
        bean.setExtensionClassName(activityExtension.getExtensionClass());
        bean.setMethodName(activityExtension.getMethodName());
        bean.setParamString(activityExtension.getParamString());
        if(activityExtension.getExtensionType()== 2){
            Criteria condition = new Criteria();
            condition.addEqual("EXTENSION_CODE",activityExtension.getExtensionCode())
                    .addEqual("DATA_STATUS",1).addEqual("EXTENSION_DEFAULT_FLAG",1);
            // Takes the enum code of the first active enum row marked as default for this code;
            // with none found the default value stays unset.
            IBOBPExtensionEnumValue[] enums = extensionEnumQuery.getBPExtensionEnumByCriteria(condition,-1,-1);
            if(null != enums && enums.length>0){
                IBOBPExtensionEnumValue enumValue = enums[0];
                bean.setDefaultValue(enumValue.getExtensionEnumCode());
            }

        }else if(activityExtension.getExtensionType()== 3){
            Criteria condition = new Criteria();
            condition.addEqual("EXTENSION_CODE",activityExtension.getExtensionCode())
                    .addEqual("DATA_STATUS",1);
            // Type 3 uses the content of the first active document row; no default flag is
            // checked, so with several rows the query's order decides.
            IBOBPExtensionDocumentValue[] extensionDocumentValues = extensionDocumentQuerySV.getBPExtensionDocumentByCriteria(condition,-1,-1);
            if(null != extensionDocumentValues && extensionDocumentValues.length > 0){
                IBOBPExtensionDocumentValue value = extensionDocumentValues[0];
                bean.setDefaultValue(value.getExtensionDocumentContent());
            }

        }

        // Saving by extension code replaces any earlier bean for the same code.
        extensionRepository.save(bean);
    }

    /**
     * Builds an implementation bean flagged as found from one profile run, with tenant and ability
     * turned into decimal strings that form the hash field, e.g. 1001 and 7 give 1001|7|code.
     */
    private void loadExtensionImpl(long tenantId, long abilityId, IBOBPTenantProfileRunValue tenantProfileRunValue){
        SimpleExtensionImplementBean extensionImplementBean = new SimpleExtensionImplementBean();
        extensionImplementBean.setHasResult();
        extensionImplementBean.setTenantId(String.valueOf(tenantId));
        extensionImplementBean.setAbilityId(String.valueOf(abilityId));
        extensionImplementBean.setBusinessIdentityCode(tenantProfileRunValue.getBusinessIdentityCode());
        extensionImplementBean.setExtensionCode(tenantProfileRunValue.getExtensionCode());
        extensionImplementBean.setExtensionEnumCode(tenantProfileRunValue.getExtensionEnumCode());
        extensionImplementBean.setExtensionDocumentContent(tenantProfileRunValue.getExtensionDocumentContent());
        extensionImplementBean.setAfterMethodName(tenantProfileRunValue.getAfterMethodName());
        extensionImplementBean.setBeforeMethodName(tenantProfileRunValue.getBeforeMethodName());
        extensionImplementBean.setReplaceMethodName(tenantProfileRunValue.getReplaceMethodName());
        extensionImplementBean.setDecisionContent(tenantProfileRunValue.getDecisionContent());
        extensionImplementBean.setExtensionImplClassName(tenantProfileRunValue.getExtensionImplClass());
        tenantAbilityExtensionRepository.save(extensionImplementBean);
    }



    /************************************************组件接口*********************************************************/
    /**
     * 根据租户id获取业务能力关系
     * @param tenantId
     * @return
     * @throws Exception
     */
    private IBOBPTenantRelAbilityValue[] getTenantRelAbilities(long tenantId) throws Exception{
        Criteria condition = new Criteria();
        // Used by the per-tenant reload; inactive relations are ignored, so their cached
        // implementations are left as they were.
        condition.addEqual("TENANT_ID", tenantId).addEqual("DATA_STATUS", 1);
        return tenantRelAbilityQuerySV.getBPTenantRelAbilityByCriteria(condition, -1, -1);
    }


    /**
     * 根据租户id和业务能力id获取业务能力关系
     * @param tenantId
     * @param abilityId
     * @return
     * @throws Exception
     */

    private IBOBPTenantRelAbilityValue getTenantRelAbility(long tenantId, long abilityId) throws Exception{
        Criteria condition = new Criteria();
        condition.addEqual("TENANT_ID", tenantId).addEqual("ABILITY_ID", abilityId).addEqual("DATA_STATUS", 1);
        // Returns the first active relation or null when none matches, letting the caller skip the
        // load.
        IBOBPTenantRelAbilityValue[] tenantRelAbilityValues = tenantRelAbilityQuerySV.getBPTenantRelAbilityByCriteria(condition, -1, -1);
        if(null != tenantRelAbilityValues&& tenantRelAbilityValues.length>0){
            return tenantRelAbilityValues[0];
        }
        return null;
    }

    /**
     * 获取基础扩展点
     * @return
     * @throws Exception
     */
    private IBOBPActivityExtensionValue[] getActivityExtensions() throws Exception{
        Criteria condition = new Criteria();
        condition.addEqual("DATA_STATUS", 1);
        return activityExtensionQuery.getBPActivityExtensionByCriteria(condition, -1, -1);
    }

    /**
     * 根据扩展点代码查询基础扩展点
     * @param extensionCode
     * @return
     * @throws Exception
     */
    private IBOBPActivityExtensionValue getActivityExtension(String extensionCode) throws Exception{
        Criteria condition = new Criteria();
        condition.addEqual("DATA_STATUS", 1).addEqual("EXTENSION_CODE", extensionCode);
        IBOBPActivityExtensionValue[] activityExtensionValues = activityExtensionQuery.getBPActivityExtensionByCriteria(condition, -1, -1);
        // Null means the code has no active extension point, which makes loadTenantAbility skip
        // that profile run.
        if(null != activityExtensionValues && activityExtensionValues.length > 0){
            return activityExtensionValues[0];
        }
        return null;
    }

    /**
     * 获取所有业务能力关系
     * @return
     * @throws Exception
     */
    private IBOBPTenantRelAbilityValue[] getTenantRelAbilities() throws Exception{
        Criteria condition = new Criteria();
        condition.addEqual("DATA_STATUS", 1);
        // Every active relation across all tenants, which the full load iterates.
        return tenantRelAbilityQuerySV.getBPTenantRelAbilityByCriteria(condition, -1, -1);
    }

    /**
     * 根据身份编码获取身份信息
     * @param biznessIdentifyCode
     * @return
     * @throws Exception
     */
    private IBOBPTenantProfileRunValue[] getTenantProfileRuns(String biznessIdentifyCode) throws Exception{
        Criteria condition = new Criteria();
        // Profile runs are selected by business identity code alone, not by tenant, so the tenant
        // comes from the relation passed in.
        condition.addEqual("BUSINESS_IDENTITY_CODE", biznessIdentifyCode).addEqual("DATA_STATUS", 1);
        return tenantProfileRunQuerySV.getBPTenantProfileRunByCriteria(condition, -1, -1);
    }



}
