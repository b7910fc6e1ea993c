// 替代实现(stub)：代替BP的值接口，每个getter读表中同名的列
package com.asiainfo.bp.atom.extension.ivalues;

public interface IBOBPExtensionEnumValue {

    String getExtensionEnumCode();
}
