// 替代实现(stub)：代替BP的查询服务接口，由ServiceFactory的替代实现经JDBC读表
package com.asiainfo.bp.atom.extension.service.interfaces;

import com.ai.appframe2.util.criteria.Criteria;
import com.asiainfo.bp.atom.extension.ivalues.IBOBPActivityExtensionValue;

public interface IBPActivityExtensionQuerySV {

    IBOBPActivityExtensionValue[] getBPActivityExtensionByCriteria(Criteria criteria, int startNum, int endNum) throws Exception;
}
